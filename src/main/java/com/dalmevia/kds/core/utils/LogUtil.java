/*
 * Wraps android.util.Log: d, i and w print only while CPSChannelConfig reports debug, e always
 * prints, and every message is split so no single logcat entry exceeds 4000 characters.
 */
package com.dalmevia.kds.core.utils;

import android.util.Log;

import com.dalmevia.kds.core.config.CPSChannelConfig;

public class LogUtil {
    private static final String TAG = "cps_:";
    private static boolean isLog = false;
    /**
     * Chunk size kept under logcat's per-entry limit of roughly 4 KB, beyond which text is cut
     * off.
     */
    private static int LOG_MAX_LENGTH = 4000;

    public static void d(String tag, String message) {
        if (CPSChannelConfig.getInstance().isDebug())
            logLongMessage("d", tag, message);
    }

    public static void i(String tag, String message) {
        if (CPSChannelConfig.getInstance().isDebug())
            logLongMessage("i", tag, message);
    }

    public static void w(String tag, String message) {
        if (CPSChannelConfig.getInstance().isDebug())
            logLongMessage("w", tag, message);
    }

    public static void e(String tag, String message) {
        logLongMessage("e", tag, message);
    }

    /**
     * Splits long text into consecutive slices: a 9,000-character message is logged as 0-4000,
     * 4000-8000 and 8000-9000, each as its own entry under the same tag.
     */
    private static void logLongMessage(String level, String tag, String message) {
        if (message.length() > LOG_MAX_LENGTH) {
            for (int i = 0; i < message.length(); i += LOG_MAX_LENGTH) {
                int end = i + LOG_MAX_LENGTH;
                if (end > message.length()) {
                    end = message.length();
                }
                logByLevel(level, tag, message.substring(i, end));
            }
        } else {
            logByLevel(level, tag, message);
        }
    }

    /**
     * Unknown level strings are dropped silently.
     */
    private static void logByLevel(String level, String tag, String information) {
        switch (level) {
            case "d":
                Log.d(tag, information);
                break;
            case "i":
                Log.i(tag, information);
                break;
            case "w":
                Log.w(tag, information);
                break;
            case "e":
                Log.e(tag, information);
                break;
            default:
                break;
        }
    }
}
