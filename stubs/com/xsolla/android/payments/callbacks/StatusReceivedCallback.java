/*
 * Stand-in for the Xsolla Payments SDK callback told the invoice status of a purchase.
 */
package com.xsolla.android.payments.callbacks;

import com.xsolla.android.payments.entity.response.InvoicesDataResponse;

public interface StatusReceivedCallback {
    void onSuccess(InvoicesDataResponse response);
}
