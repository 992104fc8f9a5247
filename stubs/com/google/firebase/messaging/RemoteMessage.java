// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a message
// read from the extras FCM delivers it with.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * An FCM message: its sender, the developer's data, and the notification part when it has one.
 */
public class RemoteMessage {

    private final Bundle bundle;

    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString(Constants.MessagePayloadKeys.FROM);
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(bundle);
        }
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(Constants.MessagePayloadKeys.NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /**
     * The "gcm.notification.*" extras of a message.
     */
    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        private String get(String name) {
            return bundle.getString(Constants.MessagePayloadKeys.NOTIFICATION_PREFIX + name);
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public String getColor() {
            return get("color");
        }

        public Uri getImageUrl() {
            String image = get("image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
