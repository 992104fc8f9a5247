/*
 * Stand-in for the Xsolla Payments SDK callback told when the pay station closes.
 */
package com.xsolla.android.payments.callbacks;

public interface PayStationClosedCallback {
    /** @param manually true when the player closed the pay station by hand */
    void onSuccess(boolean manually);
}
