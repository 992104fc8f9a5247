/*
 * Static string get and set over one private preferences file.
 */
package com.dalmevia.kds.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide string preferences in one file; init must run before get or set.
 */
public class SharePreferenceHelper {

    private static final String PREFS_NAME = "cps_sdk_prefs";
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        // The application context keeps the static reference from holding an Activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        // apply updates memory at once and disk later, so getString sees the value immediately.
        mPreferences.edit().putString(key, value).apply();
    }
}
