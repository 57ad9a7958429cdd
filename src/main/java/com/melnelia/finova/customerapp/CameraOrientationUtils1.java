package com.melnelia.finova.customerapp;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * How far a Camera1 frame must turn to stand upright on the display.
 */
public class CameraOrientationUtils1 {

    public static int getRotationCompensation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // The front camera's image is mirrored, so the display's rotation adds instead of
        // subtracting.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
