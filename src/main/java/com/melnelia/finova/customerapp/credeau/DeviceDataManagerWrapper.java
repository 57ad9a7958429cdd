/*
 * Reflection-based gateway to an optional device-data library that never references the library's
 * types at compile time. The constructor reads the build switch and probes for the library class.
 * initialize then builds the library object through its four-argument constructor, and the setter
 * and sync methods look up and invoke its methods by name on that stored object. Every call is
 * gated on three pieces of state: the switch, the probe result, and the instance, which stays null
 * until initialize succeeds. The sync methods bridge results back through the local callback
 * interface by wrapping it in a dynamic proxy, and they report gating or reflection failures
 * through the same onFailure path.
 */
package com.melnelia.finova.customerapp.credeau;

import android.content.Context;
import android.util.Log;

import com.melnelia.finova.customerapp.BuildConfig;

/**
 * Wrapper class that safely checks if the Credeau SDK is enabled
 * and available before using it. This prevents crashes when the SDK
 * classes are not available.
 * 
 * The SDK is disabled in this build; when enabled, the wrapper
 * verifies that the SDK classes exist before attempting to use them.
 */
public class DeviceDataManagerWrapper {
    private static final String TAG = "DeviceDataManagerWrapper";
    
    /**
     * ENABLE_CREDEAU_SDK, false in this build; isSdkAvailable then keeps its default of false, and
     * every public method takes its early-exit path.
     */
    private boolean isEnabled;
    /**
     * Set only by the constructor's probe; true means Class.forName found SDK_CLASS_NAME on the
     * classpath.
     */
    private boolean isSdkAvailable;
    /**
     * Held as Object so this class needs no compile-time dependency on the library; stays null
     * until initialize succeeds, and every setter and sync method returns early while it is null.
     */
    private Object deviceDataManagerInstance;
    
    // Class names
    private static final String SDK_CLASS_NAME = "com.credeau.collectdevicedata.DeviceDataManager";
    /**
     * Resolved on each sync call rather than at construction, so a missing callback class surfaces
     * as a sync failure instead of failing the probe.
     */
    private static final String CALLBACK_CLASS_NAME = "com.credeau.collectdevicedata.DataDeviceDataCallback";
    
    /**
     * Local mirror of the library's callback; callers implement this, and createCallbackProxy
     * forwards the library's calls to it by method name.
     */
    public interface DataDeviceDataCallback {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    public DeviceDataManagerWrapper() {
        // SDK is disabled in this build
        this.isEnabled = BuildConfig.ENABLE_CREDEAU_SDK;
        
        // Returning here skips the probe, so isSdkAvailable stays false and isAvailable reports
        // false.
        if (!isEnabled) {
            Log.d(TAG, "Credeau SDK is disabled in BuildConfig");
            return;
        }

        // Check if SDK classes are available
        try {
            // Only checks that the class can be loaded; no instance is created until initialize.
            Class.forName(SDK_CLASS_NAME);
            isSdkAvailable = true;
            Log.d(TAG, "Credeau SDK classes found");
        } catch (ClassNotFoundException e) {
            isSdkAvailable = false;
            Log.w(TAG, "Credeau SDK classes not found. SDK dependency may not be included.");
        }
    }

    /**
     * Initialize the Credeau SDK with the provided credentials
     */
    public boolean initialize(Context context, String clientId, String authToken, String serverUrl) {
        if (!isEnabled) {
            Log.d(TAG, "SDK disabled, skipping initialization");
            return false;
        }
        
        if (!isSdkAvailable) {
            Log.w(TAG, "SDK not available, cannot initialize");
            return false;
        }

        // A null or empty value in any of the three credentials is rejected before any reflection
        // is attempted.
        if (clientId == null || clientId.isEmpty() || authToken == null || authToken.isEmpty() || 
            serverUrl == null || serverUrl.isEmpty()) {
            Log.w(TAG, "Missing credentials, cannot initialize SDK");
            return false;
        }

        try {
            Class<?> sdkClass = Class.forName(SDK_CLASS_NAME);
            Class<?>[] constructorParams = new Class<?>[]{
                Context.class,
                String.class,
                String.class,
                String.class
            };
            // getConstructor matches only a public constructor with exactly (Context, String,
            // String, String). A missing match, or an exception thrown inside the constructor,
            // lands in the catch below and leaves the stored instance unchanged.
            java.lang.reflect.Constructor<?> constructor = sdkClass.getConstructor(constructorParams);
            deviceDataManagerInstance = constructor.newInstance(context, clientId, authToken, serverUrl);
            Log.i(TAG, "DeviceDataManager initialized successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize DeviceDataManager", e);
            return false;
        }
    }

    /**
     * Set the username for the device data manager
     */
    public void setUsername(String username) {
        // Unlike the sync methods, the setters fail silently, with no callback and no log.
        if (!isEnabled || !isSdkAvailable || deviceDataManagerInstance == null) {
            return;
        }

        try {
            Class<?> sdkClass = deviceDataManagerInstance.getClass();
            // getMethod searches public methods, including inherited ones, on the runtime class of
            // the stored instance.
            java.lang.reflect.Method method = sdkClass.getMethod("setUsername", String.class);
            method.invoke(deviceDataManagerInstance, username);
            Log.d(TAG, "Username set successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to set username", e);
        }
    }

