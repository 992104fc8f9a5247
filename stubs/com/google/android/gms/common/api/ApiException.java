// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed call with its status code.
package com.google.android.gms.common.api;

/**
 * A Google API call that failed; the status code tells why (e.g. 12501 sign-in cancelled).
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
