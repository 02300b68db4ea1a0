// Stand-in for the WebRTC Android library, whose native code does not load on a JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** True when the camera service is there and lists at least one camera. */
    public static boolean isSupported(Context context) {
        // Unlike the library, this skips its checks of Android version and camera hardware level.
        return new Camera2Enumerator(context).getDeviceNames().length > 0;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return manager == null ? new String[0] : manager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    private boolean faces(String deviceName, int facing) {
        try {
            Integer lens = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return lens != null && lens == facing;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return faces(deviceName, CameraMetadata.LENS_FACING_FRONT);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return faces(deviceName, CameraMetadata.LENS_FACING_BACK);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Ignores the events handler, which the library passes to its capturer.
        return new CameraCapturer(deviceName);
    }
}
