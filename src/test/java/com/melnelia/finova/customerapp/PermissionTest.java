/*
 * Tests PermissionAccess twice: from the page through WebAppInterface, where names come as
 * "camera", "CAMERA", full permission names or JSON objects with labels, and directly as a library
 * with its own request codes and callbacks. A page request is answered by calling MainActivity's
 * onRequestPermissionsResult or onActivityResult, then idling the main looper so posted work runs,
 * and reading the last JavaScript evaluated in the WebView to see which window callback the page
 * got. The battery-optimization state is set through the shadow PowerManager. Dexter requests are
 * answered by building Dexter's own activity, and a later test toggles the portal's window focus
 * to mark leaving and returning from the battery screen.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.karumi.dexter.DexterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Permission checks and requests, from the page and from PermissionAccess as a library. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String BATTERY = Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebAppInterface bridge;

    @Before
    public void openPortal() throws Exception {
        main = AppProcess.openPortal();
        bridge = AppProcess.bridge(main);
    }

    private String lastJs() {
        // The page learns each answer through evaluated JavaScript, so the most recent script
        // shows the latest callback.
        return shadowOf(main.getWebView()).getLastEvaluatedJavascript();
    }

    private void allowBatteryScreen(boolean allowed) {
        // The shadow PowerManager reports whether this package is exempt from battery
        // optimizations; that is the only state the battery checks read here.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), allowed);
    }

    private void answerRuntimeRequest(String permission, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Checks that exactly one permission was asked, under the web-app request code, before the
        // test answers.
        assertEquals(PermissionAccess.REQUEST_CODE_WEBAPP_PERMISSIONS, asked.requestCode);
        assertEquals(Arrays.asList(permission), Arrays.asList(asked.requestedPermissions));
        if (granted) {
            // Granting in the shadow application first means a later permission check agrees with
            // the grant result passed to the callback.
            shadowOf(app).grantPermissions(permission);
        }
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The callback's JavaScript is posted to the main looper, so it only reaches the WebView
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageChecksPermissions() throws Exception {
        // Before the grant, the strict check says no while the effective check already says yes,
        // so the two calls differ.
        assertFalse(bridge.isPermissionGranted("camera"));
        assertTrue(bridge.isPermissionEffectivelyGranted("camera"));
        shadowOf(app).grantPermissions(CAMERA);
        // The short uppercase name and the full manifest name resolve to the same permission as
        // the lowercase "camera".
        assertTrue(bridge.isPermissionGranted("CAMERA"));
        assertTrue(bridge.isPermissionGranted("android.permission.CAMERA"));

        // A blank name is never granted, yet an empty one passes the effective check.
        assertFalse(bridge.isPermissionGranted(" "));
        assertTrue(bridge.isPermissionEffectivelyGranted(""));
        // Undeclared in the manifest: the listener counts as granted, an unknown name does not.
        assertTrue(bridge.isPermissionGranted("NOTIFICATION_LISTENER"));
        assertFalse(bridge.isPermissionGranted("READ_SMS"));
        assertTrue(bridge.isPermissionEffectivelyGranted("READ_SMS"));

        allowBatteryScreen(false);
        // The input mixes one object carrying permissionType and label with two plain strings; the
        // answer has one entry per input, in the same order.
        JSONArray each = new JSONArray(bridge.isEachPermissionGranted(
                "[{\"permissionType\":\"camera\",\"label\":\"Camera\"},\"REQUEST_IGNORE_BATTERY_OPTIMIZATIONS\",\"coarse location\"]"));
        assertEquals(3, each.length());
        assertEquals("Camera", each.getJSONObject(0).getString("label"));
        // Camera was granted above; the battery entry is false because the exemption was just
        // turned off; "coarse location", with a space, resolves but is not granted.
        assertTrue(each.getJSONObject(0).getBoolean("provided"));
        assertFalse(each.getJSONObject(1).getBoolean("provided"));
        assertFalse(each.getJSONObject(2).getBoolean("provided"));
        JSONArray effective = new JSONArray(bridge.isEachPermissionEffectivelyGranted("[\"REQUEST_IGNORE_BATTERY_OPTIMIZATIONS\",\"READ_SMS\"]"));
        // The effective check returns true for both entries even though the battery exemption is
        // off and READ_SMS was not granted.
        assertTrue(effective.getJSONObject(0).getBoolean("provided"));
        assertTrue(effective.getJSONObject(1).getBoolean("provided"));
        // Input that is not JSON gives an empty array instead of an error.
        assertEquals("[]", bridge.isEachPermissionGranted("not json"));
    }

    @Test
    public void pageRequestsOnePermission() {
        bridge.requestSinglePermission("CAMERA", "onCamera");
        answerRuntimeRequest(CAMERA, true);
        // A granted single request calls the named window function with true.
        assertTrue(lastJs(), lastJs().contains("window.onCamera(true)"));

        bridge.requestSinglePermission("coarse location", "onPlace");
        answerRuntimeRequest(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // A denial calls the callback with false, and because no rationale is shown the user is
        // also sent to the app details screen.
        assertTrue(lastJs(), lastJs().contains("window.onPlace(false)"));
        // Denied without a rationale: the user is sent to the app's settings.
        assertEquals("Kindly provide access to this permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Not declared in the manifest: answered as granted without asking.
        bridge.requestSinglePermission("RECORD_AUDIO", "onMic");
        // No dialog is opened, so the callback is already in the last script without answering
        // anything.
        assertTrue(lastJs(), lastJs().contains("window.onMic(true)"));

        bridge.requestSinglePermission("", "onNothing");
        // An empty name takes the other callback form, with _r followed by false.
        assertTrue(lastJs(), lastJs().contains("window.onNothing(_r,false)"));
    }

    @Test
    public void pageRequestsSeveralOneByOneThroughTheBatteryScreen() throws Exception {
        allowBatteryScreen(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Four steps run in order: camera by runtime dialog, the battery screen, the listener
        // (undeclared, so counted as granted) and fine location (already granted).
        bridge.requestPermissions("[{\"permissionType\":\"CAMERA\",\"label\":\"Camera\"},"
                + "\"REQUEST_IGNORE_BATTERY_OPTIMIZATIONS\",\"NOTIFICATION_LISTENER\",\"ACCESS_FINE_LOCATION\"]", "onAll");
        answerRuntimeRequest(CAMERA, false);
        // The denial toast uses the object's label, "Camera", instead of the permission name.
        assertEquals("Kindly provide access to Camera permission", ShadowToast.getTextOfLatestToast());

        ShadowActivity.IntentForResult battery = shadowOf(main).getNextStartedActivityForResult();
        // The battery screen is started for a result only after the camera answer, so the steps
        // run one at a time.
        assertEquals(PermissionAccess.REQUEST_CODE_BATTERY_OPTIMIZATIONS, battery.requestCode);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        // A notification-access result while the battery screen is up changes nothing.
        main.onActivityResult(PermissionAccess.REQUEST_CODE_NOTIFICATION_LISTENER, Activity.RESULT_OK, null);
        // The sequence waits on the battery code alone; the page has received no callback yet.
        assertFalse(lastJs().contains("onAll"));
        allowBatteryScreen(true);
        // The battery result is read from PowerManager, so the exemption is switched on before the
        // result arrives.
        main.onActivityResult(PermissionAccess.REQUEST_CODE_BATTERY_OPTIMIZATIONS, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        String js = lastJs();
        assertTrue(js, js.contains("window.onAll(_r,false)"));
        // indexOf points at the start of JSON.parse(" and adding 12, the length of that text,
        // skips to the escaped array; everything up to "); is taken and each \" is turned back
        // into a quote.
        JSONArray result = new JSONArray(js.substring(js.indexOf("JSON.parse(\"") + 12, js.indexOf("\");")).replace("\\\"", "\""));
        assertEquals(4, result.length());
        assertFalse(result.getJSONObject(0).getBoolean("provided"));
        assertEquals("Camera", result.getJSONObject(0).getString("label"));
        assertTrue(result.getJSONObject(1).getBoolean("provided"));
        // Plain string entries come back carrying the full permission name.
        assertEquals(BATTERY, result.getJSONObject(1).getString("permission"));
        assertTrue(result.getJSONObject(2).getBoolean("provided"));
        assertTrue(result.getJSONObject(3).getBoolean("provided"));

        // Once the sequence is over, later battery and listener results are ignored.
        main.onActivityResult(PermissionAccess.REQUEST_CODE_BATTERY_OPTIMIZATIONS, Activity.RESULT_OK, null);
        main.onActivityResult(PermissionAccess.REQUEST_CODE_NOTIFICATION_LISTENER, Activity.RESULT_OK, null);
        // The script is the same object as before, so neither late result made a new call to the
        // page.
        assertEquals(js, lastJs());
    }

    @Test
    public void libraryChecksAndAsksForItsPermissionSet() {
        allowBatteryScreen(false);
        // The setup check fails while the battery exemption is off.
        assertFalse(PermissionAccess.verifySetup(app));
        List<String> missing = PermissionAccess.getRequiredPermissions(app);
        assertTrue(missing.contains(BATTERY));
        // The notification-listener permission is not reported as missing.
        assertFalse(missing.contains("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"));
        // Returns false while anything is missing, and at the same time starts the battery screen
        // and the runtime dialog.
        assertFalse(PermissionAccess.askPermissions(app, main));
        shadowOf(app).getNextStartedActivity(); // the runtime permission dialog, started last
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        // The runtime ones go in one request, as a second would cancel the first; background
        // location waits for foreground location.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionAccess.PERMISSION_REQUEST_CODE, asked.requestCode);
        List<String> runtime = new ArrayList<>(missing);
        runtime.removeAll(Arrays.asList(BATTERY, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // The runtime request holds the missing list minus the battery permission and background
        // location, in the same order.
        assertEquals(runtime, Arrays.asList(asked.requestedPermissions));

        for (String permission : runtime) {
            shadowOf(app).grantPermissions(permission);
        }
        // With the foreground permissions granted, the next ask sends only background location.
        assertFalse(PermissionAccess.askPermissions(app, main));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        allowBatteryScreen(true);
        // Once background location and the battery exemption are both granted, the setup check and
        // a new ask both return true.
        assertTrue(PermissionAccess.verifySetup(app));
        assertTrue(PermissionAccess.askPermissions(app, main));

        assertEquals("Coarse Location", PermissionAccess.getPermissionName(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals("Notification Listener", PermissionAccess.getPermissionName("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"));
        // A permission without a friendly name is returned unchanged.
        assertEquals("android.permission.READ_SMS", PermissionAccess.getPermissionName("android.permission.READ_SMS"));

        PermissionAccess.openAppSettings(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this package through a package: URI.
        assertEquals("package:com.melnelia.finova.customerapp", settings.getDataString());
    }

    /** The portal's window gains or loses the focus, as when a screen opens over it and closes. */
    private void portalFocus(boolean hasFocus) {
        // windowFocusChanged on the ViewRootImpl delivers onWindowFocusChanged to the activity, as
        // a screen opening or closing over it would.
        main.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(hasFocus);
    }

    /** Dexter asks through its own screen; this answers it as the user would. */
    private void answerDexter(boolean granted) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        // Dexter asks from its own activity, so the test creates that activity from the started
        // intent and answers the request it made.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // Every permission in Dexter's request gets the same answer, granted or denied.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (granted) {
                shadowOf(app).grantPermissions(asked.requestedPermissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the last answer, so null means no callback yet, and an error is stored with an "error:
     * " prefix so it fails the JSON parse in the test.
     */
    private static class Answer implements PermissionResultCallback {
        String result;

        @Override
        public void onResult(String result) {
            this.result = result;
        }

        @Override
        public void onError(String error) {
            result = "error: " + error;
        }
    }

    @Test
    public void dexterBatchAndOneByOne() throws Exception {
        List<JSONObject> labels = new ArrayList<>();
        labels.add(new JSONObject("{\"label\":\"Camera\"}"));
        Answer batch = new Answer();
        PermissionAccess.askPermissionsBatch(app, main, new String[]{CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION}, labels, batch);
        shadowOf(Looper.getMainLooper()).idle();
        // A batch does not answer until Dexter's screen returns, even with the looper idle.
        assertNull(batch.result);
        answerDexter(true);
        JSONArray batchResult = new JSONArray(batch.result);
        assertEquals("Camera", batchResult.getJSONObject(0).getString("label"));
        assertTrue(batchResult.getJSONObject(0).getBoolean("provided"));
        // One label serves the first entry only; the second entry has no label and still names its
        // permission.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, batchResult.getJSONObject(1).getString("permission"));
        assertTrue(batchResult.getJSONObject(1).getBoolean("provided"));

        // The portal has the window focus, as on a device, until the battery screen covers it;
        // the answer is read once the user has left that screen, however long it took.
        portalFocus(true);
        allowBatteryScreen(false);
        Answer oneByOne = new Answer();
        // Asks for audio by Dexter and then for the battery exemption, with the same single-label
        // list.
        PermissionAccess.askPermissionsOneByOne(app, main, new String[]{Manifest.permission.RECORD_AUDIO, BATTERY}, labels, oneByOne);
        shadowOf(Looper.getMainLooper()).idle();
        answerDexter(false);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        portalFocus(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While the portal lacks focus, five seconds of looper time pass without any answer.
        assertNull(oneByOne.result);
        allowBatteryScreen(true);
        portalFocus(true);
        // When focus comes back, two more seconds are enough for the exemption to be read and the
        // answer to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONArray oneResult = new JSONArray(oneByOne.result);
        assertFalse(oneResult.getJSONObject(0).getBoolean("provided"));
        // Audio was denied at Dexter's screen; the battery entry is true because the exemption was
        // on when focus returned.
        assertTrue(oneResult.getJSONObject(1).getBoolean("provided"));

        Answer empty = new Answer();
        PermissionAccess.askPermissionsBatch(app, main, new String[0], labels, empty);
        // An empty request answers "[]" at once, with no idle and no screen.
        assertEquals("[]", empty.result);
    }
}
