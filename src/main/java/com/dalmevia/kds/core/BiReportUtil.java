package com.dalmevia.kds.core;

import com.dalmevia.kds.core.listener.BiReportDataListener;

public class BiReportUtil {

    private BiReportDataListener mBiReportDataListener;

    private BiReportUtil(){}

    /**
     * Volatile lets the double-checked locking in getInstance publish only a fully built instance
     * to other threads.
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
        // With no listener set, a do-nothing listener is created and kept, so callers never get
        // null; a later initBiReportDataListener replaces it.
        if(mBiReportDataListener==null){
            mBiReportDataListener = new BiReportDataListener() {
                @Override
                public void OnReportApiCost(String s, String s1, String s2, String s3, String s4, String s5) {

                }

                @Override
                public void OnReportPayment(String s, String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8, String s9, String s10, String s11, String s12, String s13, String s14) {

                }

                @Override
                public void OnReportPassport(String s, String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8) {

                }

                @Override
                public void OnReportProducts(String s, String s1, String s2, String s3) {

                }
            };
        }
        return mBiReportDataListener;
    }
}
