/*
 * Stand-in for ML Kit's face detector (com.google.mlkit:face-detection, which is not served here):
 * it reports the faces that FaceDetection was told are in front of the camera.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetector {

    private boolean closed;

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        return Tasks.forResult(FaceDetection.getFacesInFront());
    }

    public void close() {
        closed = true;
    }
}
