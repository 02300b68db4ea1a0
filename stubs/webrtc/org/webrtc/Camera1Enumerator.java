// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
        this(true);
    }

    /**
     * Ignored here; the library hands this flag to each capturer it creates.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    private static int facing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }

    private static String name(int index) {
        return "Camera " + index + ", Facing "
                + (facing(index) == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = name(i);
        return names;
    }

    private static boolean faces(String deviceName, int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (name(i).equals(deviceName)) return facing(i) == facing;
        }
        return false;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return faces(deviceName, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return faces(deviceName, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Ignores the events handler, which the library passes to its capturer.
        return new CameraCapturer(deviceName);
    }
}
