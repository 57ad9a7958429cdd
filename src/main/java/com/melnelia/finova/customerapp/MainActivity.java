/*
 * Loads the portal, or a link carried by a push notification, into one WebView and exposes
 * WebAppInterface to its JavaScript as "Android". The bridge calls back through the public setters
 * and showCloseIcon to open and close an e-sign page. Back presses close that page first, then
 * walk the WebView's history, and only then leave the activity. Results come back here and are
 * handed on: the two permission request codes go to PermissionAccess, and every other activity
 * result goes to WebAppInterface.
 */
package com.melnelia.finova.customerapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/**
 * Hosts the customer portal in a WebView, with WebAppInterface attached as "Android".
 */
public class MainActivity extends Activity {

    private WebView webView;
    private View closeIcon;
    private WebAppInterface webAppInterface;

    private String previousUrl;
    private String eSignUrl;
    /**
     * True while an e-sign page is showing, whether or not its close icon is; onBackPressed checks
     * it before it looks at WebView history.
     */
    private boolean eSignUrlOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before any page can start a download; the PDF and Excel download notifications
        // post on the first two ids, as BridgeTest checks.
        createNotificationChannels();

        webView = findViewById(R.id.webview);
        closeIcon = findViewById(R.id.closeIcon);
        closeIcon.setOnClickListener(v -> closeESign());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Links open inside the WebView, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());

        // The bridge is added before the first loadUrl because a WebView only exposes an added
        // object from the next page load on, so the first page already sees window.Android.
        webAppInterface = new WebAppInterface(this, this);
        webAppInterface.setWebView(webView);
        webView.addJavascriptInterface(webAppInterface, "Android");

        webView.loadUrl(urlFor(getIntent()));

        FirebasePushNotification.fetchStoreToken(webAppInterface);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent; an intent without the
        // push link extra leaves the current page as it is.
        setIntent(intent);
        if (intent.hasExtra(FirebasePushNotification.KEY_FCM_URL)) {
            webView.loadUrl(urlFor(intent));
        }
    }

    /**
     * The push link in the intent's extras (OPEN_URL as given, OPEN_RELATIVE_URL against the
     * portal's address), else the portal itself. A link opened here is no longer pending.
     */
    private String urlFor(Intent intent) {
        String clickAction = intent.getStringExtra(FirebasePushNotification.KEY_FCM_CLICK_ACTION);
        String url = intent.getStringExtra(FirebasePushNotification.KEY_FCM_URL);
        if (url == null || url.isEmpty()) {
            return BuildConfig.BASE_URL;
        }
        // Every key in the PREF_FCM preferences is cleared once a link is present, even when the
        // click action below is unknown and the portal is loaded instead.
        getSharedPreferences(FirebasePushNotification.PREF_FCM, MODE_PRIVATE).edit().clear().apply();
        if (FirebasePushNotification.CLICK_ACTION_OPEN_RELATIVE_URL.equals(clickAction)) {
            // Follows java.net.URI resolution: with a base path ending in /app/, "loans/1" gives
            // .../app/loans/1, while "/loans/1" replaces the whole path.
            return URI.create(BuildConfig.BASE_URL).resolve(url).toString();
        }
        if (FirebasePushNotification.CLICK_ACTION_OPEN_URL.equals(clickAction)) {
            return url;
        }
        // Any other click action, including none, ignores the link.
        return BuildConfig.BASE_URL;
    }

    private void createNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "download_pdf", "PDF downloads", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(
                "download_excel", "Excel downloads", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(
                "download_image", "Image downloads", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other code, such as the camera screen's, goes to WebAppInterface.
        if (requestCode == PermissionAccess.REQUEST_CODE_BATTERY_OPTIMIZATIONS) {
            PermissionAccess.handleBatteryPermissionResult(this);
        } else if (requestCode == PermissionAccess.REQUEST_CODE_NOTIFICATION_LISTENER) {
            PermissionAccess.handleNotificationListenerPermissionResult(this);
        } else {
            WebAppInterface.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionAccess.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // An open e-sign page is closed before history is used, so back after an e-sign page
        // opened without its close icon still returns to the previous page instead of finishing.
        if (eSignUrlOpen) {
            closeESign();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Leaves the e-sign page for the page that opened it. */
    private void closeESign() {
        // previousUrl is whatever the bridge last passed to setPreviousUrl; BridgeTest shows it is
        // the portal's address after e-sign is opened from the start page.
        webView.loadUrl(previousUrl);
        eSignUrlOpen = false;
        showCloseIcon(false);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setPreviousUrl(String previousUrl) {
        this.previousUrl = previousUrl;
    }

    public void setESignUrl(String eSignUrl) {
        this.eSignUrl = eSignUrl;
    }

    public void setESignUrlOpen(boolean eSignUrlOpen) {
        this.eSignUrlOpen = eSignUrlOpen;
    }

    public void showCloseIcon(boolean show) {
        closeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
