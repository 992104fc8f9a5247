/*
 * Returns the SDK version literal that CpsAccount also reports.
 */
package com.dalmevia.kds.global.util;

public class PlatformSdkUtil {

    public static String getSDKVersion() {
        return "1.0.60";
    }
}
