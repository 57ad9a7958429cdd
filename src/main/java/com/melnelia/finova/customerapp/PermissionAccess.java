package com.melnelia.finova.customerapp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds only static helpers and state. The native one-by-one flow keeps its progress in
 * static fields, so the host activity must forward its result callbacks here.
 */
public class PermissionAccess {

    /**
     * These request codes must match what the host activity forwards. 2000 goes to
     * handlePermissionResult, 2001 to the battery handler and 2002 to the listener handler.
     */
    public static final int PERMISSION_REQUEST_CODE = 1002;
    public static final int REQUEST_CODE_WEBAPP_PERMISSIONS = 2000;
    public static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 2001;
    public static final int REQUEST_CODE_NOTIFICATION_LISTENER = 2002;
    private static final String BIND_NOTIFICATION_LISTENER_SERVICE = Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE;

    /**
     * Static field to track if we're waiting for battery optimization permission.
     */
    private static boolean sWaitingForBatteryPermission = false;

    /**
     * Static field to track if we're waiting for notification listener permission.
     */
    private static boolean sWaitingForNotificationListenerPermission = false;

    // Static fields for sequential permission processing
    private static String[] sPendingPermissions = null;
    private static List<JSONObject> sPendingOriginalObjects = null;
    private static int sPendingIndex = 0;
    private static JSONArray sPendingResults = null;
    private static PermissionResultCallback sPendingCallback = null;
    private static Context sPendingContext = null;
    private static Activity sPendingActivity = null;


