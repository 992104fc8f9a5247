/*
 * Holds one CLSManager built from the CLS fields of CPSChannelConfig and forwards each diagnostic
 * to it unchanged. init must run before any diagnostic, because until then mManager is null.
 */
package com.dalmevia.kds.tencentcls;

import android.app.Activity;

import com.dalmevia.kds.core.config.CPSChannelConfig;

/**
 * The network diagnostics as CpsSdk uses them, uploading to the cloud-log topic of the CLS section
 * of the init JSON. init must run first.
 */
public class FFCLSWrapper {
    private static FFCLSWrapper _INSTANCE;
    private CLSManager mManager;

    public static FFCLSWrapper getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new FFCLSWrapper();
        }
        return _INSTANCE;
    }

    public void init(Activity context) {
        CPSChannelConfig config = CPSChannelConfig.getInstance();
        // Each call builds a fresh CLSManager from the config's current values, and with it a new
        // cloud-log producer and HTTP client, replacing any earlier one.
        mManager = new CLSManager(config.getCls_endpoint(), config.getCls_secretId(), config.getCls_secretKey(), config.getCls_topicId());
    }

    public void ping(String domain, CLSManager.PingResultListener listener) {
        mManager.ping(domain, listener);
    }

    public void tcpPing(String domain, int port, CLSManager.PingResultListener listener) {
        mManager.tcpPing(domain, port, listener);
    }

    public void traceroute(String domain, CLSManager.PingResultListener listener) {
        mManager.traceroute(domain, listener);
    }

    public void httpPing(String domain, CLSManager.PingResultListener listener) {
        mManager.httpPing(domain, listener);
    }
}
