package com.dalmevia.kds.platform.gpiap.core;

/**
 * The payment server's endpoints, shared by the Google Play and Xsolla flows. They are built on
 * the init JSON's Cps.paymentUrl each time the SDK inits.
 */
public class Constant {

    // 创建订单
    public static String paymentOrderUrl;
    // 校验订单
    public static String paymentCallbackUrl;
    // 消耗订单（离线发货）
    public static String consumeCallbackUrl;
    // 查询订单状态
    public static String paymentGetOrderStatus;
    // Xsolla 支付页 token
    public static String getTokenUrl;

    public static void init(String paymentUrl) {
        paymentOrderUrl = paymentUrl + "/payment/order/create";
        paymentCallbackUrl = paymentUrl + "/payment/order/verify";
        consumeCallbackUrl = paymentUrl + "/payment/order/consume";
        paymentGetOrderStatus = paymentUrl + "/payment/order/status";
        getTokenUrl = paymentUrl + "/payment/xsolla/token";
    }
}
