package com.dalmevia.kds.core;

import com.dalmevia.kds.core.account.GlobalAccountListener;
import com.dalmevia.kds.core.listener.BiReportDataListener;
import com.dalmevia.kds.core.listener.PingResultListener;
import com.dalmevia.kds.core.payment.GlobalPayListener;

/**
 * The single game-facing callback set: account, payment, BI report and ping results, plus the
 * init, GDPR, push, anti-addiction and help-desk callbacks declared here.
 */
public interface CpsSDKListener extends GlobalAccountListener, GlobalPayListener, BiReportDataListener, PingResultListener {

    void onSDKInitFinish(int code, String message);

    void onNotificationClicked(String push);

    void onAntiaddictCheckCallback(int code, String message);

    void onHeartCallback(int code, String msg);

    void onPayCheckCallback(int code, String message);

    void OnGdprAgreeHandler(boolean isagree);

    void onUnreadMessageCallback(int num);
}
