// Stand-in for Google Play services' advertising id client (play-services-ads-identifier): the
// device's advertising id is a random UUID kept in this app's preferences, stable until cleared.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Answers the advertising id of this device.
 */
public class AdvertisingIdClient {

    private static final String PREFS_NAME = "gms_adid_standin";
    private static final String KEY_ID = "adid";

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id);
    }

    /**
     * The advertising id as the client answers it.
     */
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
