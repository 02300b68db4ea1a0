// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import android.content.Context;

// The capturer both enumerators hand out: it reports start and stop to its observer.
class CameraCapturer implements CameraVideoCapturer {
    final String deviceName;
    private CapturerObserver observer;
    boolean capturing;

    CameraCapturer(String deviceName) { this.deviceName = deviceName; }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    @Override
    public boolean isScreencast() { return false; }

    @Override
    public void dispose() { capturing = false; }
}
