package com.melnelia.finova.customerapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.melnelia.finova.customerapp.adjust.AdjustSdkHelper;

public class SplashActivity extends Activity {

    private RelativeLayout splashContainer;
    private WebView webView;

    private String splashScreenLayout;

    private AdjustSdkHelper adjustSdkHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView. The window flags are applied before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Prevent screenshots / screen recording unless CAN_TAKE_SCREENSHOT is set.
        if (!BuildConfig.CAN_TAKE_SCREENSHOT) {
            // FLAG_SECURE blocks screenshots and display on non-secure screens.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        super.onCreate(savedInstanceState);

        // Initialize Adjust SDK Helper
        adjustSdkHelper = new AdjustSdkHelper(this);
        adjustSdkHelper.initialize();

        // "activity_splash" selects the GIF WebView path and the 3 s delay. Any other name gets
        // the static path and 1 s.
        splashScreenLayout = BuildConfig.SPLASH_SCREEN;

        if (splashScreenLayout == null || splashScreenLayout.isEmpty()) {
            splashScreenLayout = "activity_splash";
        }

        // Dynamically load layout by name
        int layoutId = getLayoutId(splashScreenLayout);
        // 0 means neither reflection nor getIdentifier found the name.
        if (layoutId == 0) {
            // If layout not found, use default layout
            layoutId = R.layout.activity_splash;
        }

        setContentView(layoutId);

        // Determine what to show based on layout
        if (splashScreenLayout.equals("activity_splash")) {
            // GIF via WebView
            webView = findViewById(R.id.webview);
            // Without a WebView the activity navigates straight away.
            if (webView != null) {
            webView.loadUrl("file:///android_res/raw/splash_screen.gif");

            WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
                webSettings.setLoadWithOverviewMode(true);

                webView.setScrollContainer(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webSettings.setUseWideViewPort(true);

                // Navigation starts only from onPageFinished. onReceivedError itself does not
                // navigate.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        goToScreen();
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request,
                                                WebResourceError error) {
                        // Continue even if GIF fails to load
                    }
                });
            } else {
                // Fallback: if WebView not found, go to main screen
                goToScreen();
            }
        } else {
            // Static splash: use drawable background
            splashContainer = findViewById(R.id.splash_container);
            if (splashContainer != null) {
                String data_file = "splash_screen";

                // Try to load as drawable (for PNG/JPG files)
                if (!data_file.isEmpty()) {
                    int drawableId = getDrawableId(data_file);
                    if (drawableId != 0) {
                        splashContainer.setBackgroundResource(drawableId);
                    }
                    // If drawable not found, just proceed without showing splash image
                }
            }

            // Go to main screen after a short delay
            goToScreen();
        }

    }

    /**
     * Get layout resource ID by name dynamically
     */
    private int getLayoutId(String layoutName) {
        try {

            // Try to get the layout from the resources
            String packageName = getPackageName();
            // Reads the field from the generated R$layout class. Any failure falls back to
            // getIdentifier, which returns 0 when the name is absent.
            Class<?> layoutClass = Class.forName(packageName + ".R$layout");
            return layoutClass.getField(layoutName).getInt(null);
        } catch (Exception e) {
            // Fallback: try using resource identifier
            return getResources().getIdentifier(layoutName, "layout", getPackageName());
        }
    }

    /**
     * Get drawable resource ID by name dynamically
     */
    private int getDrawableId(String drawableName) {
        try {
            // Try to get the drawable from the resources
            String packageName = getPackageName();
            Class<?> drawableClass = Class.forName(packageName + ".R$drawable");
            return drawableClass.getField(drawableName).getInt(null);
        } catch (Exception e) {
            // Fallback: try using resource identifier
            return getResources().getIdentifier(drawableName, "drawable", getPackageName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adjustSdkHelper != null) {
            adjustSdkHelper.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adjustSdkHelper != null) {
            adjustSdkHelper.onPause();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. Its FCM extras are kept in
        // preferences for goToScreen.
        setIntent(intent);

        // If the intent has FCM open_url data, store it so goToScreen() can pick it up
        if (intent != null && intent.hasExtra(FirebasePushNotification.KEY_FCM_URL)) {
            SharedPreferences prefs =
                getSharedPreferences(FirebasePushNotification.PREF_FCM, MODE_PRIVATE);
            prefs.edit()
                .putString(FirebasePushNotification.KEY_FCM_CLICK_ACTION, intent.getStringExtra(FirebasePushNotification.KEY_FCM_CLICK_ACTION))
                .putString(FirebasePushNotification.KEY_FCM_URL, intent.getStringExtra(FirebasePushNotification.KEY_FCM_URL))
                .apply();
        }
    }

    private void goToScreen() {
        Intent iHome = new Intent(SplashActivity.this, MainActivity.class);
        // A no-argument Handler binds to the calling thread's looper, here the main thread.
        Handler handler = new Handler();

        // Pass pending FCM notification data (click_action, open_url) to MainActivity.
        SharedPreferences prefs =
            getSharedPreferences(FirebasePushNotification.PREF_FCM, MODE_PRIVATE);
        String fcmClickAction = prefs.getString(FirebasePushNotification.KEY_FCM_CLICK_ACTION, null);
        String fcmOpenUrl = prefs.getString(FirebasePushNotification.KEY_FCM_URL, null);
        // Pending FCM data is forwarded only when open_url is non-empty, with click_action
        // defaulting to "OPEN_URL". The keys are then removed so the data is delivered once.
        if (fcmOpenUrl != null && !fcmOpenUrl.isEmpty()) {
            iHome.putExtra(FirebasePushNotification.KEY_FCM_CLICK_ACTION,
                fcmClickAction != null ? fcmClickAction : FirebasePushNotification.CLICK_ACTION_OPEN_URL);
            iHome.putExtra(FirebasePushNotification.KEY_FCM_URL, fcmOpenUrl);
            prefs.edit().remove(FirebasePushNotification.KEY_FCM_CLICK_ACTION).remove(FirebasePushNotification.KEY_FCM_URL).apply();
        }

        // GIF splash: 3s. Static splash: 1s.
        int delay = splashScreenLayout.equals("activity_splash") ? 3000 : 1000;

        // finish() removes the splash from the back stack once MainActivity starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(iHome);
                finish();
            }
        }, delay);
    }
}
