/*
 * Robolectric tests that call WebAppInterface directly, as the page would through window.Android,
 * on a freshly opened MainActivity. Each test reads what the bridge leaves behind: JavaScript
 * evaluated in the WebView, activities started, rows written to a media content provider,
 * notifications, toasts and log lines. Calls that answer later need the main looper idled before
 * their effect can be read.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebAppInterface bridge;

    @Before
    public void openPortal() throws Exception {
        main = AppProcess.openPortal();
        bridge = AppProcess.bridge(main);
        // The tracked location is static state that outlives a test, so it is cleared here;
        // otherwise a fix from one test would change the keys and values getLatLong returns in the
        // next.
        WebAppInterface.updateTrackedLocation(null);
    }

    private String lastJs() {
        // Only the most recent script is kept, so each check must follow the call it belongs to.
        return shadowOf(main.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void deviceInfoAndDeviceInformation() throws Exception {
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals("android", info.getString("os"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        // appVersion comes from the app build under test.
        assertEquals("1.0.0", info.getString("appVersion"));

        bridge.getDeviceInformation("onDeviceInfo");
        // The device information arrives through a callback; idling the main looper runs the
        // posted work that evaluates the reply script.
        shadowOf(Looper.getMainLooper()).idle();
        String js = lastJs();
        // The reply calls the window function named in the call. The result JSON sits inside a
        // script string, so its quotes appear escaped, which is why the Java literals below read
        // \\\".
        assertTrue(js, js.contains("window.onDeviceInfo(_r,false)"));
        // Adjust is off in this build: each of its answers is null.
        assertTrue(js, js.contains("\\\"adid\\\":null") && js.contains("\\\"environment\\\":null"));
    }

    @Test
    public void trackEventWithAndWithoutData() {
        // Earlier log entries would otherwise count; the checks expect none for the first two
        // calls and exactly one after the third.
        ShadowLog.clear();
        bridge.trackEvent("login", "{\"userId\":7}");
        bridge.trackEvent("app_open", null);
        assertTrue(ShadowLog.getLogsForTag("WebAppInterface").isEmpty());
        // Malformed data is logged once rather than thrown; a null data string and valid JSON log
        // nothing.
        bridge.trackEvent("login", "{not json");
        assertEquals(1, ShadowLog.getLogsForTag("WebAppInterface").size());
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void latLongNeedsPermissionThenUsesTheLastKnownFix() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider has a fix, but without a location permission getLatLong answers an
        // empty string.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 19.07, 72.87, 1000));
        assertEquals("", bridge.getLatLong());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse permission, the last known network fix is returned under the keys latitude
        // and long.
        JSONObject json = new JSONObject(bridge.getLatLong());
        assertEquals(19.07, json.getDouble("latitude"), 1e-9);
        assertEquals(72.87, json.getDouble("long"), 1e-9);

        // Once a tracked fix is set (here also the newer one, time 2000 against 1000), the answer
        // comes from it, under the key lat.
        WebAppInterface.updateTrackedLocation(fix("fused", 28.61, 77.2, 2000));
        assertEquals(28.61, new JSONObject(bridge.getLatLong()).getDouble("lat"), 1e-9);
    }

    @Test
    public void outsideLinksStartViewIntents() {
        // Each call starts one VIEW activity, and getNextStartedActivity takes them off in order,
        // so each read matches the call above it.
        bridge.openPaytmApp();
        assertEquals("https://paytm.com/loan-emi-payment/finova-capital-private-ltd",
                shadowOf(app).getNextStartedActivity().getDataString());
        bridge.openPaytmOrPayuUrl("https://pay.example/emi?id=9");
        assertEquals("https://pay.example/emi?id=9", shadowOf(app).getNextStartedActivity().getDataString());
        // The store page opened is the one for this app's own package.
        bridge.forceUpdate();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.melnelia.finova.customerapp",
                store.getDataString());
    }

    @Test
    public void downloadsLandInMediaStoreWithANotification() throws Exception {
        // Registered under the authority "media", this provider receives the bridge's MediaStore
        // inserts. Its rows are numbered from 1 in insert order, which the bytes(1), bytes(2) and
        // bytes(3) reads rely on.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        byte[] pdf = "%PDF-1.4 statement".getBytes(StandardCharsets.US_ASCII);
        // The PDF arrives as a full data URL, prefix included; the Excel and image calls below
        // take bare Base64.
        bridge.downloadPdf("data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf), "statement");
        assertArrayEquals(pdf, media.bytes(1));
        ContentValues row = media.rows.get(1L);
        // The stored name gets an underscore and digits before the extension, while the toast
        // below shows the page's name plus .pdf.
        assertTrue(row.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("statement_\\d+\\.pdf"));
        assertEquals("application/pdf", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // IS_PENDING back at 0 shows the row was finished after its bytes were written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // PDF and Excel notifications share id 0, so the Excel one replaces the PDF one; the image
        // notification uses id 2.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("PDF Downloaded", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("download_pdf", n.getChannelId());
        assertEquals("PDF Downloaded Successfully: statement.pdf", ShadowToast.getTextOfLatestToast());

        byte[] xlsx = {0x50, 0x4b, 3, 4};
        bridge.sendingExcelBase64(Base64.getEncoder().encodeToString(xlsx), "emi");
        assertArrayEquals(xlsx, media.bytes(2));
        assertEquals("download_excel", shadowOf(nm).getNotification(0).getChannelId());

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        bridge.sendingImageBase64ForDownloading(Base64.getEncoder().encodeToString(png), "card", "image/png");
        assertArrayEquals(png, media.bytes(3));
        assertTrue(media.rows.get(3L).getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".png"));
        assertEquals("Image Downloaded", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // Input that is not valid Base64 ("%%%", "not*base64") ends in a failure toast and adds no
        // row, so the count stays at 3.
        bridge.sendingImageBase64ForDownloading("%%%", "card", "image/webp");
        assertEquals("Image is Not Downloaded", ShadowToast.getTextOfLatestToast());
        bridge.downloadPdf("not*base64", "statement");
        assertEquals("Pdf is Not Downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(3, media.rows.size());
    }

    @Test
    public void previewPdfOpensACacheFileThroughTheFileProvider() throws Exception {
        byte[] pdf = "%PDF-1.7 agreement".getBytes(StandardCharsets.US_ASCII);
        // The bytes are written into the cache directory under the page's name and opened by a
        // VIEW intent on the FileProvider's content URI, with read permission granted to the
        // viewer.
        bridge.previewPdf(Base64.getEncoder().encodeToString(pdf), "agreement.pdf");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.melnelia.finova.customerapp.fileprovider/cache/agreement.pdf",
                view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(pdf, Files.readAllBytes(new File(app.getCacheDir(), "agreement.pdf").toPath()));

        // Folders in the page's name do not lead out of the cache.
        bridge.previewPdf(Base64.getEncoder().encodeToString(pdf), "../loan.pdf");
        // Only the last segment of "../loan.pdf" is kept, so the file becomes loan.pdf inside the
        // cache.
        assertEquals("content://com.melnelia.finova.customerapp.fileprovider/cache/loan.pdf",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(new File(app.getCacheDir().getParentFile(), "loan.pdf").exists());
    }

    @Test
    public void eSignReturnsToThePreviousPage() {
        View closeIcon = main.findViewById(R.id.closeIcon);
        // The close icon stays hidden until an e-sign page opens.
        assertEquals(View.GONE, closeIcon.getVisibility());

        bridge.openESignUrl("https://sign.example/doc/1");
        assertEquals("https://sign.example/doc/1", shadowOf(main.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, closeIcon.getVisibility());
        assertEquals("Close", ((TextView) closeIcon).getText().toString());
        // The click runs closeESign, which reloads the page recorded when e-sign opened, here the
        // portal's own address.
        closeIcon.performClick();
        assertEquals(BuildConfig.BASE_URL, shadowOf(main.getWebView()).getLastLoadedUrl());
        assertEquals(View.GONE, closeIcon.getVisibility());

        // Opened without the icon, the page still counts as e-sign, so back reloads the previous
        // page and the activity does not finish.
        bridge.openEsignUrlWithoutCross("https://sign.example/doc/2");
        assertEquals(View.GONE, closeIcon.getVisibility());
        main.onBackPressed();
        assertEquals(BuildConfig.BASE_URL, shadowOf(main.getWebView()).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void credeauAnswersForAnSdkThatIsOff() throws Exception {
        // The SDK is not available in this build. Every query answers "false" or a not-started
        // state, and each action that needs the SDK shows a toast instead.
        assertEquals("false", bridge.isCredeauSdkAvailable());
        assertEquals("false", bridge.initializeCredeauSdk());
        assertEquals("Credeau SDK initialization failed", ShadowToast.getTextOfLatestToast());
        bridge.setCredeauUsername("asha");
        assertEquals("Credeau SDK is not initialized", ShadowToast.getTextOfLatestToast());
        bridge.startCredeauBackgroundSync(60);
        assertEquals("Credeau SDK is not initialized", ShadowToast.getTextOfLatestToast());
        assertEquals("false", bridge.initializeCredeauSdkWithUsername("asha"));
        JSONObject status = new JSONObject(bridge.getCredeauSdkStatus());
        assertFalse(status.getBoolean("isAvailable"));
        assertEquals("not_started", status.getString("lastSyncStatus"));
        assertEquals("not_started", bridge.getCredeauLastSyncStatus());
        // Nothing has run, so no error is recorded and the last error is empty.
        assertEquals("", bridge.getCredeauLastError());
        assertEquals("false", bridge.isCredeauDataSent());
        assertEquals("false", bridge.isCredeauBackgroundSyncRunning());
        JSONObject config = new JSONObject(bridge.verifyCredeauSdkConfiguration());
        assertFalse(config.getBoolean("isProperlyConfigured"));

        ShadowLog.clear();
        bridge.breDataCollectInitialization("Asha Rao", "asha", "9999999999", "asha@example.com");
        // The first entry under the bridge's tag is this failure message, which ends right after
        // "for ".
        assertEquals("Failed to create BreDataCollect for ",
                ShadowLog.getLogsForTag("WebAppInterface").get(0).msg);
    }
}
