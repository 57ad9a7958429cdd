/*
 * Runs a camera screen that takes a photo, crops it to the on-screen guide rectangle and returns
 * it to the caller as a base64 JPEG written to a cache file. For the "profile" type with liveness
 * requested, preview frames go through a face checker and a blink state machine that must pass
 * before the capture button is enabled: eyes open, then a blink, then eyes open again, then a
 * streak of open-eye frames. Starting and stopping that gate share flags with the asynchronous
 * frame analysis. A stop during an analysis only marks the checker for release, and a start in
 * that window waits until the analysis completes. Capture runs takePicture, rotates the image,
 * scales the overlay rectangle into bitmap pixels, crops and shows the result; the base64 button
 * then encodes it and finishes with the file path.
 */
package com.melnelia.finova.customerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity1 extends Activity {
    private CameraPreview1 mCameraPreview;
    private RectangleOverlay1 mRectangleOverlay;

    private Button captureButton;
    private Button closeButton;
    private Button closePreviewButton;
    private Button rotateButton;
    private Button getBase64Button;
    private ImageView mPreviewImage;
    private Bitmap mCroppedBitmap;

    /**
     * Holds a Camera.CameraInfo facing constant, set by setCameraType and toggled by switchCamera;
     * front-facing also turns on mirroring in rotateBitmap, the 180-degree view rotation in
     * displayCroppedImage and the extra flips in encodeToBase64.
     */
    private int currentCameraId; // 0 for back, 1 for front
    private String currentType;
    private String cameraType;

    private boolean invokeLivenessSdk;
    private TextView livenessHint;
    private ProfileFaceLivenessChecker profileFaceLivenessChecker;
    private boolean profileLivenessActive;
    /**
     * True from the moment a frame is handed to the checker until its completion listener runs;
     * while set, new frames are dropped, so at most one analysis is in flight.
     */
    private boolean processingPreviewFrame;
    /**
     * Set when the gate stops during an analysis; the completion listener then closes the checker
     * instead of applying the result.
     */
    private boolean pendingFaceCheckerRelease;
    /**
     * A start requested while a release was pending; the completion listener replays it after
     * closing the old checker.
     */
    private boolean deferredStartProfileGate;
    private long lastFrameProcessMs;
    /**
     * These defaults are replaced by refreshFacePipelineTuning in onCreate and onResume.
     */
    private int mlKitFrameThrottleMs = 320;
    private int livenessStreakRequired = 4;
    private int livenessPassStreak;

    /**
     * Caps the throttle during the blink phases so short eye closures are less likely to fall
     * between sampled frames: a tuned 320 ms becomes 190 ms there, while a tuned 150 ms stays 150
     * because the smaller value wins.
     */
    private static final int BLINK_PHASE_MAX_THROTTLE_MS = 190;

    /**
     * Thresholds compared against the checker's per-eye open probabilities; 0.48 arms and confirms
     * the blink, and 0.4 is the lower floor for the streak after the blink is verified.
     */
    private static final float EYE_CLOSED_STRICT = 0.38f;
    private static final float EYE_CLOSED_AVG = 0.46f;
    private static final float EYE_MIN_FOR_ASYMMETRIC = 0.36f;
    private static final float EYE_MAX_OTHER_ASYMMETRIC = 0.58f;
    private static final float EYE_DROP_BLINK_MIN = 0.12f;
    private static final float EYE_OPEN_BASELINE = 0.5f;
    private static final float EYE_OPEN_STREAK = 0.4f;
    private static final float EYE_OPEN_STRONG = 0.48f;
    private BlinkPhase blinkPhase = BlinkPhase.WAIT_EYES_OPEN;
    /**
     * -1 marks "no previous frame"; since -1 is below EYE_OPEN_BASELINE, the drop rule in
     * isBlinkDetected cannot fire on the first analysed frame.
     */
    private float lastEyeOpenAvg = -1f;

    /**
     * Phases only move forward, one step per analysed frame, inside applyProfileLivenessAnalysis;
     * every failed frame and every gate stop puts them back at WAIT_EYES_OPEN.
     */
    private enum BlinkPhase {
        WAIT_EYES_OPEN,
        WAIT_BLINK,
        WAIT_OPEN_AFTER_BLINK,
        BLINK_VERIFIED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera1);

        // Runs before any frame can arrive, so the throttle and streak values are in place before
        // they are first read.
        refreshFacePipelineTuning();

        currentType = getIntent().getStringExtra("type");
        cameraType = getIntent().getStringExtra("cameraType");
        invokeLivenessSdk = getIntent().getBooleanExtra("invokeLivenessSdk", false);

        FrameLayout previewContainer = findViewById(R.id.camera_preview_container);
        mPreviewImage = findViewById(R.id.preview_image);
        mRectangleOverlay = findViewById(R.id.rectangle_overlay);
        livenessHint = findViewById(R.id.liveness_hint);
        mRectangleOverlay.setType(currentType);

        // Must run before CameraPreview1 is built, because the preview is constructed with
        // currentCameraId.
        setCameraType(cameraType);

        mCameraPreview = new CameraPreview1(this, currentCameraId);
        // When the preview reports ready, liveness mode starts the blink gate; every other mode
        // turns the overlay's liveness state off and enables capture straight away.
        mCameraPreview.setOnCameraReadyListener((pw, ph) -> {
            if (isFinishing()) {
                return;
            }
            if (isProfileLivenessMode()) {
                startProfileFaceGate();
            } else {
                stopProfileFaceGate();
                mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_OFF);
                captureButton.setEnabled(true);
                captureButton.setAlpha(1f);
                if (livenessHint != null) {
                    livenessHint.setVisibility(View.GONE);
                }
            }
        });
        previewContainer.addView(mCameraPreview);

        initializeUI();
        // In liveness mode, capture starts disabled so it cannot be tapped before the camera is
        // ready and the gate is running.
        if (isProfileLivenessMode()) {
            captureButton.setEnabled(false);
            captureButton.setAlpha(0.45f);
        }
    }

    private boolean isProfileLivenessMode() {
        // Calling equals on the literal keeps a missing "type" extra from throwing; both
        // conditions must hold for the gate to apply.
        return "profile".equals(currentType) && invokeLivenessSdk;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the tuning on each resume; the new values apply from the next analysed frame.
        refreshFacePipelineTuning();
    }

    private void refreshFacePipelineTuning() {
        mlKitFrameThrottleMs = FaceLivenessPerformance.getMlKitFrameThrottleMs(this);
        livenessStreakRequired = FaceLivenessPerformance.getLivenessStreakRequired(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing tears down the gate and clears blink progress; it starts again only when
        // startProfileFaceGate runs, which here happens from the camera-ready listener.
        stopProfileFaceGate();
    }

    private void startProfileFaceGate() {
        if (!isProfileLivenessMode()) {
            return;
        }
        // Clears any stale deferred request, then tears down the current gate before a new one is
        // built.
        deferredStartProfileGate = false;
        stopProfileFaceGateInternal();
        // If an analysis is still running, the old checker cannot be closed yet, so the start is
        // left for the completion listener instead of creating a second checker next to it.
        if (pendingFaceCheckerRelease) {
            deferredStartProfileGate = true;
            return;
        }
        activateProfileFaceGate();
    }

    /**
     * Resets all per-session blink and streak state and builds a fresh checker before subscribing
     * to preview frames, so no frame is seen against stale state.
     */
    private void activateProfileFaceGate() {
        profileLivenessActive = true;
        livenessPassStreak = 0;
        lastFrameProcessMs = 0L;
        blinkPhase = BlinkPhase.WAIT_EYES_OPEN;
        lastEyeOpenAvg = -1f;
        profileFaceLivenessChecker = new ProfileFaceLivenessChecker(this);
        mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_SCANNING);
        captureButton.setEnabled(false);
        captureButton.setAlpha(0.45f);
        if (livenessHint != null) {
            livenessHint.setVisibility(View.VISIBLE);
            livenessHint.setText(R.string.kyc_blink_start);
        }

        mCameraPreview.setPreviewFrameCallback(this::onProfilePreviewFrame);
    }

    private void onProfilePreviewFrame(byte[] nv21, int previewW, int previewH) {
        if (!profileLivenessActive || processingPreviewFrame || profileFaceLivenessChecker == null) {
            return;
        }
        // lastFrameProcessMs is 0 right after activation, so the first frame always passes; after
        // that, with a 320 ms throttle, a frame 200 ms after the last dispatch is skipped.
        long now = System.currentTimeMillis();
        int throttleMs = mlKitFrameThrottleMs;
        if (blinkPhase == BlinkPhase.WAIT_BLINK || blinkPhase == BlinkPhase.WAIT_OPEN_AFTER_BLINK) {
            throttleMs = Math.min(throttleMs, BLINK_PHASE_MAX_THROTTLE_MS);
        }
        if (now - lastFrameProcessMs < throttleMs) {
            return;
        }
        // Stamped at dispatch, not on completion, so the throttle measures the spacing between
        // analysis starts.
        lastFrameProcessMs = now;
        processingPreviewFrame = true;

        // The guide rectangle for the current type and the latest preview rotation let the checker
        // judge the face's position in display orientation.
        RectF guide = RectangleOverlay1.getNormalizedGuideRect(currentType);
        int rotation = mCameraPreview.getLatestRotationDegrees();

        profileFaceLivenessChecker.analyzeFrame(nv21, previewW, previewH, rotation, guide)
                .addOnCompleteListener(task -> {
                    // Cleared first so the next frame can be accepted even when this listener
                    // returns early.
                    processingPreviewFrame = false;
                    // A stop came in during this analysis: close the checker now, and if a start
                    // was requested meanwhile, activate it, which builds a new checker.
                    if (pendingFaceCheckerRelease) {
                        releaseFaceCheckerResources();
                        if (deferredStartProfileGate) {
                            deferredStartProfileGate = false;
                            activateProfileFaceGate();
                        }
                        return;
                    }
                    if (!profileLivenessActive || isFinishing()) {
                        return;
                    }
                    FaceLivenessAnalysis analysis;
                    // A failed task or a null result is treated as "no face", which resets blink
                    // progress and shows the no-face message.
                    if (task.isSuccessful() && task.getResult() != null) {
                        analysis = task.getResult();
                    } else {
                        analysis = FaceLivenessAnalysis.noFace();
                    }
                    FaceLivenessAnalysis finalAnalysis = analysis;
                    // Applied on the UI thread because it updates views.
                    runOnUiThread(() -> applyProfileLivenessAnalysis(finalAnalysis));
                });
    }

    private void resetBlinkAndStreak() {
        blinkPhase = BlinkPhase.WAIT_EYES_OPEN;
        livenessPassStreak = 0;
        lastEyeOpenAvg = -1f;
    }

    private static float averageEyeOpen(float le, float re) {
        return (le + re) / 2f;
    }

    /**
     * Any one of four rules counts as a blink. Both eyes at or below 0.38 counts; so does an
     * average at or below 0.46 (0.5 and 0.4 give 0.45). The asymmetric rule adds cases such as
     * 0.36 and 0.57 (average 0.465). The last rule counts a drop in average from 0.9 on the
     * previous frame to 0.75 now, even though the eyes stay fairly open.
     */
    private boolean isBlinkDetected(float le, float re) {
        float avg = averageEyeOpen(le, re);
        if (le <= EYE_CLOSED_STRICT && re <= EYE_CLOSED_STRICT) {
            return true;
        }
        if (avg <= EYE_CLOSED_AVG) {
            return true;
        }
        float minEye = Math.min(le, re);
        float maxEye = Math.max(le, re);
        if (minEye <= EYE_MIN_FOR_ASYMMETRIC && maxEye <= EYE_MAX_OTHER_ASYMMETRIC) {
            return true;
        }
        // lastEyeOpenAvg is stored after each analysed frame, so this compares two consecutive
        // analysed frames, not two camera frames.
        if (lastEyeOpenAvg >= EYE_OPEN_BASELINE && (lastEyeOpenAvg - avg) >= EYE_DROP_BLINK_MIN) {
            return true;
        }
        return false;
    }

    /**
     * Both eyes must reach 0.48; 0.50 and 0.47 fails.
     */
    private static boolean eyesOpenEnoughForLiveness(float le, float re) {
        return le >= EYE_OPEN_STRONG
                && re >= EYE_OPEN_STRONG;
    }

    /**
     * Checks run in order: face count, then pose, then eye data, then the blink machine, then the
     * streak. A failure before the blink machine resets its progress, so the whole blink has to be
     * repeated.
     */
    private void applyProfileLivenessAnalysis(FaceLivenessAnalysis analysis) {
        if (analysis.faceCount == 0) {
            resetBlinkAndStreak();
            setProfileGateFailedUi(R.string.kyc_no_face);
            return;
        }
        if (analysis.faceCount > 1) {
            resetBlinkAndStreak();
            setProfileGateFailedUi(R.string.kyc_multiple_faces);
            return;
        }
        if (!analysis.validPoseForCapture) {
            resetBlinkAndStreak();
            setProfileGateFailedUi(hintResForPoseHint(analysis.hint));
            return;
        }

        // Boxed values; null means the checker gave no eye data for this face.
        Float le = analysis.leftEyeOpenProb;
        Float re = analysis.rightEyeOpenProb;
        if (le == null || re == null) {
            resetBlinkAndStreak();
            setProfileGateFailedUi(R.string.kyc_face_adjust);
            return;
        }

        float eyeAvg = averageEyeOpen(le, re);

        // At most one phase step per frame, so opening the eyes, blinking and reopening take at
        // least three analysed frames; BLINK_VERIFIED stays until a reset.
        switch (blinkPhase) {
            case WAIT_EYES_OPEN:
                if (eyesOpenEnoughForLiveness(le, re)) {
                    blinkPhase = BlinkPhase.WAIT_BLINK;
                    if (livenessHint != null) {
                        livenessHint.setText(R.string.kyc_blink_now);
                    }
                }
                break;
            case WAIT_BLINK:
                if (isBlinkDetected(le, re)) {
                    blinkPhase = BlinkPhase.WAIT_OPEN_AFTER_BLINK;
                    if (livenessHint != null) {
                        livenessHint.setText(R.string.kyc_open_eyes_again);
                    }
                }
                break;
            case WAIT_OPEN_AFTER_BLINK:
                if (eyesOpenEnoughForLiveness(le, re)) {
                    blinkPhase = BlinkPhase.BLINK_VERIFIED;
                    if (livenessHint != null) {
                        livenessHint.setText(R.string.kyc_face_align);
                    }
                }
                break;
            default:
                break;
        }
        // Saved after the switch so the next frame's drop rule compares against this frame.
        lastEyeOpenAvg = eyeAvg;

        // Checked after the switch, so a frame that has just moved to WAIT_BLINK keeps its
        // blink-now hint rather than being overwritten below.
        if (blinkPhase != BlinkPhase.BLINK_VERIFIED) {
            livenessPassStreak = 0;
            captureButton.setEnabled(false);
            captureButton.setAlpha(0.45f);
            mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_SCANNING);
            if (blinkPhase == BlinkPhase.WAIT_EYES_OPEN && livenessHint != null) {
                boolean needOpen = (le < EYE_OPEN_STRONG)
                        || (re < EYE_OPEN_STRONG);
                livenessHint.setText(needOpen ? R.string.kyc_open_eyes_for_blink : R.string.kyc_blink_start);
            }
            return;
        }

        // Once the blink is verified, an eye below 0.4 breaks the streak and shows a failure, but
        // the blink phase is kept, so the user does not have to blink again.
        if (le < EYE_OPEN_STREAK
                || re < EYE_OPEN_STREAK) {
            livenessPassStreak = 0;
            mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_FAIL);
            captureButton.setEnabled(false);
            captureButton.setAlpha(0.45f);
            if (livenessHint != null) {
                livenessHint.setText(R.string.kyc_face_adjust);
            }
            return;
        }

        // Counts consecutive qualifying frames: with a requirement of 4, frames 1 to 3 keep
        // scanning and the 4th enables capture, which stays enabled while later frames keep
        // qualifying.
        livenessPassStreak++;
        if (livenessPassStreak >= livenessStreakRequired) {
            mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_PASS);
            captureButton.setEnabled(true);
            captureButton.setAlpha(1f);
            if (livenessHint != null) {
                livenessHint.setText(R.string.kyc_face_ready);
            }
        } else {
            mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_SCANNING);
            if (livenessHint != null) {
                livenessHint.setText(R.string.kyc_face_align);
            }
        }
    }

    /**
     * The default case covers every hint value not listed here.
     */
    private int hintResForPoseHint(FaceLivenessAnalysis.Hint hint) {
        switch (hint) {
            case OUT_OF_GUIDE:
                return R.string.kyc_out_of_guide;
            case FACE_TOO_SMALL:
                return R.string.kyc_face_small;
            case EULER_X:
                return R.string.kyc_euler_x;
            case EULER_Y:
                return R.string.kyc_euler_y;
            case EULER_Z:
                return R.string.kyc_euler_z;
            default:
                return R.string.kyc_face_adjust;
        }
    }

    /**
     * Does not touch the blink phase; each caller in applyProfileLivenessAnalysis calls
     * resetBlinkAndStreak first.
     */
    private void setProfileGateFailedUi(int messageRes) {
        livenessPassStreak = 0;
        captureButton.setEnabled(false);
        captureButton.setAlpha(0.45f);
        mRectangleOverlay.setLivenessState(RectangleOverlay1.LIVENESS_FAIL);
        if (livenessHint != null) {
            livenessHint.setText(messageRes);
        }
    }

    /**
     * A full stop: unlike stopProfileFaceGateInternal alone, it also drops any deferred restart
     * and clears blink progress.
     */
    private void stopProfileFaceGate() {
        deferredStartProfileGate = false;
        stopProfileFaceGateInternal();
        livenessPassStreak = 0;
        blinkPhase = BlinkPhase.WAIT_EYES_OPEN;
        lastEyeOpenAvg = -1f;
    }

    /**
     * Detaches the frame callback first so no new analysis starts; the checker is closed at once
     * only when nothing is in flight.
     */
    private void stopProfileFaceGateInternal() {
        profileLivenessActive = false;
        if (mCameraPreview != null) {
            mCameraPreview.setPreviewFrameCallback(null);
        }
        if (processingPreviewFrame) {
            pendingFaceCheckerRelease = true;
        } else {
            releaseFaceCheckerResources();
        }
    }

    /**
     * Both flags are cleared before closing; a close exception is logged and the reference is
     * dropped anyway.
     */
    private void releaseFaceCheckerResources() {
        pendingFaceCheckerRelease = false;
        processingPreviewFrame = false;
        if (profileFaceLivenessChecker != null) {
            try {
                profileFaceLivenessChecker.close();
            } catch (Exception e) {
                Log.w("CameraActivity1", "Face detector close", e);
            }
            profileFaceLivenessChecker = null;
        }
    }

    /**
     * Null selects the front camera; "back" and any other value, "both" included, select the back
     * camera.
     */
    private void setCameraType(String cameraType) {
        if (cameraType != null) {
            if (cameraType.equals("front")) {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else if (cameraType.equals("back")) {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
    }

    private void initializeUI() {
        captureButton = findViewById(R.id.capture_button);
        getBase64Button = findViewById(R.id.get_base64_button);
        closeButton = findViewById(R.id.close_button);
        rotateButton = findViewById(R.id.rotate_button);
        closePreviewButton = findViewById(R.id.close_preview_button);

        // The switch button is shown only when the caller asked for "both".
        if ("both".equals(cameraType)) {
            rotateButton.setVisibility(View.VISIBLE);
        } else {
            rotateButton.setVisibility(View.GONE);
        }

        // In liveness mode the tap is ignored unless the gate has enabled the button; otherwise
        // capture runs 500 ms later on the thread that handled the tap.
        captureButton.setOnClickListener(v -> {
            if (isProfileLivenessMode() && !captureButton.isEnabled()) {
                return;
            }
            Handler handler = new Handler();
            int delay = 500;
            handler.postDelayed(this::captureAndCropImage, delay);
        });

        // Does nothing until an image has been cropped.
        getBase64Button.setOnClickListener(v -> {
            if (mCroppedBitmap != null) {
                String base64Image = encodeToBase64(mCroppedBitmap);
                returnResult(base64Image);
            }
        });

        closeButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        closePreviewButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        rotateButton.setOnClickListener(v -> switchCamera());
    }

    private void captureAndCropImage() {
        // Preview and bitmap sizes give the scale from overlay pixels to bitmap pixels. With a
        // 1080x1920 preview and a 2160x3840 bitmap, both ratios are 2.0, so overlay
        // (100,200,980,900) becomes (200,400,1960,1800), clamped to the bitmap bounds.
        mCameraPreview.takePicture((data, camera) -> {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                bitmap = rotateBitmap(bitmap, 90);
                RectangleOverlay1 rectangleOverlay = findViewById(R.id.rectangle_overlay);
                Rect cropRect = getCropRect(rectangleOverlay);

                int previewWidth = mCameraPreview.getWidth();
                int previewHeight = mCameraPreview.getHeight();
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                float widthRatio = (float) bitmapWidth / previewWidth;
                float heightRatio = (float) bitmapHeight / previewHeight;

                Rect adjustedCropRect = new Rect(
                        Math.max((int)(cropRect.left * widthRatio), 0),
                        Math.max((int)(cropRect.top * heightRatio), 0),
                        Math.min((int)(cropRect.right * widthRatio), bitmapWidth),
                        Math.min((int)(cropRect.bottom * heightRatio), bitmapHeight)
                );

                // An empty crop only logs; the screen and any earlier cropped image stay as they
                // were.
                if (adjustedCropRect.width() <= 0 || adjustedCropRect.height() <= 0) {
                    Log.e("CameraActivity1", "Invalid crop rectangle dimensions");
                    return;
                }

                // The earlier cropped bitmap is recycled before it is replaced, because only one
                // crop is kept.
                if (mCroppedBitmap != null) {
                    mCroppedBitmap.recycle();
                    mCroppedBitmap = null;
                }

                mCroppedBitmap = cropBitmap(bitmap, adjustedCropRect);
                displayCroppedImage();

            } catch (Exception e) {
                Log.e("CameraActivity1", "Error capturing or cropping image", e);
            }
        });
    }

    private void displayCroppedImage() {
        // Stops the gate before hiding the camera views, so no more frames are analysed while the
        // result is shown.
        stopProfileFaceGate();
        findViewById(R.id.camera_preview_container).setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
        findViewById(R.id.rectangle_overlay).setVisibility(View.GONE);
        if (livenessHint != null) {
            livenessHint.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);

        // Only the view is turned for front-camera images; the bitmap itself is not rotated here.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mPreviewImage.setRotation(180);
        }

        mPreviewImage.setImageBitmap(mCroppedBitmap);
        mPreviewImage.setVisibility(View.VISIBLE);
        getBase64Button.setVisibility(View.VISIBLE);
        closePreviewButton.setVisibility(View.VISIBLE);
    }

    private Rect getCropRect(RectangleOverlay1 overlay) {
        // Float coordinates are cast to int, which drops the fractional part.
        RectF rectF = overlay.getRectF();
        return new Rect(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom
        );
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect cropRect) {
        return Bitmap.createBitmap(bitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height());
    }

    /**
     * Rotates, then for the front camera flips horizontally after the rotation; filtering smooths
     * the resampled pixels.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap,
                0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true);
    }

    private String encodeToBase64(Bitmap image) {
        // For the front camera, rotateBitmap at 180 with its flip plus mirrorBitmap's flip add up
        // to a 180-degree rotation, the same turn the preview view shows.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            image = rotateBitmap(image, 180);
            image = mirrorBitmap(image);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 80; Base64.DEFAULT breaks the output into lines.
        image.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    private Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap,
                0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                false);
    }

    /**
     * Writes to one fixed cache file that is replaced on each call and returns its absolute path
     * under the "base64FileUri" extra. Any failure returns RESULT_CANCELED, and the activity
     * finishes in both cases.
     */
    private void returnResult(String base64Image) {
        try {
            File tempFile = new File(getCacheDir(), "captured_image_base64.txt");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(base64Image.getBytes());
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("base64FileUri", tempFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, resultIntent);
        } catch (Exception e) {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    private void switchCamera() {
        // In liveness mode the gate is torn down before the camera changes; startProfileFaceGate
        // resets the blink state when it next runs.
        if (isProfileLivenessMode()) {
            deferredStartProfileGate = false;
            stopProfileFaceGateInternal();
        }
        // Any id other than the back camera switches to back; back switches to front.
        currentCameraId = (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        mCameraPreview.switchCamera(currentCameraId);
    }
}
