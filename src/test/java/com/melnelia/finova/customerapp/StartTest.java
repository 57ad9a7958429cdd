/*
 * Follows a cold start from the manifest's launcher entry: SplashActivity shows its background,
 * hands over to MainActivity after main-looper time passes and finishes, and MainActivity loads
 * the portal at BuildConfig.BASE_URL with the "Android" JavaScript interface attached.
 */
package com.melnelia.finova.customerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenPortal() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(splash.findViewById(R.id.splash_container).getBackground());
        // The handover is run by the main looper, so a second of its time is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the very intent the splash started, so whatever extras it
        // carried reach it as in a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String url = shadowOf(main.getWebView()).getLastLoadedUrl();
        System.out.println("Portal loaded: " + url);
        assertEquals(BuildConfig.BASE_URL, url);
        assertNotNull(shadowOf(main.getWebView()).getJavascriptInterface("Android"));
    }
}
