/*
 * Reads version, locale and device id, and decides from country codes whether GDPR applies.
 * Methods without a Context argument use the game Activity from ActivityUtil, falling back to the
 * Application from FFAppData. The GDPR check tries the SIM, network and configuration countries
 * before the JVM default locale.
 */
package com.dalmevia.kds.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.os.ConfigurationCompat;

import com.dalmevia.kds.core.data.FFAppData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * App and device info, and the GDPR country check.
 */
public class AppUtil {

    /**
     * EU and EEA members plus the UK and Switzerland, as ISO 3166 codes.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is cast to int, keeping only its low 32 bits; a failed lookup
            // returns 0.
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getLanguage(Context context) {
        return locale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return locale(context).getCountry();
    }

    /**
     * ANDROID_ID, read with the game activity or else the application; "" when unknown, since it
     * goes into request headers.
     */
    public static String getAndroidID() {
        // context is null only when neither an Activity nor the Application has been registered.
        Context context = context();
        String id = context == null ? null : FFDevice.getAndroidId(context);
        return id == null ? "" : id;
    }

    /**
     * True when the SIM's, the network's or the device locale's country is a GDPR country.
     */
    public static boolean checkIsGDPREnforcedCountry() {
        Context context = context();
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager skips the SIM and network checks, leaving only the locale
            // ones.
            if (tm != null && (isGdprCountry(tm.getSimCountryIso()) || isGdprCountry(tm.getNetworkCountryIso()))) {
                return true;
            }
            if (isGdprCountry(locale(context).getCountry())) {
                return true;
            }
        }
        // This is the last fallback, also reached when there is no Context: for example, a default
        // of Locale.GERMANY gives DE, which is in the set, so the result is true.
        return isGdprCountry(Locale.getDefault().getCountry());
    }

    private static boolean isGdprCountry(String country) {
        // Null or empty codes count as non-GDPR; upper-casing lets the lowercase ISO codes from
        // TelephonyManager, such as fr, match.
        return !TextUtils.isEmpty(country) && GDPR_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    }

    private static Locale locale(Context context) {
        // Uses the first locale of the current configuration.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    private static Context context() {
        Context context = ActivityUtil.getInstance().getAct();
        return context != null ? context : FFAppData.getApplication();
    }
}
