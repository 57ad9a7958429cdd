/*
 * Robolectric tests of the camera screen the page opens through openCustomizeCamera. Setup
 * registers two Camera1 devices, id 0 facing back at 90 degrees and id 1 facing front at 270, then
 * opens the portal. Each test takes the intent MainActivity started for a result, builds
 * CameraActivity1 from it and drives by hand what a device would do: surface callbacks, autofocus
 * and preview frames. Capture results travel back through MainActivity.onActivityResult to the
 * bridge. Profile tests set the faces the detector reports and check the hint text, the overlay
 * state and the capture button.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;

/** The document camera (CameraActivity1) and its liveness gate, opened from the page. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private MainActivity main;
    private WebAppInterface bridge;

    @Before
    public void openPortal() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Both cameras are registered before any activity is built, so the preview finds them by
        // these ids.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // With no faces given, the detector reports none until a test sets some.
        FaceDetection.setFacesInFront();
        main = AppProcess.openPortal();
        bridge = AppProcess.bridge(main);
        bridge.getImageData();
    }

    /** Opens the camera screen the page asked for, with its surface up and its guide drawn. */
    private CameraActivity1 openCamera(ShadowActivity.IntentForResult asked) {
        // The camera screen uses this request code, which is not one of the permission codes, so
        // MainActivity hands its result to WebAppInterface.
        assertEquals(111, asked.requestCode);
        CameraActivity1 camera = Robolectric.buildActivity(CameraActivity1.class, asked.intent).setup().get();
        SurfaceHolder holder = preview(camera).getHolder();
        // Robolectric never creates the surface on its own, so every callback registered on the
        // preview's holder is told directly that it was created.
        for (SurfaceHolder.Callback callback : shadowOf(preview(camera)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        View overlay = camera.findViewById(R.id.rectangle_overlay);
        // One draw into an offscreen bitmap the size of the overlay runs its drawing code once, as
        // showing the screen would.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        return camera;
    }

    private static CameraPreview1 preview(CameraActivity1 camera) {
        return (CameraPreview1) ((FrameLayout) camera.findViewById(R.id.camera_preview_container)).getChildAt(0);
    }

    private static Camera device(CameraActivity1 camera) throws Exception {
        Field field = CameraPreview1.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        // Read fresh on each call, because rotating or a surface change replaces the Camera object
        // the preview holds.
        return (Camera) field.get(preview(camera));
    }

    /** Taps capture and lets the camera focus and shoot. */
    private static void capture(CameraActivity1 camera) throws Exception {
        camera.findViewById(R.id.capture_button).performClick();
        // Running 500 ms of the main looper lets work the click posted with a delay run before the
        // autofocus callback is fired with success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Camera device = device(camera);
        shadowOf(device).invokeAutoFocusCallback(true, device);
    }

    @Test
    public void eachGuideCropsThePictureAndReturnsIt() throws Exception {
        // Robolectric's camera hands over a 100x100 picture; each guide keeps its share of it.
        String[][] guides = {{"id", "90", "30"}, {"profile", "80", "60"}, {"page", "80", "80"}};
        // Each row holds a guide name, then its expected cropped width and height, checked to
        // within one pixel; the id guide, for example, keeps 90 by 30 of the 100 by 100 picture.
        for (String[] guide : guides) {
            bridge.openCustomizeCamera(guide[0], "back", false);
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            CameraActivity1 camera = openCamera(asked);
            // A single facing ("back") hides the rotate button.
            assertEquals(View.GONE, camera.findViewById(R.id.rotate_button).getVisibility());
            capture(camera);

            ImageView preview = camera.findViewById(R.id.preview_image);
            assertEquals(View.VISIBLE, preview.getVisibility());
            Bitmap cropped = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            assertEquals(guide[0], Integer.parseInt(guide[1]), cropped.getWidth(), 1);
            assertEquals(guide[0], Integer.parseInt(guide[2]), cropped.getHeight(), 1);

            camera.findViewById(R.id.get_base64_button).performClick();
            assertTrue(camera.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
            // The result must be handed to MainActivity by hand; only then does the bridge report
            // a capture and hold its JPEG as Base64.
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
            assertTrue(bridge.isCaptured());
            JSONObject data = new JSONObject(bridge.getImageData());
            assertEquals("jpeg", data.getString("ext"));
            assertFalse(data.getString("base64").isEmpty());
        }
    }

    @Test
    public void closeCancelsAndRotateShowsOnlyForBoth() throws Exception {
        // With "both", the screen starts on camera 0, the back one, and rotate switches to camera
        // 1.
        bridge.openCustomizeCamera("page", "both");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        CameraActivity1 camera = openCamera(asked);
        View rotate = camera.findViewById(R.id.rotate_button);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertEquals(0, shadowOf(device(camera)).getLastOpenedCameraId());
        rotate.performClick();
        assertEquals(1, shadowOf(device(camera)).getLastOpenedCameraId());

        // The surface then reports its size, as it always does after creation: the camera held
        // is let go before it is opened again, and keeps its own picture size, as Robolectric's
        // camera lists no 1920x1080.
        // (A device's holder has a surface by then; Robolectric's never has one.)
        SurfaceHolder withSurface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };
        // The replacement holder goes into the preview's private field so the preview sees a
        // surface when surfaceChanged runs.
        Field holder = CameraPreview1.class.getDeclaredField("mHolder");
        holder.setAccessible(true);
        holder.set(preview(camera), withSurface);
        // The Camera is read before the change so the release check is made on that instance, not
        // on the one opened after it.
        Camera held = device(camera);
        preview(camera).surfaceChanged(withSurface, PixelFormat.RGBX_8888, 480, 640);
        assertTrue(shadowOf(held).isReleased());
        assertTrue(shadowOf(device(camera)).isPreviewing());
        assertNotEquals(1920, device(camera).getParameters().getPictureSize().width);

        camera.findViewById(R.id.close_button).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // A cancel carries no data, and the bridge then reports nothing captured.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(bridge.isCaptured());
    }

    // ---- Profile liveness: the face stand-in says what is in front of the front camera. ----

    /** The front camera's frames stand upright at 270 degrees: 480 wide and 640 tall. */
    private static final Rect CENTRED = new Rect(140, 220, 340, 420);

    /**
     * Only the box, the Y angle and the two eye values vary; the other two angles stay 0.
     */
    private static Face face(Rect box, float eulerY, float leftEye, float rightEye) {
        return new Face(box, 0f, eulerY, 0f, leftEye, rightEye);
    }

    /** One preview frame, after the analysis throttle (320 ms of the wall clock) has passed. */
    private static void frame(CameraActivity1 camera, Face... faces) throws Exception {
        FaceDetection.setFacesInFront(faces);
        // 330 ms is past the 320 ms throttle; a frame that arrives sooner would not be analysed
        // and the hint would not change.
        Thread.sleep(330);
        // 640 * 480 * 3 / 2 = 460800 bytes, one 640 by 640-by-480 frame at 1.5 bytes per pixel;
        // only its size matters, because the faces were set above.
        shadowOf(device(camera)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Idling applies the results posted back to the main thread to the hint, the overlay and
        // the button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hint(CameraActivity1 camera) {
        return ((TextView) camera.findViewById(R.id.liveness_hint)).getText().toString();
    }

    private CameraActivity1 openProfile() {
        bridge.openCustomizeCamera("profile", "front");
        return openCamera(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void blinkThenAPassStreakUnlocksCapture() throws Exception {
        CameraActivity1 camera = openProfile();
        View captureButton = camera.findViewById(R.id.capture_button);
        RectangleOverlay1 overlay = camera.findViewById(R.id.rectangle_overlay);
        assertFalse(captureButton.isEnabled());
        assertEquals(camera.getString(R.string.kyc_blink_start), hint(camera));

        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        assertEquals(camera.getString(R.string.kyc_blink_now), hint(camera));
        // Both eyes at 0.1 count as the blink.
        frame(camera, face(CENTRED, 0f, 0.1f, 0.1f));
        assertEquals(camera.getString(R.string.kyc_open_eyes_again), hint(camera));
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        // Three open, aligned frames after the blink are not enough; the fourth in a row unlocks
        // capture.
        assertFalse(captureButton.isEnabled());
        assertEquals(camera.getString(R.string.kyc_face_align), hint(camera));
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        assertTrue(captureButton.isEnabled());
        assertEquals(RectangleOverlay1.LIVENESS_PASS, overlay.getLivenessState());
        assertEquals(camera.getString(R.string.kyc_face_ready), hint(camera));
    }

    @Test
    public void eachFaultKeepsCaptureLockedWithItsHint() throws Exception {
        CameraActivity1 camera = openProfile();
        View captureButton = camera.findViewById(R.id.capture_button);
        Object[][] faults = {
                {R.string.kyc_no_face, new Face[0]},
                {R.string.kyc_multiple_faces, new Face[]{face(CENTRED, 0f, 0.9f, 0.9f), face(new Rect(0, 0, 200, 200), 0f, 0.9f, 0.9f)}},
                {R.string.kyc_out_of_guide, new Face[]{face(new Rect(140, 0, 340, 80), 0f, 0.9f, 0.9f)}},
                {R.string.kyc_face_small, new Face[]{face(new Rect(300, 220, 340, 260), 0f, 0.9f, 0.9f)}},
                {R.string.kyc_euler_y, new Face[]{face(CENTRED, 30f, 0.9f, 0.9f)}},
        };
        // Each fault follows one good frame, so the fault itself is what turns the overlay to
        // fail. CENTRED is 200 by 200 around the frame's centre (240, 320). The out-of-guide box
        // lies in the top 80 rows, the small box is 40 by 40, and the Y angle fault is 30 degrees.
        for (Object[] fault : faults) {
            frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
            frame(camera, (Face[]) fault[1]);
            assertEquals(camera.getString((Integer) fault[0]), hint(camera));
            assertFalse(captureButton.isEnabled());
            assertEquals(RectangleOverlay1.LIVENESS_FAIL,
                    ((RectangleOverlay1) camera.findViewById(R.id.rectangle_overlay)).getLivenessState());
        }
    }

    @Test
    public void blinkSignalsAndWhatResetsTheStreak() throws Exception {
        CameraActivity1 camera = openProfile();
        View captureButton = camera.findViewById(R.id.capture_button);
        String blinkNow = camera.getString(R.string.kyc_blink_now);
        String openAgain = camera.getString(R.string.kyc_open_eyes_again);

        // One eye at 0.36 or less while the other is at most 0.58 counts as a blink (the
        // opening average of 0.49 is too low for the drop rule to fire).
        frame(camera, face(CENTRED, 0f, 0.49f, 0.49f));
        // 0.37 is just above 0.36, and 0.6 is above 0.58, so this frame is no blink.
        frame(camera, face(CENTRED, 0f, 0.37f, 0.6f));
        assertEquals(blinkNow, hint(camera));
        // 0.35 and 0.58 both fall within the limits, so this frame is the blink.
        frame(camera, face(CENTRED, 0f, 0.35f, 0.58f));
        assertEquals(openAgain, hint(camera));

        // So does a drop of 0.12 from an open average; a smaller drop does not.
        frame(camera);
        // After the frame with no face, the blink is asked for again; going from 0.6 to 0.5, the
        // average drops by 0.10, which is short of 0.12.
        frame(camera, face(CENTRED, 0f, 0.6f, 0.6f));
        frame(camera, face(CENTRED, 0f, 0.5f, 0.5f));
        assertEquals(blinkNow, hint(camera));
        frame(camera, face(CENTRED, 0f, 0.62f, 0.62f));
        // Going from 0.62 to 0.49, the drop is 0.13, enough for a blink.
        frame(camera, face(CENTRED, 0f, 0.49f, 0.49f));
        assertEquals(openAgain, hint(camera));

        // Without eye values the blink starts over.
        frame(camera, new Face(CENTRED, 0f, 0f, 0f, null, null));
        assertEquals(camera.getString(R.string.kyc_face_adjust), hint(camera));
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        assertEquals(blinkNow, hint(camera));

        // After the blink, a half-shut eye clears the streak but not the blink.
        frame(camera, face(CENTRED, 0f, 0.1f, 0.1f));
        for (int i = 0; i < 3; i++) {
            frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        }
        // 0.39 is no blink, since the other eye at 0.9 is above 0.58, but it breaks the streak.
        // Three more open frames stay locked, and the fourth unlocks capture without a second
        // blink.
        frame(camera, face(CENTRED, 0f, 0.39f, 0.9f));
        assertEquals(camera.getString(R.string.kyc_face_adjust), hint(camera));
        for (int i = 0; i < 3; i++) {
            frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        }
        assertFalse(captureButton.isEnabled());
        frame(camera, face(CENTRED, 0f, 0.9f, 0.9f));
        assertTrue(captureButton.isEnabled());
    }
}
