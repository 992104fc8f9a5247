package com.dalmevia.kds.core.listener;

/**
 * Receives the text result of a network diagnostic.
 */
public interface PingResultListener {

    void onPingResultCallback(String result);
}
