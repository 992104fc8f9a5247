// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.Constants: the keys of an
// FCM message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

/**
 * Names of the extras an FCM message arrives with.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * FCM's own keys in a message's extras; every other String extra is the developer's data.
     */
    public static final class MessagePayloadKeys {
        public static final String RESERVED_PREFIX = "google.";
        public static final String GCM_PREFIX = "gcm.";
        public static final String NOTIFICATION_PREFIX = "gcm.notification.";
        public static final String FROM = "from";
        public static final String MESSAGE_TYPE = "message_type";
        public static final String COLLAPSE_KEY = "collapse_key";

        private MessagePayloadKeys() {
        }

        /** The developer's String extras of a message, without FCM's own keys. */
        public static ArrayMap<String, String> extractDeveloperDefinedPayload(Bundle bundle) {
            ArrayMap<String, String> data = new ArrayMap<>();
            if (bundle == null) {
                return data;
            }
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith(RESERVED_PREFIX) && !key.startsWith(GCM_PREFIX)
                        && !key.equals(FROM) && !key.equals(MESSAGE_TYPE) && !key.equals(COLLAPSE_KEY)) {
                    data.put(key, (String) value);
                }
            }
            return data;
        }
    }
}
