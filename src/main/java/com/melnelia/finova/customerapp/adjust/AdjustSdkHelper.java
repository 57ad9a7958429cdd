package com.melnelia.finova.customerapp.adjust;

import android.content.Context;
import android.util.Log;

import com.melnelia.finova.customerapp.BuildConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Helper class to integrate Adjust SDK with the app.
 *
 * This class uses reflection to avoid compile errors when the SDK is not included.
 */
public class AdjustSdkHelper {

    private static final String TAG = "AdjustSdkHelper";
    /**
     * These names must match the SDK's package exactly. A mismatch shows up as
     * ClassNotFoundException, not as a compile error.
     */
    private static final String ADJUST_CLASS_NAME = "com.adjust.sdk.Adjust";
    private static final String CONFIG_CLASS_NAME = "com.adjust.sdk.AdjustConfig";
    private static final String EVENT_CLASS_NAME = "com.adjust.sdk.AdjustEvent";
    private static final String LOG_LEVEL_CLASS_NAME = "com.adjust.sdk.LogLevel";
    private static final String ON_DEVICE_IDS_READ_CLASS_NAME = "com.adjust.sdk.OnDeviceIdsRead";

    private final Context context;
    private final boolean isEnabled;
    private boolean isSdkAvailable = false;

    /**
     * Constructor - initializes the helper
     * @param context Application context
     */
    public AdjustSdkHelper(Context context) {
        // Keeps the application context rather than the caller's, because the helper holds it for
        // its whole lifetime.
        this.context = context.getApplicationContext();
        // ENABLE_ADJUST_SDK is false in this build, so the constructor returns before probing
        // classes and every public method takes its disabled path.
        this.isEnabled = BuildConfig.ENABLE_ADJUST_SDK;

        if (!isEnabled) {
            Log.d(TAG, "Adjust SDK is disabled in BuildConfig");
            return;
        }

        // Check if Adjust SDK classes are available
        try {
            // Only Adjust and AdjustConfig are probed here. A missing AdjustEvent or
            // OnDeviceIdsRead is caught later, inside the method that uses it.
            Class.forName(ADJUST_CLASS_NAME);
            Class.forName(CONFIG_CLASS_NAME);
            isSdkAvailable = true;
        } catch (ClassNotFoundException e) {
            isSdkAvailable = false;
            Log.w(TAG, "Adjust SDK classes not found. SDK dependency may not be included.");
        }
    }

