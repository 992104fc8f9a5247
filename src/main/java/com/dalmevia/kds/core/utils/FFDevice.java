package com.dalmevia.kds.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalmevia.kds.core.data.FFAppData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device identifiers: the install id, a pseudo id from build fields, ANDROID_ID and the Google
 * advertising id.
 */
public class FFDevice {

    private static final String TAG = "FFDevice";
    private static final String PREFS_NAME = "cps_device";
    private static final String KEY_INSTALL_ID = "install_id";

    /**
     * Receives the advertising id once it is known ("" when it could not be read).
     */
    public interface OnAdIdListener {
        void onAdId(String adId);
    }

    /**
     * A random id created on first use and kept in preferences until the app data is cleared.
     */
    public static synchronized String getDeviceInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * The same value on every call on one device model and build, without any permission.
     */
    public static String getUniquePseudoID() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The advertising id read so far, or "" before initializeGooglePlayAdId has finished.
     */
    public static String getGooglePlayAdId(Context context) {
        return TextUtils.isEmpty(FFAppData.gaid) ? "" : FFAppData.gaid;
    }

    /**
     * Reads the advertising id off the main thread, keeps it in FFAppData.gaid and hands it to the
     * listener on the main thread.
     */
    public static void initializeGooglePlayAdId(Context context, OnAdIdListener listener) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String adId = "";
            try {
                adId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                FFAppData.gaid = adId;
            } catch (Exception e) {
                LogUtil.e(TAG, "advertising id failed: " + e.getMessage());
            }
            final String result = adId;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onAdId(result));
            }
        }, "ff-adid").start();
    }
}
