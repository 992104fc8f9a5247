// Stand-in for Google Play Billing's PurchaseHistoryRecord: one past purchase (the SDK only looks at
// whether the history list came back, so the record carries nothing).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {
    }
}
