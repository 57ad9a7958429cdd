/*
 * Stand-in for ML Kit's face detection entry point (com.google.mlkit:face-detection, which is not
 * served here). No detection model can be had, so whoever drives the camera says which faces are
 * in front of it; every detector then reports those faces for each frame, and none when none are
 * said.
 */
package com.google.mlkit.vision.face;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FaceDetection {

    private static volatile List<Face> facesInFront = Collections.emptyList();

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }

    /** The faces in front of the camera from now on. */
    public static void setFacesInFront(Face... faces) {
        facesInFront = Collections.unmodifiableList(Arrays.asList(faces));
    }

    static List<Face> getFacesInFront() {
        return facesInFront;
    }
}
