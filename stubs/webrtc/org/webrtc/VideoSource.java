// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

public class VideoSource extends MediaSource {
    final boolean isScreencast;
    boolean capturing;
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) { capturing = success; }

        @Override
        public void onCapturerStopped() { capturing = false; }
    };

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return observer; }
}
