/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging), built
 * from what the push service delivers: the "notification.title", "notification.body" and
 * "notification.image" extras make its notification part, and every other string extra its data.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    /**
     * In this stub the notification part comes from "notification."-prefixed extras and every
     * other string extra counts as data, unlike the real FCM message, which reads
     * "gcm.n."-prefixed keys.
     */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, (String) value);
            }
        }
        String title = bundle.getString(NOTIFICATION_PREFIX + "title");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        String image = bundle.getString(NOTIFICATION_PREFIX + "image");
        notification = title != null || body != null || image != null
                ? new Notification(title, body, image != null ? Uri.parse(image) : null)
                : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;

        Notification(String title, String body, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}
