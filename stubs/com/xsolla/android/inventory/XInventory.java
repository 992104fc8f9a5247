/*
 * Stand-in for the Xsolla Inventory SDK (com.xsolla.android:inventory), which is not served here.
 * XsollaManager only initialises it; it keeps the project and the user's token.
 */
package com.xsolla.android.inventory;

public class XInventory {
    private static int projectId;
    private static String token;

    private XInventory() {
    }

    public static void init(int projectId, String token) {
        XInventory.projectId = projectId;
        XInventory.token = token;
    }
}
