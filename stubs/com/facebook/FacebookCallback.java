// Stand-in for the Facebook SDK's com.facebook.FacebookCallback.
package com.facebook;

/**
 * The outcome of a Facebook operation such as a login.
 */
public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
