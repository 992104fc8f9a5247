/*
 * Posts a long toast to the main looper, so callers on any thread can show one; the call returns
 * before the toast appears.
 */
package com.dalmevia.kds.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread.
 */
public class ToastUtils {

    public static void showLong(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
