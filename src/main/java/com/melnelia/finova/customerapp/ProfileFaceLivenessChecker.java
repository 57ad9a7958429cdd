/*
 * Takes one NV21 camera frame, runs ML Kit face detection on it and turns the result into a
 * FaceLivenessAnalysis: no face, several faces, or a single face checked for size, position inside
 * a normalized guide rectangle and head angles. The constructor builds one detector, and close
 * releases it. analyzeFrame copies each frame into a direct buffer that is reused across calls and
 * chains the single-face checks onto the detector task. Those checks run in a fixed order, and the
 * first one that fails sets the hint.
 */
package com.melnelia.finova.customerapp;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Frame-level face detection + pose/quality gate for profile-photo KYC.
 */
public class ProfileFaceLivenessChecker {

    /**
     * Limits in degrees on the absolute head angle per axis; the comparisons are strict, so
     * exactly 15 still passes.
     */
    private static final float MAX_HEAD_EULER_X = 15f;
    private static final float MAX_HEAD_EULER_Y = 15f;
    private static final float MAX_HEAD_EULER_Z = 15f;

    /** Allow face center slightly outside guide. */
    private static final float GUIDE_CENTER_TOLERANCE = 0.08f;

    /** Face width / frame width minimum. */
    private static final float MIN_FACE_RELATIVE_WIDTH = 0.14f;

    private final FaceDetector detector;
    /**
     * Grown only when a frame is longer than its capacity, so a stream of same-sized frames shares
     * one allocation.
     */
    private ByteBuffer nv21DirectBuffer;

    public ProfileFaceLivenessChecker(Context context) {
        // A null context is treated as a device that is not low on RAM.
        boolean lowRam = context != null && FaceLivenessPerformance.isLowRamDevice(context);
        // Minimum face size as a fraction of the image; the larger value on low-RAM devices makes
        // the detector ignore smaller faces.
        float minFaceSize = lowRam ? 0.18f : 0.15f;
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(minFaceSize)
                .build();
        detector = FaceDetection.getClient(options);
    }

    public void close() {
        detector.close();
    }

    public Task<FaceLivenessAnalysis> analyzeFrame(byte[] nv21, int width, int height, int rotationDegrees, RectF guideNormalized) {
        if (nv21DirectBuffer == null || nv21DirectBuffer.capacity() < nv21.length) {
            nv21DirectBuffer = ByteBuffer.allocateDirect(nv21.length);
        }
        // clear resets position and limit before copying, and rewind moves the position back to 0
        // so the image is read from the first byte.
        nv21DirectBuffer.clear();
        nv21DirectBuffer.put(nv21);
        nv21DirectBuffer.rewind();
        InputImage image = InputImage.fromByteBuffer(
                nv21DirectBuffer, width, height, rotationDegrees, InputImage.IMAGE_FORMAT_NV21);
        try {
            return detector.process(image).continueWithTask(task -> {
                // A failed or empty detection is reported as a successful noFace result, not as a
                // failed task.
                if (!task.isSuccessful() || task.getResult() == null) {
                    return Tasks.forResult(FaceLivenessAnalysis.noFace());
                }
                List<Face> faces = task.getResult();
                int count = faces.size();
                if (count == 0) {
                    return Tasks.forResult(FaceLivenessAnalysis.noFace());
                }
                // Two or more faces are rejected outright, with the count passed along.
                if (count != 1) {
                    return Tasks.forResult(FaceLivenessAnalysis.multipleFaces(count));
                }
                return Tasks.forResult(analyzeSingleFace(faces.get(0), width, height, rotationDegrees, guideNormalized));
            });
        } catch (RuntimeException ignored) {
            // A runtime exception thrown while starting detection is also reported as no face.
            return Tasks.forResult(FaceLivenessAnalysis.noFace());
        }
    }

    private static FaceLivenessAnalysis analyzeSingleFace(
            Face face, int width, int height, int rotationDegrees, RectF guideNormalized) {
        float eulerX = face.getHeadEulerAngleX();
        float eulerY = face.getHeadEulerAngleY();
        float eulerZ = face.getHeadEulerAngleZ();
        Float leftOpen = face.getLeftEyeOpenProbability();
        Float rightOpen = face.getRightEyeOpenProbability();

        android.graphics.Rect box = face.getBoundingBox();
        // Normalizes any rotation into 0..359, for example -90 becomes 270 and 450 becomes 90.
        int rot = ((rotationDegrees % 360) + 360) % 360;
        boolean portrait = rot == 90 || rot == 270;
        // The detector reports the box in the upright image, which at 90 or 270 degrees is the
        // sensor height wide and the sensor width tall. Example: a 200 px wide box in a 1280x720
        // frame at 90 gives 200/720 ≈ 0.28.
        float uprightW = portrait ? height : width;
        float uprightH = portrait ? width : height;
        float detectedW = box.width();
        float relWidth = detectedW / uprightW;
        // Example: a 100 px box against an upright width of 720 gives about 0.139, which is below
        // 0.14 and yields FACE_TOO_SMALL.
        if (relWidth < MIN_FACE_RELATIVE_WIDTH) {
            return FaceLivenessAnalysis.fromSingleFace(false, eulerX, eulerY, eulerZ,
                    leftOpen, rightOpen, FaceLivenessAnalysis.Hint.FACE_TOO_SMALL);
        }

        // The centre is then already upright, in the guide's space.
        float fcx = (box.left + box.right) / 2f / uprightW;
        // Example: a 1280x720 frame at 90 degrees is 720x1280 upright, so a box centred at (360,
        // 640) maps to (0.5, 0.5).
        float fcy = (box.top + box.bottom) / 2f / uprightH;
        // Copied so that insetting does not change the caller's rectangle.
        RectF expandedGuide = new RectF(guideNormalized);
        // A negative inset grows every side by 0.08, so a 0.1–0.9 by 0.2–0.8 guide accepts centres
        // in 0.02–0.98 by 0.12–0.88.
        expandedGuide.inset(-GUIDE_CENTER_TOLERANCE, -GUIDE_CENTER_TOLERANCE);
        if (!expandedGuide.contains(fcx, fcy)) {
            return FaceLivenessAnalysis.fromSingleFace(false, eulerX, eulerY, eulerZ,
                    leftOpen, rightOpen, FaceLivenessAnalysis.Hint.OUT_OF_GUIDE);
        }

        // Axes are tested X, then Y, then Z, and only the first one over its limit is reported.
        if (Math.abs(eulerX) > MAX_HEAD_EULER_X) {
            return FaceLivenessAnalysis.fromSingleFace(false, eulerX, eulerY, eulerZ,
                    leftOpen, rightOpen, FaceLivenessAnalysis.Hint.EULER_X);
        }
        if (Math.abs(eulerY) > MAX_HEAD_EULER_Y) {
            return FaceLivenessAnalysis.fromSingleFace(false, eulerX, eulerY, eulerZ,
                    leftOpen, rightOpen, FaceLivenessAnalysis.Hint.EULER_Y);
        }
        if (Math.abs(eulerZ) > MAX_HEAD_EULER_Z) {
            return FaceLivenessAnalysis.fromSingleFace(false, eulerX, eulerY, eulerZ,
                    leftOpen, rightOpen, FaceLivenessAnalysis.Hint.EULER_Z);
        }

        // Eye-open probabilities are passed through unchecked and may be null.
        return FaceLivenessAnalysis.fromSingleFace(true, eulerX, eulerY, eulerZ,
                leftOpen, rightOpen, FaceLivenessAnalysis.Hint.NONE);
    }
}
