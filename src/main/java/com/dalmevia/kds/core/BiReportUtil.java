/*
 * Lazily created singleton that holds the listener receiving report events for API cost, payment,
 * passport and product queries. Callers install their own listener with initBiReportDataListener.
 * Until they do, getmBiReportDataListener hands out a listener whose methods do nothing, so
 * reporting code never needs a null check.
 */
package com.dalmevia.kds.core;

import com.dalmevia.kds.core.listener.BiReportDataListener;

public class BiReportUtil {

    private BiReportDataListener mBiReportDataListener;

    private BiReportUtil(){}

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance; the
     * second check inside the lock stops two threads that both saw null from each creating one.
     */
    private volatile static BiReportUtil _instance;
    public static BiReportUtil getInstance(){
        if(_instance==null){
            synchronized (BiReportUtil.class){
                if(_instance == null){
                    _instance = new BiReportUtil();
                }
            }
        }
        return _instance;
    }

    public  void initBiReportDataListener(BiReportDataListener biReportDataListener){
        mBiReportDataListener = biReportDataListener;
    }

    public BiReportDataListener getmBiReportDataListener(){
        // Not synchronized, so two threads can each create a no-op listener here; once one is
        // stored it is returned on later calls until initBiReportDataListener replaces it.
        if(mBiReportDataListener==null){
            mBiReportDataListener = new BiReportDataListener() {
                @Override
                public void OnReportApiCost(String url, String httpStatus, String retCode, String retMsg, String cost, String sdkVersion) {

                }

                @Override
                public void OnReportPayment(String state, String source, String action, String code, String msg, String userId, String clientUuid, String productId, String productPrice, String productCurrency, String orderId, String transactionId, String payload, String quantity, String sdkVersion) {

                }

                @Override
                public void OnReportPassport(String state, String subEvent, String source, String action, String code, String msg, String userId, String clientUuid, String sdkVersion) {

                }

                @Override
                public void OnReportProducts(String source, String code, String msg, String sdkVersion) {

                }
            };
        }
        return mBiReportDataListener;
    }
}
