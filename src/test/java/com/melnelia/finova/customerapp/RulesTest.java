package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The rules the jobs rest on: the face gate, the guide, push link fallbacks and back. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts AppProcess, puts the given faces in front of the detector and runs one frame through
     * a fresh checker, returning only the hint; the faces remain set after the call.
     */
    private static FaceLivenessAnalysis.Hint gate(int rotation, Face... faces) throws Exception {
        AppProcess.start();
        FaceDetection.setFacesInFront(faces);
        ProfileFaceLivenessChecker checker = new ProfileFaceLivenessChecker(RuntimeEnvironment.getApplication());
        return analyze(checker, rotation).hint;
    }

    /**
     * The blank frame is 640*480*3/2 = 460800 bytes, the size of a YUV 4:2:0 frame, checked
     * against the profile guide; the task finishes on the main looper, so it is idled first, since
     * getResult on an unfinished task throws.
     */
    private static FaceLivenessAnalysis analyze(ProfileFaceLivenessChecker checker, int rotation) {
        Task<FaceLivenessAnalysis> task = checker.analyzeFrame(
                new byte[640 * 480 * 3 / 2], 640, 480, rotation, RectangleOverlay1.getNormalizedGuideRect("profile"));
        shadowOf(Looper.getMainLooper()).idle();
        return task.getResult();
    }

    /**
     * Both eye-open chances are fixed at 0.9, so only the box and head angles vary between cases.
     */
    private static Face face(Rect box, float x, float y, float z) {
        return new Face(box, x, y, z, 0.9f, 0.9f);
    }

    @Test
    public void faceGateMeasuresUprightAndChecksPoseInOrder() throws Exception {
        // The detector's box is upright: at 90 degrees the 640x480 frame stands 480 wide and 640
        // tall. The face's width counts: 80/640 at 0, 60/480 and 200/480 at 90.
        assertEquals(FaceLivenessAnalysis.Hint.FACE_TOO_SMALL, gate(0, face(new Rect(280, 140, 360, 340), 0, 0, 0)));
        // 60/480 = 0.125 is the same ratio as 80/640 at 0, so both fall under the size limit,
        // while 200/480 ≈ 0.42 clears it.
        assertEquals(FaceLivenessAnalysis.Hint.FACE_TOO_SMALL, gate(90, face(new Rect(210, 220, 270, 420), 0, 0, 0)));
        assertEquals(FaceLivenessAnalysis.Hint.NONE, gate(90, face(new Rect(140, 300, 340, 340), 0, 0, 0)));

        // The guide (0.1 to 0.9 across, 0.2 to 0.8 down) is widened by 0.08 on each side.
        assertEquals(FaceLivenessAnalysis.Hint.NONE, gate(90, face(new Rect(140, 440, 340, 640), 0, 0, 0)));
        // Widened, the guide spans 0.02–0.98 across and 0.12–0.88 down. The case above reaches the
        // frame's bottom (640/640) yet passes, its centre at 540/640 ≈ 0.84; this box is centred
        // at 40/640 ≈ 0.06 and the next, upright at 0, at 50/480 ≈ 0.10, both above 0.12.
        assertEquals(FaceLivenessAnalysis.Hint.OUT_OF_GUIDE, gate(90, face(new Rect(140, 0, 340, 80), 0, 0, 0)));
        assertEquals(FaceLivenessAnalysis.Hint.OUT_OF_GUIDE, gate(0, face(new Rect(270, 0, 370, 100), 0, 0, 0)));

        // At 90 this box is centred at 240/480 across and 320/640 down, both 0.5, and is 200/480
        // wide, so only pose and face count decide the hints below.
        Rect centred = new Rect(140, 220, 340, 420);
        // Each axis passes at 15 degrees either way and fails at 15.5 or 16; with several axes
        // out, the first of X, Y, Z is reported, as X=20 here and Y=-16 ahead of Z=20 next.
        assertEquals(FaceLivenessAnalysis.Hint.EULER_X, gate(90, face(centred, 20, 20, 20)));
        assertEquals(FaceLivenessAnalysis.Hint.EULER_Y, gate(90, face(centred, 15, -16, 20)));
        assertEquals(FaceLivenessAnalysis.Hint.EULER_Z, gate(90, face(centred, -15, 15, 15.5f)));
        assertEquals(FaceLivenessAnalysis.Hint.NONE, gate(90, face(centred, -15, 15, -15)));
        // Three copies of a face that passes alone give MULTIPLE_FACES.
        assertEquals(FaceLivenessAnalysis.Hint.MULTIPLE_FACES,
                gate(90, face(centred, 0, 0, 0), face(centred, 0, 0, 0), face(centred, 0, 0, 0)));

        // The three faces from the last gate call are still in front, so the zero count and
        // NO_FACE come from analysing after close, not from an empty frame, and the failure yields
        // an analysis instead of an exception.
        ProfileFaceLivenessChecker closed = new ProfileFaceLivenessChecker(app);
        closed.close();
        FaceLivenessAnalysis failed = analyze(closed, 90);
        assertEquals(0, failed.faceCount);
        assertEquals(FaceLivenessAnalysis.Hint.NO_FACE, failed.hint);
    }

    @Test
    public void guideRectanglesMatchWhatIsDrawn() {
        RectF id = RectangleOverlay1.getNormalizedGuideRect("id");
        assertArrayEquals(new float[]{0.05f, 0.35f, 0.95f, 0.65f}, new float[]{id.left, id.top, id.right, id.bottom}, 1e-6f);
        RectF profile = RectangleOverlay1.getNormalizedGuideRect("profile");
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.9f, 0.8f}, new float[]{profile.left, profile.top, profile.right, profile.bottom}, 1e-6f);
        // Unknown types, null and "selfie" alike, get the "page" rectangle.
        assertEquals(RectangleOverlay1.getNormalizedGuideRect("page"), RectangleOverlay1.getNormalizedGuideRect(null));
        assertEquals(RectangleOverlay1.getNormalizedGuideRect("page"), RectangleOverlay1.getNormalizedGuideRect("selfie"));

        for (String type : new String[]{"id", "profile", "page"}) {
            RectangleOverlay1 overlay = new RectangleOverlay1(app);
            overlay.setType(type);
            // The overlay is laid out at 1000x2000 and drawn before getRectF is read; each drawn
            // edge must equal the normalized edge scaled by that size within one pixel.
            overlay.layout(0, 0, 1000, 2000);
            overlay.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1000, 2000,
                    android.graphics.Bitmap.Config.ARGB_8888)));
            RectF normalized = RectangleOverlay1.getNormalizedGuideRect(type);
            RectF drawn = overlay.getRectF();
            assertEquals(type, normalized.left * 1000, drawn.left, 1);
            assertEquals(type, normalized.top * 2000, drawn.top, 1);
            assertEquals(type, normalized.right * 1000, drawn.right, 1);
            assertEquals(type, normalized.bottom * 2000, drawn.bottom, 1);
        }
    }

    private Notification push(Intent message) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.buildService(FirebasePushNotification.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushLinkFallbacks() {
        // A link without an action opens as OPEN_URL; a notification without a title gets the
        // app's name.
        Notification legacy = push(new Intent().putExtra("notification.body", "Hi").putExtra("url", "https://portal.example/a"));
        assertEquals(app.getString(R.string.app_name), legacy.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(legacy.contentIntent).getSavedIntent();
        assertEquals("OPEN_URL", tap.getStringExtra("fcm_click_action"));
        assertEquals("https://portal.example/a", tap.getStringExtra("fcm_open_url"));

        app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE).edit().clear().apply();
        // With the pending store cleared, a click action that comes without any link leaves no
        // pending link behind; since push reads get(0), this message must still post a
        // notification.
        push(new Intent().putExtra("title", "Hello").putExtra("click_action", "OPEN_URL"));
        assertNull(app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE).getString("fcm_open_url", null));

        // A pending link stored without its action is opened as OPEN_URL; an empty one is dropped.
        app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE).edit()
                .putString("fcm_open_url", "https://portal.example/b").apply();
        // A second of main-looper time lets the splash hand over, and the intent it starts carries
        // the stored link's action.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("OPEN_URL", shadowOf(splash).getNextStartedActivity().getStringExtra("fcm_click_action"));

        // An empty stored link, even with its action set, must not reach the started intent.
        app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE).edit()
                .putString("fcm_click_action", "OPEN_URL").putString("fcm_open_url", "").apply();
        splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(splash).getNextStartedActivity().hasExtra("fcm_open_url"));
    }

    @Test
    public void backWalksThePortalHistoryThenLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWebView().loadUrl("https://portal.example/loans");
        shadowOf(main.getWebView()).setCanGoBack(true);
        // With history to go back to, back steps the WebView once and the activity stays; once
        // there is none, the same key finishes it.
        main.onBackPressed();
        assertEquals(1, shadowOf(main.getWebView()).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(main.getWebView()).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
