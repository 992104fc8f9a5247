package com.dalmevia.kds.core.social;

/**
 * Result of a third-party sign-in; code 0 carries the signed-in user.
 */
public interface FFSocialAuthListener {

    void onAuthFinish(int code, String msg, FFSocialUser user);
}
