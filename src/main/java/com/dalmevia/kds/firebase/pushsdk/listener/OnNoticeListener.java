package com.dalmevia.kds.firebase.pushsdk.listener;

/**
 * Hears each push message the app shows, as JSON {"title","desc"}.
 */
public interface OnNoticeListener {
    void onNotice(String message);
}
