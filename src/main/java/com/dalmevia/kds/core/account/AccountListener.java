/*
 * Reports login and account-switch results as a code, message and user info.
 */
package com.dalmevia.kds.core.account;

/**
 * Login-level account results.
 */
public interface AccountListener {

    void onLoginFinish(int code, String message, FFUserInfo userInfo);

    void onSwitchAccountFinish(int code, String message, FFUserInfo userInfo);
}
