/*
 * Stand-in for the Xsolla pay station screen (a trusted web activity in the real SDK). It takes no
 * payment: the player closes it by hand (PayStationClosedCallback.onSuccess(true)), unless a
 * test's own payNext call makes it pay the next purchase (StatusReceivedCallback with a DONE
 * invoice, then closed without the player).
 */
package com.xsolla.android.payments.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.xsolla.android.payments.callbacks.PayStationClosedCallback;
import com.xsolla.android.payments.callbacks.StatusReceivedCallback;
import com.xsolla.android.payments.entity.response.InvoicesDataResponse;

import java.util.Collections;

public class PayStationActivity extends Activity {
    public static final String EXTRA_TOKEN = "xsolla.payments.token";

    private static PayStationClosedCallback closedCallback;
    private static StatusReceivedCallback statusCallback;
    /** Invoice id the next purchase is paid with; 0 leaves it unpaid. */
    private static long nextPaidInvoice;

    /** Keeps the callbacks of the purchase the next pay station answers. */
    public static void open(PayStationClosedCallback closed, StatusReceivedCallback status) {
        closedCallback = closed;
        statusCallback = status;
    }

    /** Test hook: the next pay station pays its purchase with this invoice id. */
    public static void payNext(long invoiceId) {
        nextPaidInvoice = invoiceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        TextView page = new TextView(this);
        page.setText("Xsolla Pay Station");
        setContentView(page);

        PayStationClosedCallback closed = closedCallback;
        StatusReceivedCallback status = statusCallback;
        closedCallback = null;
        statusCallback = null;
        long invoiceId = nextPaidInvoice;
        nextPaidInvoice = 0;
        if (TextUtils.isEmpty(token) || closed == null) {
            // Not opened through XPayments' builder: nothing to answer.
            finish();
            return;
        }
        if (invoiceId != 0 && status != null) {
            status.onSuccess(new InvoicesDataResponse(Collections.singletonList(
                    new InvoicesDataResponse.InvoiceData(invoiceId, InvoicesDataResponse.Status.DONE))));
            closed.onSuccess(false);
        } else {
            closed.onSuccess(true);
        }
        finish();
    }
}
