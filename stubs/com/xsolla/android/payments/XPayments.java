/*
 * Stand-in for the Xsolla Payments SDK (com.xsolla.android:payments), which is not served here.
 * The builder's intent opens the pay station stand-in (ui.PayStationActivity), which answers the
 * callbacks given here.
 */
package com.xsolla.android.payments;

import android.content.Context;
import android.content.Intent;

import com.xsolla.android.payments.callbacks.PayStationClosedCallback;
import com.xsolla.android.payments.callbacks.StatusReceivedCallback;
import com.xsolla.android.payments.data.AccessToken;
import com.xsolla.android.payments.ui.ActivityType;
import com.xsolla.android.payments.ui.PayStationActivity;

public class XPayments {

    private XPayments() {
    }

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    /** Collects one purchase's token and callbacks; build() gives the pay station intent. */
    public static class IntentBuilder {
        private final Context context;
        private AccessToken accessToken;
            private PayStationClosedCallback closedCallback;
        private StatusReceivedCallback statusCallback;

        IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /** The stand-in has one pay station, whatever the mode. */
        public IntentBuilder isSandbox(boolean sandbox) {
            return this;
        }

        /** The stand-in has one kind of pay station screen, whatever the type. */
        public IntentBuilder setActivityType(ActivityType activityType) {
            return this;
        }

        public IntentBuilder setPayStationClosedCallback(PayStationClosedCallback callback) {
            this.closedCallback = callback;
            return this;
        }

        public IntentBuilder setStatusReceivedCallback(StatusReceivedCallback callback) {
            this.statusCallback = callback;
            return this;
        }

        /** The pay station intent; its callbacks are kept until the pay station has answered. */
        public Intent build() {
            PayStationActivity.open(closedCallback, statusCallback);
            return new Intent(context, PayStationActivity.class)
                    .putExtra(PayStationActivity.EXTRA_TOKEN, accessToken == null ? null : accessToken.getToken());
        }
    }
}
