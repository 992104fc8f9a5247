/*
 * Stand-in for the Xsolla Payments SDK's choice of pay station screen.
 */
package com.xsolla.android.payments.ui;

public enum ActivityType {
    TRUSTED_WEB_ACTIVITY
}
