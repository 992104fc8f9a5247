/*
 * Reads the screen size in pixels and converts dp to whole pixels from the context's display
 * metrics.
 */
package com.dalmevia.kds.core.utils;

import android.content.Context;

/**
 * Screen size and dp conversion.
 */
public class DimenUtils {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