    /**
     * Used by verifySetup, getRequiredPermissions and askPermissions. Array order is the order of
     * checks and requests.
     */
    static String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            BIND_NOTIFICATION_LISTENER_SERVICE
    };

    /**
     * This map is used here only by getPermissionName, to turn a permission string into a display
     * name.
     */
    static public Map<String, PermissionItem> permissionsMap = new HashMap<>();

    static {
        permissionsMap.put(Manifest.permission.ACCESS_COARSE_LOCATION,
                new PermissionItem(
                        "Coarse Location",
                        "App Setting > Permissions > Location > Give Always Location Access",
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        false
                )
        );
        permissionsMap.put(Manifest.permission.FOREGROUND_SERVICE,
                new PermissionItem(
                        "Foreground Service",
                        "App Setting > Permissions > Location > Give Always Location Access",
                        Manifest.permission.FOREGROUND_SERVICE,
                        false
                )
        );
        permissionsMap.put(Manifest.permission.POST_NOTIFICATIONS,
                new PermissionItem(
                        "Notification",
                        "App Setting > Notification > Allow Notifications",
                        Manifest.permission.POST_NOTIFICATIONS,
                        false
                )
        );
        permissionsMap.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                new PermissionItem(
                        "Background Location",
                        "App Setting > Permissions > Location > Give Always Location Access",
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        false
                )
        );
        permissionsMap.put(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                new PermissionItem(
                        "Battery Optimization",
                        "Setting > App > Battery Optimization > Allow Battery Optimization",
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        false
                )
        );
        permissionsMap.put(BIND_NOTIFICATION_LISTENER_SERVICE,
                new PermissionItem(
                        "Notification Listener",
                        "Settings > Apps > Special app access > Notification access > Enable for this app",
                        BIND_NOTIFICATION_LISTENER_SERVICE,
                        false
                )
        );
    }

    // ======================================================
    // 🔍 Core permission check utilities
    // ======================================================
    public static boolean isPermissionGranted(Context context, String permissionName) {
        // permissionName must be non-null, because switching on a null String throws
        // NullPointerException.
        switch (permissionName) {
            case Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                return checkPowerPermission(context);
            case BIND_NOTIFICATION_LISTENER_SERVICE:
                // When the app does not declare the listener permission, the check reports
                // granted, so verifySetup does not block on it.
                if (!isPermissionInManifest(context, permissionName)) return true;
                return checkNotificationListenerPermission(context);
            case Manifest.permission.POST_NOTIFICATIONS:
                // Below Android 13 POST_NOTIFICATIONS is reported granted whatever
                // checkSelfPermission would say.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return true; // Notifications don't require runtime permission before Android 13
                }
                return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                // Background location is its own permission only from Android 10 (API 29)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return true;
                }
                return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
            case Manifest.permission.FOREGROUND_SERVICE_LOCATION:
                // FOREGROUND_SERVICE_LOCATION is only required on Android 14+ (API 34)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    return true; // Permission not needed on older versions
                }
                return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
            default:
                return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks if a permission is declared in the AndroidManifest.xml.
     * 
     * @param context The application context.
     * @param permissionName The permission name to check.
     * @return true if the permission is declared in the manifest, false otherwise.
     */
    public static boolean isPermissionInManifest(Context context, String permissionName) {
        // Null input means "not declared". isPermissionEffectivelyGranted rejects null before
        // calling this.
        if (context == null || permissionName == null) {
            return false;
        }
        
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                context.getPackageName(), 
                PackageManager.GET_PERMISSIONS
            );
            
            // requestedPermissions lists the manifest's uses-permission entries and is null when
            // there are none.
            String[] declaredPermissions = packageInfo.requestedPermissions;
            if (declaredPermissions != null) {
                for (String declaredPermission : declaredPermissions) {
                    if (permissionName.equals(declaredPermission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        
        return false;
    }

    /**
     * Checks if a permission can be effectively granted from within the app.
     * This method determines if a permission can actually be requested/granted by the app,
     * even if technically it's not "runtime permission".
     * 
     * IMPORTANT: If a permission is NOT declared in AndroidManifest, it's NOT an error.
     * In that case, we return true (effectively granted) so we don't try to request it or report it as missing.
     *
     * @param context The application context for permission checks.
     * @param activity The activity context (may be needed for some permissions).
     * @param permissionName The permission name to check.
     * @return true if the permission is already granted OR if it's not declared in manifest, 
     *         or if it can be requested from within the app. false only if it's declared but requires system settings.
     */
    public static boolean isPermissionEffectivelyGranted(Context context, Activity activity, String permissionName) {
        // Null context or a null or empty name counts as granted, so callers skip the entry
        // instead of failing.
        if (context == null || permissionName == null || permissionName.isEmpty()) {
            return true; // Invalid permission name, skip it
        }
        
        // FIRST: Check if permission is declared in AndroidManifest
        if (!isPermissionInManifest(context, permissionName)) {
            // Permission is not in manifest, so it's not an error - skip it entirely
            return true; // Treat as if it's granted (we won't try to request it)
        }
        
        // Check if technically granted first
        if (isPermissionGranted(context, permissionName)) {
            return true;
        }
        
        // Check if it can be requested from within the app
        return canRequestPermissionFromApp(context, activity, permissionName);
    }

    /**
     * Overloaded method without activity parameter.
     */
    public static boolean isPermissionEffectivelyGranted(Context context, String permissionName) {
        return isPermissionEffectivelyGranted(context, null, permissionName);
    }

    /**
     * Helper to determine if a permission can be requested from within the app.
     * Returns true if the permission can be requested via normal runtime permission flow.
     */
    private static boolean canRequestPermissionFromApp(Context context, Activity activity, String permissionName) {
        switch (permissionName) {
            case Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                // Can be requested via a settings Intent
                return true;
            case BIND_NOTIFICATION_LISTENER_SERVICE:
                // Can be requested via a settings Intent
                return true;
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                // Requires system settings - cannot be requested from within app
                return false;
            case Manifest.permission.WRITE_SETTINGS:
                // Requires system settings - cannot be requested from within app
                return false;
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                // Special case - may require system settings on newer Android versions
                return false; // Conservative: assume it requires system settings
            // Every name not listed above is assumed to go through the normal runtime dialog.
            default:
                // For all other permissions, they can be requested via normal runtime permission flow
                return true;
        }
    }

    /**
     * This is fire and forget, with no result tracking. FLAG_ACTIVITY_NEW_TASK is needed because
     * context may not be an Activity.
     */
    private static void askPowerPermission(Context context) {
        //First, check if it has been already granted
        boolean isPowerPermissionGranted = checkPowerPermission(context);
        //If not granted, then give a choice to 'always_allow' else do the needful
        if (!isPowerPermissionGranted) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks for battery optimization permission and waits for result from activity.
     * This version starts the activity with result tracking.
     */
    private static void askPowerPermissionAndWaitForResult(Activity activity) {
        boolean isPowerPermissionGranted = checkPowerPermission(activity);
        if (!isPowerPermissionGranted) {
            // The flag is set only when the dialog is actually launched. The caller reaches this
            // method only after checkPowerPermission returned false.
            sWaitingForBatteryPermission = true;
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // The result arrives in the activity's onActivityResult with 2001, which must forward
            // to handleBatteryPermissionResult for the sequence to continue.
            activity.startActivityForResult(intent, REQUEST_CODE_BATTERY_OPTIMIZATIONS);
        }
    }

    /**
     * Handles battery optimization permission result from onActivityResult.
     * 
     * @param activity The activity that started the request.
     */
    public static void handleBatteryPermissionResult(Activity activity) {
        // Results for 2001 count only while a native sequence is waiting on the battery screen.
        // Any other onActivityResult call with this code is ignored.
        if (!sWaitingForBatteryPermission || sPendingPermissions == null) {
            return;
        }
        
        // The flag is cleared before any work, so a second delivery of the same result returns at
        // the guard above instead of recording the entry twice.
        sWaitingForBatteryPermission = false;
        
        try {
            // Check if this is the battery permission we were waiting for
            if (sPendingIndex < sPendingPermissions.length) {
                String perm = sPendingPermissions[sPendingIndex];
                // An entry is recorded and the index advanced only if the current entry is the
                // battery permission. Otherwise the sequence resumes at the same index, which
                // requests that entry again.
                if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(perm)) {
                    JSONObject originalObj = sPendingIndex < sPendingOriginalObjects.size() 
                            ? sPendingOriginalObjects.get(sPendingIndex) 
                            : new JSONObject();
                    
                    JSONObject item = new JSONObject(originalObj.toString());
                    // The activity's result code is not used. The grant is read back from
                    // PowerManager, so backing out of the dialog records false.
                    boolean granted = checkPowerPermission(sPendingContext);
                    item.put("provided", granted);
                    item.put("permission", perm);
                    
                    if (sPendingResults != null) {
                        sPendingResults.put(item);
                    }
                    
                    sPendingIndex++;
                }
            }
            
            // Continue with next permission
            requestNextPermissionNative();
        } catch (JSONException e) {
            if (sPendingCallback != null) {
                sPendingCallback.onError(e.getMessage());
            }
            clearPendingState();
        }
    }

    public static boolean checkPowerPermission(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Checks if the notification listener permission is granted.
     * 
     * @param context The application context.
     * @return true if the notification listener permission is granted, false otherwise.
     */
    public static boolean checkNotificationListenerPermission(Context context) {
        if (context == null) {
            return false;
        }
        
        String packageName = context.getPackageName();
        String enabledListeners = Settings.Secure.getString(
            context.getContentResolver(),
            "enabled_notification_listeners"
        );
        
        if (!TextUtils.isEmpty(enabledListeners)) {
            // The setting holds flattened component names joined by ':'. For example
            // "pkg.one/pkg.one.L:pkg.two/pkg.two.M" splits into two names whose packages are
            // pkg.one and pkg.two.
            String[] listeners = enabledListeners.split(":");
            for (String listener : listeners) {
                ComponentName componentName = ComponentName.unflattenFromString(listener);
                // Only the package is compared, so any enabled listener component belonging to
                // this app counts as granted. Entries that cannot be parsed are skipped.
                if (componentName != null && packageName.equals(componentName.getPackageName())) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Opens the notification listener settings page for the user to grant permission.
     * 
     * @param context The application context.
     */
    private static void askNotificationListenerPermission(Context context) {
        // If the listener settings screen cannot be started, the app's own settings page opens
        // instead.
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If the specific action doesn't work, try opening app settings
            openAppSettings(context);
        }
    }

    /**
     * Asks for notification listener permission and waits for result from activity.
     * This version starts the activity with result tracking.
     */
    private static void askNotificationListenerPermissionAndWaitForResult(Activity activity) {
        boolean isNotificationListenerGranted = checkNotificationListenerPermission(activity);
        if (!isNotificationListenerGranted) {
            // The flag is set before launching, because the result callback checks it to decide
            // whether to resume the sequence.
            sWaitingForNotificationListenerPermission = true;
            try {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // No FLAG_ACTIVITY_NEW_TASK here. startActivityForResult from the activity is what
                // delivers REQUEST_CODE_NOTIFICATION_LISTENER back to it.
                activity.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_LISTENER);
            } catch (Exception e) {
                // If the specific action doesn't work, try opening app settings, and record the
                // current state so the sequence goes on
                openAppSettings(activity);
                handleNotificationListenerPermissionResult(activity);
            }
        }
    }

    /**
     * Handles notification listener permission result from onActivityResult.
     * 
     * @param activity The activity that started the request.
     */
    public static void handleNotificationListenerPermissionResult(Activity activity) {
        // Results for 2002 count only while a native sequence is waiting on the
        // notification-access screen. Other deliveries are ignored.
        if (!sWaitingForNotificationListenerPermission || sPendingPermissions == null) {
            return;
        }
        
        sWaitingForNotificationListenerPermission = false;
        
        try {
            // Check if this is the notification listener permission we were waiting for
            if (sPendingIndex < sPendingPermissions.length) {
                String perm = sPendingPermissions[sPendingIndex];
                // As with the battery handler, the index advances only when the current entry is
                // the listener permission.
                if (BIND_NOTIFICATION_LISTENER_SERVICE.equals(perm)) {
                    JSONObject originalObj = sPendingIndex < sPendingOriginalObjects.size() 
                            ? sPendingOriginalObjects.get(sPendingIndex) 
                            : new JSONObject();
                    
                    JSONObject item = new JSONObject(originalObj.toString());
                    // The settings screen returns no grant result, so the secure setting is read
                    // again after the user comes back.
                    boolean granted = checkNotificationListenerPermission(sPendingContext);
                    item.put("provided", granted);
                    item.put("permission", perm);
                    
                    if (sPendingResults != null) {
                        sPendingResults.put(item);
                    }
                    
                    sPendingIndex++;
                }
            }
            
            // Continue with next permission
            requestNextPermissionNative();
        } catch (JSONException e) {
            if (sPendingCallback != null) {
                sPendingCallback.onError(e.getMessage());
            }
            clearPendingState();
        }
    }

    /**
     * Opens the app's settings page in Android system settings.
     * Useful for permissions that cannot be requested via the regular permission dialog.
     *
     * @param context The application context.
     */
    public static void openAppSettings(Context context) {
        // If the app details page cannot be opened, general settings open. Failure of that second
        // launch is not caught.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Fallback: try opening general settings
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean verifySetup(Context context) {

        // This returns false at the first missing permission in array order. It never requests
        // anything.
        for (int i = 0; i < permissions.length; i++) {
            boolean result = isPermissionGranted(context, permissions[i]);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    // ======================================================
    // 🚀 Permission requesting helpers
    // ======================================================
    public static void askPermission(Context context, Activity activity, String permissionName) {
        askPermission(context, activity, permissionName, PERMISSION_REQUEST_CODE);
    }

    public static void askPermission(Context context, Activity activity, String permissionName, int requestCode) {
        switch (permissionName) {
            case Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                askPowerPermission(context);
                break;
            case BIND_NOTIFICATION_LISTENER_SERVICE:
                askNotificationListenerPermission(context);
                break;
            default:
                // Runtime permissions need a non-null activity. The answer comes to its
                // onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
        }
    }

    /**
     * All missing permissions are asked at once without waiting for answers, the runtime ones in
     * one request: a second request while one is showing is cancelled. Background location waits
     * until foreground location is granted, as Android ignores a request holding both. The method
     * returns true only when nothing was missing.
     */
    public static boolean askPermissions(Context context, Activity activity) {
        List<String> reqPermissions = getRequiredPermissions(context);
        if (reqPermissions.isEmpty()) return true;

        List<String> runtimePermissions = new ArrayList<>();
        for (String perms : reqPermissions) {
            if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(perms) || BIND_NOTIFICATION_LISTENER_SERVICE.equals(perms)) {
                askPermission(context, activity, perms);
            } else if (!Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(perms)
                    || !reqPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                runtimePermissions.add(perms);
            }
        }
        if (!runtimePermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, runtimePermissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    public static List<String> getRequiredPermissions(Context context) {
        List<String> reqPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                reqPermissions.add(permission);
            }
        }
        return reqPermissions;
    }

    /**
     * Unknown names, or names mapped to null, come back unchanged.
     */
    public static String getPermissionName(String permissionName) {
        if(permissionsMap.containsKey(permissionName)) {
            PermissionItem permissionItem = permissionsMap.get(permissionName);
            if(permissionItem != null) {
                return permissionItem.getName();
            }
            return permissionName;
        }
        return permissionName;
    }

    // ======================================================
    // 🌐 WebView Bridge (Batch Permission Access)
    // ======================================================

    /**
     * Requests a batch of permissions (via Dexter).
     */
    public static void askPermissionsBatch(Context context, Activity activity, String[] permissions,
                                           List<JSONObject> objList, PermissionResultCallback callback) {
        // Null or empty input answers "[]" synchronously, on the caller's thread.
        if (context == null || activity == null || permissions == null || permissions.length == 0) {
            if (callback != null) callback.onResult("[]");
            return;
        }

        // Dexter is started on the UI thread because it shows permission dialogs.
        activity.runOnUiThread(() -> {
            Dexter.withContext(activity)
                    .withPermissions(permissions)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            try {
                                // Settings open when any permission is permanently denied. Results
                                // are still reported right away, so they reflect the state before
                                // the user visits settings.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    openAppSettings(activity);
                                }
                                JSONArray result = buildResultFromReport(context, permissions, objList, report);
                                if (callback != null) callback.onResult(result.toString());
                            } catch (JSONException e) {
                                if (callback != null) callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The request continues without showing any rationale UI.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        });
    }

    // ======================================================
    // 🧩 One-by-One Permission Access
    // ======================================================

    /**
     * Requests permissions one by one — handles async Dexter callbacks via recursion.
     */
    public static void askPermissionsOneByOne(Context context, Activity activity, String[] permissions,
                                              List<JSONObject> objList, PermissionResultCallback callback) {
        if (context == null || activity == null || permissions == null || permissions.length == 0) {
            if (callback != null) callback.onResult("[]");
            return;
        }

        // Results accumulate in one array passed down the chain of callbacks, starting at index 0.
        askNextPermissionOneByOne(context, activity, permissions, objList, 0, new JSONArray(), callback);
    }

    /**
     * Recursive helper: requests next permission only after current callback completes.
     */
    private static void askNextPermissionOneByOne(Context context, Activity activity, String[] permissions,
                                                  List<JSONObject> objList, int index, JSONArray resultsSoFar,
                                                  PermissionResultCallback callback) {
        if (index >= permissions.length) {
            if (callback != null) callback.onResult(resultsSoFar.toString());
            return;
        }

        String perm = permissions[index];
        // objList must be non-null here. Only the native variant substitutes an empty list. When
        // objList is shorter, for example 3 permissions and 1 object, entries 1 and 2 start from
        // {}.
        JSONObject originalObj = (index < objList.size()) ? objList.get(index) : new JSONObject();

        if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(perm)) {
            askPowerPermission(context);
            // The grant is read once the user has left the battery dialog.
            whenBackInFocus(activity, () -> {
                try {
                    JSONObject item = new JSONObject(originalObj.toString());
                    boolean granted = checkPowerPermission(context);
                    item.put("provided", granted);
                    item.put("permission", perm);
                    resultsSoFar.put(item);

                    // Continue to next permission
                    askNextPermissionOneByOne(context, activity, permissions, objList, index + 1, resultsSoFar, callback);
                } catch (JSONException e) {
                    // On a JSON error the chain stops. The callback gets onError and never
                    // onResult.
                    if (callback != null) callback.onError(e.getMessage());
                }
            });
            return;
        }

        if (BIND_NOTIFICATION_LISTENER_SERVICE.equals(perm)) {
            askNotificationListenerPermission(context);
            whenBackInFocus(activity, () -> {
                try {
                    JSONObject item = new JSONObject(originalObj.toString());
                    boolean granted = checkNotificationListenerPermission(context);
                    item.put("provided", granted);
                    item.put("permission", perm);
                    resultsSoFar.put(item);

                    // Continue to next permission
                    askNextPermissionOneByOne(context, activity, permissions, objList, index + 1, resultsSoFar, callback);
                } catch (JSONException e) {
                    if (callback != null) callback.onError(e.getMessage());
                }
            });
            return;
        }

        // Request only one permission via Dexter (single)
        activity.runOnUiThread(() -> {
            Dexter.withContext(activity)
                    .withPermission(perm)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            try {
                                JSONObject item = new JSONObject(originalObj.toString());
                                item.put("provided", true);
                                item.put("permission", perm);
                                resultsSoFar.put(item);

                                // Continue to next permission after callback
                                askNextPermissionOneByOne(activity.getApplicationContext(), activity, permissions, objList,
                                        index + 1, resultsSoFar, callback);
                            } catch (JSONException e) {
                                if (callback != null) callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            try {
                                if(response.isPermanentlyDenied()) {
                                    // Settings open on permanent denial, but the entry is still
                                    // recorded as false and the chain continues.
                                    openAppSettings(activity);
                                }
                                JSONObject item = new JSONObject(originalObj.toString());
                                item.put("provided", false);
                                item.put("permission", perm);
                                resultsSoFar.put(item);

                                // Continue to next permission after callback
                                askNextPermissionOneByOne(activity.getApplicationContext(), activity, permissions, objList,
                                        index + 1, resultsSoFar, callback);
                            } catch (JSONException e) {
                                if (callback != null) callback.onError(e.getMessage());
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                            // The request continues without showing any rationale UI.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        });
    }

    /**
     * Runs action 2000 ms on, or later while a screen opened over the activity still holds the
     * window focus, so the user's answer on that screen is read, not the state before it.
     */
    private static void whenBackInFocus(Activity activity, Runnable action) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.hasWindowFocus() || activity.isDestroyed()) {
                action.run();
            } else {
                whenBackInFocus(activity, action);
            }
        }, 2000);
    }

    // ======================================================
    // 🧮 Helpers for Dexter-based batch requests
    // ======================================================
    private static JSONArray buildResultFromReport(Context context, String[] permissions,
                                                   List<JSONObject> objList,
                                                   MultiplePermissionsReport report) throws JSONException {
        // Results keep the input order and come from isPermissionGranted, not from the report.
        // Battery and listener entries therefore reflect their real state.
        JSONArray result = new JSONArray();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            JSONObject originalObj = i < objList.size() ? objList.get(i) : new JSONObject();
            // The caller's object is copied through its string form, so adding "provided" and
            // "permission" never changes the caller's list. Example: {"label":"Camera"} becomes
            // {"label":"Camera","provided":true,"permission":"android.permission.CAMERA"}.
            JSONObject item = new JSONObject(originalObj.toString());
            boolean granted = isPermissionGranted(context, perm);
            item.put("provided", granted);
            item.put("permission", perm);
            result.put(item);
        }
        return result;
    }

    // ======================================================
    // 🔄 One-by-One Permission Access (Native/No Dexter)
    // ======================================================

    /**
     * Requests permissions one by one using native Android permission requests (no Dexter).
     */
    public static void askPermissionsOneByOneNative(Context context, Activity activity, String[] permissions,
                                                     List<JSONObject> objList, PermissionResultCallback callback) {
        if (context == null || activity == null || permissions == null || permissions.length == 0) {
            if (callback != null) callback.onResult("[]");
            return;
        }

        // Store permissions and state
        sPendingPermissions = permissions;
        // A null objList is replaced with an empty list, so every entry then starts from an empty
        // JSON object.
        sPendingOriginalObjects = objList != null ? objList : new ArrayList<>();
        sPendingIndex = 0;
        sPendingResults = new JSONArray();
        sPendingCallback = callback;
        sPendingContext = context;
        sPendingActivity = activity;

        // Start requesting first permission
        requestNextPermissionNative();
    }

    /**
     * Recursive native permission request - assumes sPendingPermissions and sPendingIndex are already set.
     */
    private static void requestNextPermissionNative() {
        // Completion path: the callback receives the collected array before the state is cleared,
        // so the callback may start a new sequence only after this returns.
        if (sPendingPermissions == null || sPendingIndex >= sPendingPermissions.length) {
            // All permissions processed, return results
            if (sPendingCallback != null) {
                sPendingCallback.onResult(sPendingResults != null ? sPendingResults.toString() : "[]");
            }
            clearPendingState();
            return;
        }

        String perm = sPendingPermissions[sPendingIndex];
        JSONObject originalObj = sPendingIndex < sPendingOriginalObjects.size() 
                ? sPendingOriginalObjects.get(sPendingIndex) 
                : new JSONObject();

        // Check if permission is in manifest FIRST - if not, skip it (not an error)
        if (!isPermissionInManifest(sPendingContext, perm)) {
            // Permission not in manifest - treat as granted (skip it, not an error)
            try {
                JSONObject item = new JSONObject(originalObj.toString());
                item.put("provided", true); // Treat as granted since we're not requesting it
                item.put("permission", perm);
                if (sPendingResults != null) {
                    sPendingResults.put(item);
                }
                
                // Continue to next permission immediately
                sPendingIndex++;
                // Each permission resolved immediately adds one stack frame, so recursion depth
                // grows with the run of already-granted entries.
                requestNextPermissionNative();
            } catch (JSONException e) {
                if (sPendingCallback != null) {
                    sPendingCallback.onError(e.getMessage());
                }
                clearPendingState();
            }
            return;
        }

        // Handle REQUEST_IGNORE_BATTERY_OPTIMIZATIONS - request and wait for user result
        if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(perm)) {
            // Check if already granted
            if (checkPowerPermission(sPendingContext)) {
                // Already granted, store result and continue immediately
                try {
                    JSONObject item = new JSONObject(originalObj.toString());
                    item.put("provided", true);
                    item.put("permission", perm);
                    if (sPendingResults != null) {
                        sPendingResults.put(item);
                    }
                    
                    // Continue to next permission immediately
                    sPendingIndex++;
                    requestNextPermissionNative();
                } catch (JSONException e) {
                    if (sPendingCallback != null) {
                        sPendingCallback.onError(e.getMessage());
                    }
                    clearPendingState();
                }
            } else {
                // Not granted, request and wait for result
                askPowerPermissionAndWaitForResult(sPendingActivity);
                // Wait for handleBatteryPermissionResult() to be called
            }
            return;
        }

        // Handle BIND_NOTIFICATION_LISTENER_SERVICE - request and wait for user result
        if (BIND_NOTIFICATION_LISTENER_SERVICE.equals(perm)) {
            // Check if already granted
            if (checkNotificationListenerPermission(sPendingContext)) {
                // Already granted, store result and continue immediately
                try {
                    JSONObject item = new JSONObject(originalObj.toString());
                    item.put("provided", true);
                    item.put("permission", perm);
                    if (sPendingResults != null) {
                        sPendingResults.put(item);
                    }
                    
                    // Continue to next permission immediately
                    sPendingIndex++;
                    requestNextPermissionNative();
                } catch (JSONException e) {
                    if (sPendingCallback != null) {
                        sPendingCallback.onError(e.getMessage());
                    }
                    clearPendingState();
                }
            } else {
                // Not granted, request and wait for result
                askNotificationListenerPermissionAndWaitForResult(sPendingActivity);
                // Wait for handleNotificationListenerPermissionResult() to be called
            }
            return;
        }

        // Check if permission is already granted (for runtime permissions)
        boolean alreadyGranted = isPermissionGranted(sPendingContext, perm);

        if (!alreadyGranted) {
            // Request the permission using native Android API
            ActivityCompat.shouldShowRequestPermissionRationale(
                sPendingActivity, 
                perm
            );
            // Request permission via ActivityCompat
            askPermission(sPendingContext, sPendingActivity, perm, REQUEST_CODE_WEBAPP_PERMISSIONS);
            // Wait for handlePermissionResult() to be called
        } else {
            // Permission already granted, store result and continue immediately
            try {
                JSONObject item = new JSONObject(originalObj.toString());
                item.put("provided", true);
                item.put("permission", perm);
                if (sPendingResults != null) {
                    sPendingResults.put(item);
                }
                
                // Continue to next permission immediately
                sPendingIndex++;
                requestNextPermissionNative();
            } catch (JSONException e) {
                if (sPendingCallback != null) {
                    sPendingCallback.onError(e.getMessage());
                }
                clearPendingState();
            }
        }
    }

    /**
     * Handles permission result from onRequestPermissionsResult().
     * 
     * @param activity The activity that requested permissions.
     * @param requestCode The request code passed to requestPermissions().
     * @param permissions The requested permissions.
     * @param grantResults The result of the permission request.
     */
    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only handle our web app permission requests
        if (requestCode != REQUEST_CODE_WEBAPP_PERMISSIONS || sPendingPermissions == null) {
            // Only code 2000 with a live sequence is handled here. Other request codes belong to
            // other callers.
            return;
        }

        try {
            // Get the permission we just processed
            if (sPendingIndex < sPendingPermissions.length) {
                String perm = sPendingPermissions[sPendingIndex];
                JSONObject originalObj = sPendingIndex < sPendingOriginalObjects.size() 
                    ? sPendingOriginalObjects.get(sPendingIndex) 
                    : new JSONObject();

                // Check if permission was granted
                boolean granted = (grantResults != null && grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                // Store result
                JSONObject item = new JSONObject(originalObj.toString());
                item.put("provided", granted);
                item.put("permission", perm);
                if (sPendingResults != null) {
                    sPendingResults.put(item);
                }

                // If permission was denied and we shouldn't show rationale,
                // it means permanently denied - open app settings
                if (!granted) {
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, 
                        perm
                    );

                    // After a denial, a false rationale flag is taken to mean the system will no
                    // longer show the dialog, so the user is sent to app settings.
                    if (!shouldShowRationale) {
                        // Permission permanently denied - show toast and open settings
                        String permName = item.has("permissionLabel")
                            ? item.getString("permissionLabel")
                            : (item.has("label") ? item.getString("label") : "this");

                        Toast.makeText(activity,
                                "Kindly provide access to " + permName + " permission",
                                Toast.LENGTH_LONG).show();
                        openAppSettings(sPendingContext);
                    }
                }
            }

            // Move to next permission
            sPendingIndex++;
            requestNextPermissionNative();
        } catch (JSONException e) {
            if (sPendingCallback != null) {
                sPendingCallback.onError(e.getMessage());
            }
            clearPendingState();
        }
    }

    /**
     * Clears all pending permission request state.
     */
    private static void clearPendingState() {
        // sPendingIndex and sPendingResults are left as they are here.
        // askPermissionsOneByOneNative resets both when the next sequence starts.
        sPendingPermissions = null;
        sPendingOriginalObjects = null;
        sPendingCallback = null;
        sPendingContext = null;
        sPendingActivity = null;
    }
}
