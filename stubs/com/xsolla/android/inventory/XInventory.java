/*
 * Stand-in for the Xsolla Inventory SDK (com.xsolla.android:inventory), which is not served here.
 * XsollaManager only initialises it, and nothing here reads the inventory.
 */
package com.xsolla.android.inventory;

public class XInventory {

    private XInventory() {
    }

    public static void init(int projectId, String token) {
    }
}
