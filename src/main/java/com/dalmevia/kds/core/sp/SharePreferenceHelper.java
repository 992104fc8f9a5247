package com.dalmevia.kds.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide string preferences in one file; init must run before get or set.
 */
public class SharePreferenceHelper {

    private static final String PREFS_NAME = "cps_sdk_prefs";
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        sPreferences.edit().putString(key, value).apply();
    }
}
