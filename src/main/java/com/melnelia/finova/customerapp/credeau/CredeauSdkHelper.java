package com.melnelia.finova.customerapp.credeau;

import android.content.Context;
import android.util.Log;

import com.melnelia.finova.customerapp.BuildConfig;

import org.json.JSONObject;

/**
 * Helper class to manage Credeau SDK operations
 * Uses DeviceDataManagerWrapper for safe initialization
 */
public class CredeauSdkHelper {
    /**
     * Status values written here are "not_started", "success" and "failure"; the last two come
     * only from the sync callbacks.
     */
    private static final String TAG = "CredeauSdkHelper";
    
    private Context context;
    private DeviceDataManagerWrapper deviceDataManager;
    private boolean isInitialized = false;
    private String lastSyncStatus = "not_started";
    private String lastError = null;
    /**
     * Epoch milliseconds of the last sync callback; 0 means no callback has arrived yet.
     */
    private long lastSyncTime = 0;
    private boolean backgroundSyncRunning = false;

    public CredeauSdkHelper(Context context) {
        // Keeps the application context so the helper does not hold on to an Activity passed in by
        // the caller.
        this.context = context.getApplicationContext();
        this.deviceDataManager = new DeviceDataManagerWrapper();
    }

    /**
     * Initialize Credeau SDK
     * The SDK is disabled in this build, so this always returns false
     */
    public boolean initialize() {
        // Does not call the wrapper, so the wrapper never receives an SDK instance and every
        // forwarded call below returns early or reports failure.
        Log.d(TAG, "Credeau SDK is disabled in BuildConfig");
        return false;
    }

    /**
     * Set username for the current logged-in user
     */
    public void setUsername(String username) {
        deviceDataManager.setUsername(username);
    }

    /**
     * Set user details for matching
     */
    public void setDeviceMatchParams(String fullName, String phoneNumber, String email) {
        deviceDataManager.setDeviceMatchParams(fullName, phoneNumber, email);
    }

    /**
     * Disable specific syncs if needed
     */
    public void disableSyncs(String[] syncs) {
        deviceDataManager.disableSyncs(syncs);
    }

    /**
     * Start background sync process
     */
    public void startBackgroundSync(long intervalSeconds) {
        // Set before the call because the wrapper can report failure synchronously (it does while
        // the SDK is disabled), and onFailure must be able to clear it afterwards.
        backgroundSyncRunning = true;
        deviceDataManager.startBackgroundSyncProcess(intervalSeconds, 
            new DeviceDataManagerWrapper.DataDeviceDataCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Background sync started successfully");
                    lastSyncStatus = "success";
                    lastError = null;
                    lastSyncTime = System.currentTimeMillis();
                }

                @Override
                public void onFailure(String errorMessage) {
                    // A start failure clears the running flag; a later success leaves the flag
                    // unchanged.
                    Log.e(TAG, "Background sync failed: " + errorMessage);
                    lastSyncStatus = "failure";
                    lastError = errorMessage;
                    lastSyncTime = System.currentTimeMillis();
                    backgroundSyncRunning = false;
                }
            }
        );
    }

    /**
     * Sync all data immediately
     */
    public void syncAllData() {
        // Unlike the background start, an immediate sync never changes backgroundSyncRunning.
        deviceDataManager.syncAllData(new DeviceDataManagerWrapper.DataDeviceDataCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Data synced successfully");
                lastSyncStatus = "success";
                lastError = null;
                lastSyncTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, "Data sync failed: " + errorMessage);
                lastSyncStatus = "failure";
                lastError = errorMessage;
                lastSyncTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Check if SDK is available and enabled
     */
    public boolean isAvailable() {
        return deviceDataManager.isAvailable();
    }

    /**
     * Get current status as JSON string
     */
    public String getStatus() {
        try {
            JSONObject status = new JSONObject();
            status.put("isAvailable", deviceDataManager.isAvailable());
            status.put("isInitialized", isInitialized);
            // The same switch the wrapper reads, false in this build.
            status.put("isEnabled", BuildConfig.ENABLE_CREDEAU_SDK);
            status.put("lastSyncStatus", lastSyncStatus);
            // Null is mapped to "" so the key is always present; org.json removes a key whose
            // value is null.
            status.put("lastError", lastError != null ? lastError : "");
            status.put("lastSyncTime", lastSyncTime);
            status.put("backgroundSyncRunning", backgroundSyncRunning);
            status.put("hasCredentials", hasCredentials());
            return status.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting status", e);
            // Built by hand because the JSONObject path is the one that failed.
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }

    /**
     * Check if credentials are configured (none are in this build)
     */
    private boolean hasCredentials() {
        // All three values are empty in this build, so this always returns false.
        return !BuildConfig.CREDEAU_CLIENT_ID.isEmpty() &&
               !BuildConfig.CREDEAU_AUTH_TOKEN.isEmpty() &&
               !BuildConfig.CREDEAU_SERVER_URL.isEmpty();
    }

    public String getLastSyncStatus() {
        return lastSyncStatus;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean isBackgroundSyncRunning() {
        return backgroundSyncRunning;
    }
}
