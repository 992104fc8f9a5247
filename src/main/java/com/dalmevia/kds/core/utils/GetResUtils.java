package com.dalmevia.kds.core.utils;

import android.content.Context;

/**
 * Looks up resources by name in the context's package.
 */
public class GetResUtils {

    /**
     * The string resource with this name, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
