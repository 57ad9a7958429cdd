/*
 * Tests push handling: links that open in the portal, the notifications the messaging service
 * posts and the token handed to the page. A launcher start goes through SplashActivity, and the
 * intent it starts builds MainActivity, whose WebView's last loaded URL shows which page opened. A
 * link reaches MainActivity either as the fcm_click_action and fcm_open_url extras or through the
 * fcm_pending shared preferences. Messages enter FirebasePushNotification as MESSAGING_EVENT
 * intents with the message fields as extras, and the tests wait on the NotificationManager shadow
 * until a notification appears.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String startFromLauncher() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // One second of looper time lets the splash screen's posted start of the next screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    private static Intent pushLink(String clickAction, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fcm_click_action", clickAction)
                .putExtra("fcm_open_url", url);
    }

    @Test
    public void storedPendingLinkOpensOnce() {
        app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE).edit()
                .putString("fcm_click_action", "OPEN_URL")
                .putString("fcm_open_url", "https://portal.example/offers/7")
                .apply();
        // The stored link opens on the first launch and is then consumed, so the second launch
        // loads the base URL.
        assertEquals("https://portal.example/offers/7", startFromLauncher());
        assertEquals(BuildConfig.BASE_URL, startFromLauncher());
    }

    @Test
    public void pushLinkRulesInMainActivity() {
        MainActivity relative = Robolectric.buildActivity(MainActivity.class,
                pushLink("OPEN_RELATIVE_URL", "/loans/42?tab=emi")).setup().get();
        assertEquals("https://portal.example/loans/42?tab=emi",
                shadowOf(relative.getWebView()).getLastLoadedUrl());

        MainActivity unknownAction = Robolectric.buildActivity(MainActivity.class,
                pushLink("OPEN_APP", "https://portal.example/x")).setup().get();
        // An action other than the two link actions is ignored and the base URL loads.
        assertEquals(BuildConfig.BASE_URL, shadowOf(unknownAction.getWebView()).getLastLoadedUrl());

        // A notification tap while the portal is open arrives through onNewIntent.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        open.newIntent(pushLink("OPEN_URL", "https://portal.example/kyc"));
        assertEquals("https://portal.example/kyc", shadowOf(open.get().getWebView()).getLastLoadedUrl());
    }

    private Notification deliver(Intent push) {
        // Flags 0 and start id 1; the notification may be posted after this returns, so the loop
        // below polls for it.
        Robolectric.buildService(FirebasePushNotification.class, push).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // At most 200 rounds of 50 ms looper time plus 10 ms real sleep, which is 10 s looper time
        // and about 2 s real time, stopping as soon as a notification shows up.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Each delivery is expected to post exactly one notification; callers cancel earlier ones
        // first.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void notificationMessageOpensTheLinkOnTap() throws Exception {
        // Extras with the notification. prefix make this a notification message whose title and
        // body are shown as given.
        Notification n = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("notification.title", "EMI due")
                .putExtra("notification.body", "Pay by Friday")
                .putExtra("click_action", "OPEN_RELATIVE_URL")
                .putExtra("url", "/pay"));
        assertEquals("EMI due", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pay by Friday", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPEN_RELATIVE_URL", tap.getStringExtra("fcm_click_action"));
        assertEquals("/pay", tap.getStringExtra("fcm_open_url"));
        // The link is also stored in fcm_pending, so a launcher start could open it if the tap
        // never came.
        assertEquals("/pay", app.getSharedPreferences("fcm_pending", Context.MODE_PRIVATE)
                .getString("fcm_open_url", null));

        // A later push with another link leaves this one's tap as it was, and a tap on one
        // leaves the other's.
        app.getSystemService(NotificationManager.class).cancelAll();
        Thread.sleep(2);
        Notification later = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("notification.title", "Offer").putExtra("url", "/offers"));
        n.contentIntent.send();
        assertEquals("/pay", shadowOf(app).getNextStartedActivity().getStringExtra("fcm_open_url"));
        // The two PendingIntents stay separate: sending the first one opens /pay, and the later
        // one keeps its own link without being cancelled.
        assertFalse(shadowOf(later.contentIntent).isCanceled());
        assertEquals("/offers", shadowOf(later.contentIntent).getSavedIntent().getStringExtra("fcm_open_url"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://portal.example/pay", shadowOf(main.getWebView()).getLastLoadedUrl());
        // The link it opened is not opened again from the launcher.
        assertEquals(BuildConfig.BASE_URL, startFromLauncher());
    }

    @Test
    public void dataOnlyMessageGetsItsImageFromTheServer() throws Exception {
        // A 40 by 20 single-colour PNG stands in for the banner the server serves.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2266AA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port on the loopback address; the message builds
        // its URL from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            // Content-Length is set to the PNG's exact size before the body is written.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Notification n = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .putExtra("title", "New offer")
                    .putExtra("body", "Top-up ready")
                    .putExtra("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png")
                    .putExtra("url", "https://portal.example/offer"));
            assertEquals("New offer", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Top-up ready", n.extras.getString(Notification.EXTRA_TEXT));
            Bitmap big = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertNotNull(big);
            // A width of 40 shows that the big picture was decoded from the downloaded PNG.
            assertEquals(40, big.getWidth());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // A data-only message with a full URL and no action is given OPEN_URL.
            assertEquals("OPEN_URL", tap.getStringExtra("fcm_click_action"));
            assertEquals("https://portal.example/offer", tap.getStringExtra("fcm_open_url"));
        } finally {
            // Stops right away, with no grace period for open exchanges.
            server.stop(0);
        }
    }

    private static String lastToken(MainActivity main) throws Exception {
        String js = shadowOf(main.getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("nativeBridge?.updateFirebaseToken"));
        // Non-greedy, so the capture ends at the first "); after JSON.parse(", and escaped quotes
        // are restored before parsing.
        Matcher m = Pattern.compile("JSON\\.parse\\(\"(.*?)\"\\);").matcher(js);
        assertTrue(m.find());
        return new JSONObject(m.group(1).replace("\\\"", "\"")).getString("token");
    }

    @Test
    public void pageReceivesTokenAndANewOneAfterDelete() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first token reaches the page through evaluated JavaScript once the looper has run.
        String first = lastToken(main);
        // Each token issued reaches the app's messaging service too.
        Intent firstIssued = shadowOf(app).getNextStartedService();
        assertEquals(first, firstIssued.getStringExtra("token"));

        WebAppInterface bridge = AppProcess.bridge(main);
        // Deleting the token causes a new one to be issued, which shows up as another service
        // start.
        bridge.deleteFirebaseToken();
        shadowOf(Looper.getMainLooper()).idle();
        Intent newToken = shadowOf(app).getNextStartedService();
        assertNotNull(newToken);
        // Running the messaging service with that intent is what passes the new token on to the
        // page.
        Robolectric.buildService(FirebasePushNotification.class, newToken).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, lastToken(main));
        // Nothing more is started after the new token is delivered.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