    /**
     * Initialize the Adjust SDK.
     *
     * @return true if initialization succeeded, false otherwise
     */
    public boolean initialize() {
        if (!isEnabled) {
            Log.d(TAG, "Adjust SDK disabled, skipping initialization");
            return false;
        }
        if (!isSdkAvailable) {
            Log.w(TAG, "Adjust SDK not available, cannot initialize");
            return false;
        }

        String appToken = BuildConfig.ADJUST_APP_TOKEN;
        String environment = BuildConfig.ADJUST_ENVIRONMENT;

        if (appToken.isEmpty() || appToken.startsWith("<TODO")) {
            Log.w(TAG, "Adjust app token not configured, skipping initialization");
            return false;
        }

        try {
            // Get Adjust classes via reflection
            Class<?> configClass = Class.forName(CONFIG_CLASS_NAME);
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);

            // Determine environment
            String envConstant;
            // Any value other than "production", compared case-insensitively, falls back to
            // sandbox.
            if ("production".equalsIgnoreCase(environment)) {
                envConstant = "ENVIRONMENT_PRODUCTION";
            } else {
                envConstant = "ENVIRONMENT_SANDBOX";
            }
            // Reads the static constant with a null receiver. The SDK's constant value is passed
            // on, not the local environment string.
            String envValue = (String) configClass.getField(envConstant).get(null);

            // Create AdjustConfig: new AdjustConfig(context, appToken, environment)
            Constructor<?> configConstructor = configClass.getConstructor(
                    Context.class, String.class, String.class);
            Object config = configConstructor.newInstance(context, appToken, envValue);

            // Initialize Adjust SDK: Adjust.initSdk(config)
            Method initSdkMethod = adjustClass.getMethod("initSdk", configClass);
            // initSdk is static, hence the null receiver.
            initSdkMethod.invoke(null, config);

            Log.i(TAG, "Adjust SDK initialized successfully (" + environment + ")");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Adjust SDK", e);
            return false;
        }
    }

    /**
     * Forwards Activity.onResume() to the Adjust SDK.
     * Safe to call even if SDK is not available.
     */
    public void onResume() {
        // Same guard as the other forwarders: when disabled or unavailable, this is a silent
        // no-op.
        if (!isEnabled || !isSdkAvailable) {
            return;
        }

        try {
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);
            Method onResumeMethod = adjustClass.getMethod("onResume");
            onResumeMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call Adjust.onResume()", e);
        }
    }

    /**
     * Forwards Activity.onPause() to the Adjust SDK.
     * Safe to call even if SDK is not available.
     */
    public void onPause() {
        if (!isEnabled || !isSdkAvailable) {
            return;
        }

        try {
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);
            Method onPauseMethod = adjustClass.getMethod("onPause");
            onPauseMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call Adjust.onPause()", e);
        }
    }

    /**
     * Check if Adjust SDK is enabled and available.
     */
    public boolean isAvailable() {
        return isEnabled && isSdkAvailable;
    }

    /**
     * Get the configured Adjust environment.
     *
     * @return "sandbox" or "production", or null when disabled
     */
    public String getEnvironment() {
        if (!isEnabled) {
            return null;
        }

        String environment = BuildConfig.ADJUST_ENVIRONMENT;
        // Normalizes the result to exactly "production" or "sandbox". For example, "PRODUCTION"
        // becomes "production" and "staging" becomes "sandbox".
        return "production".equalsIgnoreCase(environment) ? "production" : "sandbox";
    }

    /**
     * Get the current Adjust adid.
     *
     * @return Adjust adid when available, otherwise null
     */
    public String getAdid() {
        if (!isEnabled || !isSdkAvailable) {
            return null;
        }

        try {
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);
            Method getAdidMethod = adjustClass.getMethod("getAdid");
            // The cast assumes getAdid returns a String. Any failure is logged and turned into
            // null.
            return (String) getAdidMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call Adjust.getAdid()", e);
            return null;
        }
    }

    /**
     * Read the Google AAID through the Adjust SDK and pass it to the callback.
     *
     * The callback will receive null if the SDK is disabled/unavailable or the
     * AAID cannot be read.
     */
    public void getGoogleAdId(Consumer<String> callback) {
        if (!isEnabled || !isSdkAvailable) {
            // On this path the callback runs synchronously, before getGoogleAdId returns.
            callback.accept(null);
            return;
        }

        try {
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);
            Class<?> onDeviceIdsReadClass = Class.forName(ON_DEVICE_IDS_READ_CLASS_NAME);
            Object listener = Proxy.newProxyInstance(
                    onDeviceIdsReadClass.getClassLoader(),
                    new Class<?>[]{onDeviceIdsReadClass},
                    (proxy, method, args) -> {
                        // The proxy receives every call made on the listener. Only
                        // onGoogleAdIdRead with at least one argument reaches the callback; all
                        // other calls return null.
                        if ("onGoogleAdIdRead".equals(method.getName())
                                && args != null
                                && args.length > 0) {
                            callback.accept((String) args[0]);
                        }
                        return null;
                    }
            );

            Method getGoogleAdIdMethod = adjustClass.getMethod(
                    "getGoogleAdId",
                    Context.class,
                    onDeviceIdsReadClass
            );
            // The callback is invoked later, when the SDK calls onGoogleAdIdRead on the listener.
            getGoogleAdIdMethod.invoke(null, context, listener);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call Adjust.getGoogleAdId()", e);
            // On failure the callback still receives null, so callers are not left waiting for an
            // answer.
            callback.accept(null);
        }
    }

    /**
     * Track an Adjust event with optional callback parameters.
     *
     * Safe to call even if SDK is not available (will only log).
     *
     * @param eventToken The Adjust event token
     * @param params Dynamic key-value parameters to add to the event
     */
    public void trackEvent(String eventToken, Map<String, Object> params) {
        if (!isEnabled || !isSdkAvailable) {
            return;
        }

        if (eventToken == null || eventToken.isEmpty() || eventToken.startsWith("<TODO")) {
            Log.w(TAG, "Adjust event token not configured, skipping trackEvent");
            return;
        }

        try {
            Class<?> eventClass = Class.forName(EVENT_CLASS_NAME);
            Class<?> adjustClass = Class.forName(ADJUST_CLASS_NAME);

            // Create AdjustEvent: new AdjustEvent(eventToken)
            Constructor<?> eventConstructor = eventClass.getConstructor(String.class);
            Object adjustEvent = eventConstructor.newInstance(eventToken);

            // Add all dynamic parameters as callback parameters
            if (params != null && !params.isEmpty()) {
                // Looked up once, before the loop, rather than once per entry.
                Method addCallbackParamMethod = eventClass.getMethod(
                        "addCallbackParameter", String.class, String.class);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    Object val = entry.getValue();
                    // A null value is sent as "". Other values go through String.valueOf, so
                    // Integer 42 becomes "42". If one call throws, the remaining parameters and
                    // the trackEvent call are skipped.
                    addCallbackParamMethod.invoke(adjustEvent,
                            entry.getKey(),
                            val == null ? "" : String.valueOf(val));
                }
            }

            // Track event: Adjust.trackEvent(adjustEvent)
            Method trackEventMethod = adjustClass.getMethod("trackEvent", eventClass);
            trackEventMethod.invoke(null, adjustEvent);

        } catch (Exception e) {
            // The token is logged to help match the failure to its event.
            Log.e(TAG, "Failed to track Adjust event: " + eventToken, e);
        }
    }
}
