package com.melnelia.finova.customerapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What Android does when the app's process starts and Robolectric, which keeps one process for
 * all tests, does not: no FileProvider paths cached from an earlier test's app directories, and
 * the manifest's ML Kit provider created. Then the portal, as the launcher leaves it.
 */
final class AppProcess {

    static void start() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class,
                    "com.melnelia.finova.customerapp.mlkitinitprovider");
        }
    }

    static MainActivity openPortal() throws Exception {
        start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The bridge the page calls as "Android". */
    static WebAppInterface bridge(MainActivity main) {
        return (WebAppInterface) shadowOf(main.getWebView()).getJavascriptInterface("Android");
    }
}