    /**
     * Set device match parameters
     */
    public void setDeviceMatchParams(String name, String phone, String email) {
        if (!isEnabled || !isSdkAvailable || deviceDataManagerInstance == null) {
            return;
        }

        try {
            Class<?> sdkClass = deviceDataManagerInstance.getClass();
            java.lang.reflect.Method method = sdkClass.getMethod("setDeviceMatchParams", String.class, String.class, String.class);
            method.invoke(deviceDataManagerInstance, name, phone, email);
            Log.d(TAG, "Device match params set successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to set device match params", e);
        }
    }

    /**
     * Disable specific syncs by category name
     */
    public void disableSyncs(String[] categoryNames) {
        if (!isEnabled || !isSdkAvailable || deviceDataManagerInstance == null) {
            return;
        }

        try {
            Class<?> sdkClass = deviceDataManagerInstance.getClass();
            java.lang.reflect.Method method = sdkClass.getMethod("disableSyncs", String[].class);
            // The cast makes invoke receive the array as the single String[] argument instead of
            // spreading it as the varargs array.
            method.invoke(deviceDataManagerInstance, (Object) categoryNames);
            Log.d(TAG, "Syncs disabled for categories");
        } catch (Exception e) {
            Log.e(TAG, "Failed to disable syncs", e);
        }
    }

    /**
     * Start background sync process
     */
    public void startBackgroundSyncProcess(Long intervalSeconds, DataDeviceDataCallback callback) {
        // A gating failure is reported synchronously, so the caller's onFailure runs on the
        // calling thread before this method returns.
        if (!isEnabled || !isSdkAvailable || deviceDataManagerInstance == null) {
            if (callback != null) {
                callback.onFailure("SDK not available or disabled");
            }
            return;
        }

        try {
            Class<?> sdkClass = deviceDataManagerInstance.getClass();
            // If the callback class is absent, ClassNotFoundException reaches the catch and the
            // caller's onFailure receives its message.
            Class<?> callbackClass = Class.forName(CALLBACK_CLASS_NAME);
            
            // Wrap the callback in a proxy implementing the SDK's callback interface
            Object callbackInstance = createCallbackProxy(callbackClass, callback);
            
            // The lookup uses this exact spelling and parameter order: the callback type first,
            // then a boxed Long interval.
            java.lang.reflect.Method method = sdkClass.getMethod("startBackGroundSyncProcess", callbackClass, Long.class);
            method.invoke(deviceDataManagerInstance, callbackInstance, intervalSeconds);
            Log.d(TAG, "Background sync process started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start background sync process", e);
            if (callback != null) {
                // getMessage can be null, so onFailure may receive null here.
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Sync all data immediately
     */
    public void syncAllData(DataDeviceDataCallback callback) {
        if (!isEnabled || !isSdkAvailable || deviceDataManagerInstance == null) {
            if (callback != null) {
                callback.onFailure("SDK not available or disabled");
            }
            return;
        }

        try {
            Class<?> sdkClass = deviceDataManagerInstance.getClass();
            Class<?> callbackClass = Class.forName(CALLBACK_CLASS_NAME);
            
            // Wrap the callback in a proxy implementing the SDK's callback interface
            Object callbackInstance = createCallbackProxy(callbackClass, callback);
            
            // syncAllData takes only the callback, so the same proxy approach applies without an
            // interval.
            java.lang.reflect.Method method = sdkClass.getMethod("syncAllData", callbackClass);
            method.invoke(deviceDataManagerInstance, callbackInstance);
            Log.d(TAG, "Sync all data called");
        } catch (Exception e) {
            Log.e(TAG, "Failed to sync all data", e);
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Create a dynamic proxy for the SDK callback interface
     */
    private Object createCallbackProxy(Class<?> callbackClass, DataDeviceDataCallback callback) {
        try {
            // The proxy is defined in the callback class's own loader so the library sees an
            // instance of its own interface type.
            return java.lang.reflect.Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                (proxy, method, args) -> {
                    // Dispatch is by method name alone; any other method name does nothing and
                    // returns null.
                    String methodName = method.getName();
                    if ("onSuccess".equals(methodName)) {
                        callback.onSuccess();
                    } else if ("onFailure".equals(methodName) && args.length > 0) {
                        // The first argument is passed on through toString, so a String message
                        // arrives unchanged.
                        callback.onFailure(args[0].toString());
                    }
                    return null;
                }
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to create callback proxy", e);
            throw new RuntimeException("Failed to create callback proxy", e);
        }
    }

    /**
     * Check if SDK is available and enabled
     */
    public boolean isAvailable() {
        // Does not check the stored instance, so this can report true before initialize has
        // succeeded.
        return isEnabled && isSdkAvailable;
    }
}
