/*
 * Immutable result of one face-analysis pass, as the class comment says, built only through three
 * static factories because the constructor is private. Callers read the public final fields
 * directly: the face count, whether the pose allows capture, the three Euler angles, the optional
 * eye-open probabilities and a single hint about what to change.
 */
package com.melnelia.finova.customerapp;

import androidx.annotation.Nullable;

/**
 * Snapshot of ML Kit face analysis (live feed or single still).
 */
public final class FaceLivenessAnalysis {

    /**
     * Single hint for the user; noFace and multipleFaces fix it to NO_FACE and MULTIPLE_FACES,
     * while fromSingleFace stores whatever hint the caller passes.
     */
    public enum Hint {
        NONE,
        NO_FACE,
        MULTIPLE_FACES,
        FACE_TOO_SMALL,
        OUT_OF_GUIDE,
        EULER_X,
        EULER_Y,
        EULER_Z
    }

    /**
     * 0 for noFace, 1 for fromSingleFace, and the caller's n for multipleFaces.
     */
    public final int faceCount;
    public final boolean validPoseForCapture;
    public final float eulerX;
    public final float eulerY;
    public final float eulerZ;
    @Nullable
    public final Float leftEyeOpenProb;
    @Nullable
    public final Float rightEyeOpenProb;
    public final Hint hint;

    private FaceLivenessAnalysis(
            int faceCount,
            boolean validPoseForCapture,
            float eulerX,
            float eulerY,
            float eulerZ,
            @Nullable Float leftEyeOpenProb,
            @Nullable Float rightEyeOpenProb,
            Hint hint) {
        this.faceCount = faceCount;
        this.validPoseForCapture = validPoseForCapture;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpenProb = leftEyeOpenProb;
        this.rightEyeOpenProb = rightEyeOpenProb;
        this.hint = hint;
    }

    /**
     * Zero faces, capture not allowed, angles 0 and both eye probabilities null.
     */
    public static FaceLivenessAnalysis noFace() {
        return new FaceLivenessAnalysis(0, false, 0f, 0f, 0f, null, null, Hint.NO_FACE);
    }

    /**
     * n is stored unchecked; angles are zeroed and capture is refused no matter what n is.
     */
    public static FaceLivenessAnalysis multipleFaces(int n) {
        return new FaceLivenessAnalysis(n, false, 0f, 0f, 0f, null, null, Hint.MULTIPLE_FACES);
    }

    public static FaceLivenessAnalysis fromSingleFace(
            boolean validPoseForCapture,
            float eulerX,
            float eulerY,
            float eulerZ,
            @Nullable Float leftEyeOpenProb,
            @Nullable Float rightEyeOpenProb,
            Hint hint) {
        return new FaceLivenessAnalysis(
                1, validPoseForCapture, eulerX, eulerY, eulerZ,
                leftEyeOpenProb, rightEyeOpenProb, hint);
    }
}
