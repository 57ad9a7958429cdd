package com.melnelia.finova.customerapp;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reduces ML Kit / frame-callback work on low-RAM and memory-pressured devices
 * so the live selfie flow stays responsive without changing behavior on stronger hardware.
 */
public final class FaceLivenessPerformance {

    private FaceLivenessPerformance() {}

    /**
     * A null context or a missing service counts as not low-RAM, so callers fall back to the
     * normal-hardware values.
     */
    public static boolean isLowRamDevice(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static boolean isUnderMemoryPressure(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // lowMemory is the system's current flag, so this can change between calls.
        return mi.lowMemory;
    }

    /** Minimum ms between ML Kit runs on preview frames. */
    public static int getMlKitFrameThrottleMs(Context context) {
        // The low-RAM check comes first, so a low-RAM device under pressure still gets 420 rather
        // than 520.
        if (isLowRamDevice(context)) {
            return 420;
        }
        if (isUnderMemoryPressure(context)) {
            return 520;
        }
        return 320;
    }

    /**
     * Only run expensive ML Kit work on every Nth preview frame.
     */
    public static int getPreviewFrameSkipModulo(Context context) {
        // With a modulo of 6, frames 0, 6, 12 and so on are analysed. At 30 fps that is about 5
        // runs per second, before the ms throttle applies.
        if (isLowRamDevice(context)) {
            return 10;
        }
        if (isUnderMemoryPressure(context)) {
            return 12;
        }
        return 6;
    }

    /** Consecutive “liveness pass” callbacks before auto-capture. */
    public static int getLivenessStreakRequired(Context context) {
        // Low-RAM devices need 3 passes in a row, others need 4.
        return isLowRamDevice(context) ? 3 : 4;
    }

    /** Prefer smaller live preview buffers when hardware is weak or RAM is tight. */
    public static boolean useSmallerPreview(Context context) {
        return isLowRamDevice(context) || isUnderMemoryPressure(context);
    }

    /**
     * Use lighter in-memory decoding for still captures on low-RAM devices.
     */
    public static boolean useLighterStillCapture(Context context) {
        return isLowRamDevice(context);
    }
}
