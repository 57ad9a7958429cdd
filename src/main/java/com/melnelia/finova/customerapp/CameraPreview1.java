package com.melnelia.finova.customerapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

/**
 * Camera1 preview on a SurfaceView. The camera is opened when the surface appears and released
 * when it goes away, so mCamera is null whenever no camera is held.
 */
public class CameraPreview1 extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private PictureCallback mPictureCallback;
    private OnCameraReadyListener mOnCameraReadyListener;
    /**
     * Id of the camera currently in use.
     */
    private int currentCameraId;
    /**
     * Rotation compensation in degrees for the current camera and display.
     */
    private int latestRotationDegrees;
    private PreviewFrameCallback mPreviewFrameCallback;

    /** YUV preview frames for ML Kit (not Camera1 {@link Camera.FaceDetectionListener}). */
    public interface PreviewFrameCallback {
        void onFrame(byte[] nv21, int width, int height);
    }

    public interface OnCameraReadyListener {
        void onCameraReady(int previewWidth, int previewHeight);
    }

    /**
     * cameraId is the Camera.open index. Nothing opens until the surface is created.
     */
    public CameraPreview1(Context context, int cameraId) {
        super(context);
        currentCameraId = cameraId;

        // Initialize SurfaceHolder
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // Required for Camera 1
    }

    /**
     * @param callback receives NV21 preview frames, or {@code null} to stop delivering previews.
     */
    public void setPreviewFrameCallback(@Nullable PreviewFrameCallback callback) {
        mPreviewFrameCallback = callback;
        if (mCamera != null) {
            mCamera.setPreviewCallback(callback == null ? null : this::onRawPreviewFrame);
        }
    }

    /**
     * Notify when the camera is ready to start analyzing frames.
     */
    public void setOnCameraReadyListener(@Nullable OnCameraReadyListener listener) {
        mOnCameraReadyListener = listener;
    }

    /**
     * @return rotation compensation in degrees computed when the camera was last opened.
     */
    public int getLatestRotationDegrees() {
        return latestRotationDegrees;
    }

    /**
     * Runs for every preview frame. The size is read from the camera each time so frames carry the
     * current preview size. Errors are logged here so a failing consumer does not throw into the
     * camera's callback.
     */
    private void onRawPreviewFrame(byte[] nv21, Camera camera) {
        if (mPreviewFrameCallback == null || mCamera == null) {
            return;
        }
        try {
            Camera.Size s = mCamera.getParameters().getPreviewSize();
            mPreviewFrameCallback.onFrame(nv21, s.width, s.height);
        } catch (Exception e) {
            Log.e("CameraPreview1", "Error delivering preview frame", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This reopens whatever id switchCamera last stored.
        openCamera(currentCameraId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stop the running preview before reopening so the new parameters and display apply to a
        // stopped camera. A failure to stop is only logged.
        if (mHolder.getSurface() == null) {
            return;
        }

        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.e("CameraPreview", "Error", e);
        }
        // Let go of the held camera first: Camera.open fails while this app still holds it.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // Set up Camera parameters and start preview
        openCamera(currentCameraId);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Release the camera so other apps can open it. The null then tells takePicture and
            // the frame callback that no camera is held.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Focus first, then capture, whether or not focus succeeded. If autoFocus throws, capture at
     * once. When no camera is open, pictureCallback is never called.
     */
    public void takePicture(PictureCallback pictureCallback) {
        if (mCamera != null) {
            try {
                // Trigger auto-focus
                mCamera.autoFocus((success, camera) -> {
                    if (success) {
                        capturePicture(pictureCallback);
                    } else {
                        // Capture anyway even though focus failed
                        Log.e("CameraPreview1", "Auto-focus failed. Retrying...");
                        capturePicture(pictureCallback);
                    }
                });
            } catch (Exception e) {
                Log.e("CameraPreview1", "Error during autofocus", e);
                capturePicture(pictureCallback); // Fallback to capture without focus
            }
        } else {
            Log.e("CameraPreview1", "Camera is not ready");
        }
    }

    private void openCamera(int cameraId) {
        // Order matters here. Parameters and the preview display are set before startPreview, and
        // the frame callback is set so the first frames are delivered.
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();

            // Set picture size and quality
            if (parameters.getSupportedPictureSizes().contains(mCamera.new Size(1920, 1080))) {
                parameters.setPictureSize(1920, 1080);
            }
            parameters.setJpegQuality(100);  // Maximum quality
            // The 1920x1080 picture size, continuous-picture focus and NV21 are applied only when
            // the device lists them as supported. Otherwise the device defaults stay.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (parameters.getSupportedPreviewFormats().contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            mCamera.setParameters(parameters);
            mCamera.setDisplayOrientation(90);  // Portrait orientation
            mCamera.setPreviewDisplay(mHolder);
            if (mPreviewFrameCallback != null) {
                mCamera.setPreviewCallback(this::onRawPreviewFrame);
            }
            mCamera.startPreview();
            // Rotation compensation needs an Activity context for the display rotation.
            latestRotationDegrees = getContext() instanceof Activity
                    ? CameraOrientationUtils1.getRotationCompensation((Activity) getContext(), cameraId)
                    : 0;
            if (mOnCameraReadyListener != null) {
                // The size comes from the local parameters object, which still holds the device's
                // chosen preview size because this code never sets one.
                Camera.Size previewSize = parameters.getPreviewSize();
                mOnCameraReadyListener.onCameraReady(previewSize.width, previewSize.height);
            }

        } catch (Exception e) {
            Log.e("CameraPreview1", "Error opening camera", e);
            // On any failure, drop the partly opened camera so mCamera is left null rather than
            // holding an unusable instance.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public void switchCamera(int cameraId) {
        // Store the id first so later surface callbacks reopen this camera rather than the old
        // one.
        currentCameraId = cameraId;
        if (mCamera != null) {
            mCamera.release();
        }
        // Open the new camera
        openCamera(cameraId);
    }

    private void capturePicture(PictureCallback pictureCallback) {
        try {
            // Only the JPEG callback is requested. The shutter and raw callbacks are null. A null
            // pictureCallback simply drops the data.
            mCamera.takePicture(null, null, (data, camera) -> {
                if (pictureCallback != null) {
                    pictureCallback.onPictureTaken(data, camera);
                }
            });
        } catch (Exception e) {
            Log.e("CameraPreview1", "Error capturing picture", e);
        }
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data, Camera camera);
    }
}
