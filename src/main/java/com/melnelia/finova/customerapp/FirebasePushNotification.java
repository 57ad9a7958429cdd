/*
 * Turns Firebase Cloud Messaging pushes into system notifications and hands FCM tokens to the web
 * page through a WebAppInterface bridge. onMessageReceived reads title, body and image either from
 * the notification payload or from the data map, then showNotification loads any image on a single
 * background thread and posts back to the main thread to build the notification. The click intent
 * and a SharedPreferences copy carry click_action and url to MainActivity. fetchStoreToken stores
 * the bridge in a static field so that later onNewToken calls can push refreshed tokens through
 * the same bridge.
 */
package com.melnelia.finova.customerapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePushNotification extends FirebaseMessagingService {
    private static final String TAG = "FirebasePushNotification";
    private static String fcmToken;
    /**
     * One worker thread, so several image downloads run one after another and never at the same
     * time.
     */
    private static final ExecutorService imageLoader = Executors.newSingleThreadExecutor();
    public static final String FCM_CHANNEL_ID = "fcm_default";

    // Intent extras (app opens with this intent when notification is clicked)
    public static final String KEY_FCM_CLICK_ACTION = "fcm_click_action";
    /**
     * The extra key names are reused as the SharedPreferences keys in showNotificationWithImage.
     */
    public static final String KEY_FCM_URL = "fcm_open_url";

    // Valid click_action values from FCM data payload
    public static final String CLICK_ACTION_OPEN_URL = "OPEN_URL";
    public static final String CLICK_ACTION_OPEN_RELATIVE_URL = "OPEN_RELATIVE_URL";

    // Prefs fallback (in case app access via launcher still wants to handle the notification action)
    public static final String PREF_FCM = "fcm_pending";
    /**
     * Static and set only by fetchStoreToken; until that runs, onNewToken keeps the new token in
     * fcmToken and pushes nothing.
     */
    public static WebAppInterface mWebAppInterface;
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM token refreshed");
        // Kept in a static field, so a token that arrives before any bridge exists is still held
        // here.
        fcmToken = token;

        // Push the new token to the web/native bridge if available
        if (mWebAppInterface != null) {
            updateToken(token, mWebAppInterface);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Handle foreground (heads-up style) with click intents
        if (remoteMessage.getNotification() != null) {
            // With a notification payload, title and body come from it, but the data map is still
            // passed on, so click_action and url work for both kinds of message.
            RemoteMessage.Notification notif = remoteMessage.getNotification();

            Uri imageUri = notif.getImageUrl();
            // A missing image becomes an empty string, which showNotification takes to mean that
            // no image is loaded.
            String imageUrl = imageUri != null ? imageUri.toString() : "";

            showNotification(
                    notif.getTitle() != null ? notif.getTitle() : getString(R.string.app_name),
                    notif.getBody() != null ? notif.getBody() : "",
                    imageUrl,
                    remoteMessage.getData()
            );
        } else if (!remoteMessage.getData().isEmpty()) {
            // Data-only message: title and body are read from the "title" and "body" keys, and the
            // app name and an empty body stand in for them when absent.
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String body = data.get("body");
            String imageUrl = data.get("image_url");
            // "image_url" takes precedence; "image" is read only when "image_url" is missing or
            // empty.
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = data.get("image");
            }

            showNotification(
                    title != null ? title : getString(R.string.app_name),
                    body != null ? body : "",
                    imageUrl != null ? imageUrl : "",
                    data
            );
        }
    }

    public static void fetchStoreToken(WebAppInterface webAppInterface) {
        // Save reference so onNewToken can also push updates
        mWebAppInterface = webAppInterface;

        // getToken completes asynchronously, so the bridge receives the token from the listener
        // and not before this method returns.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e("FCM", "Fetching FCM token failed", task.getException());
                        return;
                    }

                    // Overwrites any token that onNewToken stored earlier.
                    fcmToken = task.getResult();
                    Log.d("FCM_TOKEN", "FCM token fetched");
                    updateToken(fcmToken, webAppInterface);
                });
    }

    private static void updateToken(String fcmToken, WebAppInterface webAppInterface) {
        try {
            JSONObject responseObject = new JSONObject();
            responseObject.put("token", fcmToken);

            // The token travels as a JSON string, e.g. {"token":"abc"}, passed along with the
            // bridge method expression to invokePermissionCallback.
            webAppInterface.invokePermissionCallback(
                    "nativeBridge?.updateFirebaseToken",
                    responseObject.toString(),
                    true
            );
        } catch (JSONException e) {
            Log.e(TAG, "updateToken: firebase token is not updated.");
        }
    }

    private void handleCredeauNotification(RemoteMessage message) {
        try {
            Class<?> sdkMessagingServiceClass = Class.forName(
                    "com.credeau.collectdevicedata.SDKCollectMessagingService");

            Method isNotificationMethod = sdkMessagingServiceClass.getMethod(
                    "isDeviceDataCollectionNotification", RemoteMessage.class);
            Boolean isCredeauNotification = (Boolean) isNotificationMethod.invoke(null, message);

            if (isCredeauNotification != null && isCredeauNotification) {
                Log.d(TAG, "Credeau SDK notification received, forwarding to SDK");

                Object sdkService = sdkMessagingServiceClass
                        .getConstructor(FirebaseMessagingService.class)
                        .newInstance(this);
                Method triggerMethod = sdkMessagingServiceClass
                        .getMethod(
                                "triggerOnMessageReceived", RemoteMessage.class);

                triggerMethod.invoke(sdkService, message);
                Log.d(TAG, "Credeau SDK notification processed successfully");
            } else {
                Log.d(TAG, "Regular notification received (not Credeau SDK)");
            }

        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Credeau SDK classes not found (SDK not included)");
        } catch (Exception e) {
            Log.e(TAG, "Error handling Credeau notification", e);
        }
    }
    /**
     * Channel creation is repeated for every message; creating a channel with an existing id does
     * not reset settings the user has changed.
     */
    private void showNotification(String title, String message, String imageUrl, Map<String, String> data) {
        createFCMChannel();

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Downloading on the main thread would block it, so the fetch runs on imageLoader; a
            // failed download yields null and the notification is then shown without a picture.
            imageLoader.execute(() -> {
                Bitmap bitmap = fetchBitmapFromUrl(imageUrl);
                // The notification is built back on the main thread, so with or without an image
                // it is posted from the same thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        showNotificationWithImage(title, message, data, bitmap)
                );
            });
        } else {
            showNotificationWithImage(title, message, data, null);
        }
    }

    private void showNotificationWithImage(String title, String message, Map<String, String> data, Bitmap imageBitmap) {
        // Create intent to open app with click action and URL
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent through
        // onNewIntent instead of a second instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Read click_action and URL from FCM data payload
        String clickAction = null;
        String url = null;
        if (data != null) {
            clickAction = data.get("click_action");
            url = data.get("url");

            // Add intent extras only when both click_action and url are present
            if (clickAction != null && url != null && !url.isEmpty()) {
                intent.putExtra(KEY_FCM_CLICK_ACTION, clickAction);
                intent.putExtra(KEY_FCM_URL, url);
            } else if (url != null && !url.isEmpty()) {
                // Legacy fallback: if only URL is present, treat as OPEN_URL
                clickAction = CLICK_ACTION_OPEN_URL;
                intent.putExtra(KEY_FCM_CLICK_ACTION, clickAction);
                intent.putExtra(KEY_FCM_URL, url);
            }
        }

        // Fallback (in case user opens app some other way)
        if (url != null && !url.isEmpty()) {
            // Written for every message with a non-empty url, so only the most recent action and
            // url are kept. A url sent without click_action is stored as OPEN_URL.
            SharedPreferences prefs = getSharedPreferences(PREF_FCM, MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_FCM_CLICK_ACTION, clickAction != null ? clickAction : CLICK_ACTION_OPEN_URL)
                    .putString(KEY_FCM_URL, url)
                    .apply();
        }

        // ONE_SHOT lets the tap fire once; UPDATE_CURRENT replaces the extras if a PendingIntent
        // with the same request code already exists.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent has to state its mutability, so MUTABLE is added
            // only on those versions.
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // The notification's id is also its PendingIntent's request code, so each notification
        // keeps its own extras and its own one-shot tap.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FCM_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        if (imageBitmap != null) {
            builder.setLargeIcon(imageBitmap);
            // bigLargeIcon(null) hides the large icon in the expanded view, so the picture shows
            // only once there.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .bigLargeIcon((Bitmap) null));
        }

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Returns null on any failure, such as a bad URL, a timeout or data that cannot be decoded, so
     * callers fall back to a notification without an image.
     */
    private Bitmap fetchBitmapFromUrl(String urlString) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Ten seconds each for connect and read caps how long the single image thread can
            // stall the messages queued behind it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.connect();

            inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            // Scale to reduce memory usage for notification large icon
            if (bitmap != null && (bitmap.getWidth() > 512 || bitmap.getHeight() > 256)) {
                // Fits the image inside 512x256 keeping its aspect ratio: a 1024x768 image gives
                // ratios 0.5 and 0.333, and the smaller one yields 341x256.
                int maxWidth = 512;
                int maxHeight = 256;
                float ratio = Math.min(
                        (float) maxWidth / bitmap.getWidth(),
                        (float) maxHeight / bitmap.getHeight()
                );
                int width = Math.round(bitmap.getWidth() * ratio);
                int height = Math.round(bitmap.getHeight() * ratio);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // createScaledBitmap can return the same object when the size does not change, so
                // the source is recycled only when it is a different bitmap.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                return scaled;
            }

            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load notification image: " + urlString, e);
            return null;
        } finally {
            // Cleanup runs on success and on failure, and a failing close does not hide the
            // returned bitmap.
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    private void createFCMChannel() {
        NotificationChannel channel = new NotificationChannel(
                FCM_CHANNEL_ID,
                "App Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Firebase Cloud Messaging notifications");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
