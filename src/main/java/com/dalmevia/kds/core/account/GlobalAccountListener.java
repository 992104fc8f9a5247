package com.dalmevia.kds.core.account;

import com.dalmevia.kds.core.listener.IReviewListener;

/**
 * The full account callback set: login, switch, reset, bind, unbind and review.
 */
public interface GlobalAccountListener extends AccountListener, IReviewListener {

    void onResetFinish(int code, String message, FFUserInfo userInfo);

    void onBindFinish(int code, String message, FFUserInfo userInfo);

    void onUnbindFinish(int code, String message, FFUserInfo userInfo);
}
