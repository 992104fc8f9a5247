package com.dalmevia.kds.core.utils;

/**
 * Version of the core base library.
 */
public class CorSdkUtil {

    private static final String BASE_LIBRARY_VERSION = "1.0.0";

    public static String getBaseLibraryVersion() {
        return BASE_LIBRARY_VERSION;
    }
}
