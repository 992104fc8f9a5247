/*
 * Stand-in for the Xsolla Payments SDK's access token: the pay station token of one purchase.
 */
package com.xsolla.android.payments.data;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
