package com.melnelia.finova.customerapp.common.systemevents;

import android.content.Context;

import com.melnelia.finova.customerapp.BuildConfig;
import com.melnelia.finova.customerapp.adjust.AdjustSdkHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hands the page's system events and device questions to the analytics SDK (Adjust).
 */
public class MainEventDispatcher {

    private final AdjustSdkHelper adjustSdkHelper;

    public MainEventDispatcher(Context context) {
        adjustSdkHelper = new AdjustSdkHelper(context);
    }

    /**
     * What Adjust knows of the device: its adid, the Google advertising id once read, and its
     * environment. Each is null while Adjust is off.
     */
    public void getDeviceInformation(Consumer<Map<String, Object>> callback) {
        adjustSdkHelper.getGoogleAdId(googleAdId -> {
            Map<String, Object> deviceInfo = new HashMap<>();
            deviceInfo.put("adid", adjustSdkHelper.getAdid());
            deviceInfo.put("googleAdId", googleAdId);
            deviceInfo.put("environment", adjustSdkHelper.getEnvironment());
            callback.accept(deviceInfo);
        });
    }

    /** Sends the event to Adjust; "login" is the only event with a token in this build. */
    public void dispatchEvent(String eventType, Map<String, Object> data) {
        String eventToken = "login".equals(eventType) ? BuildConfig.ADJUST_LOGIN_EVENT_TOKEN : null;
        adjustSdkHelper.trackEvent(eventToken, data);
    }
}
