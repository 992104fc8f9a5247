/*
 * Declares four telemetry callbacks whose arguments, including status codes, costs, prices and
 * quantities, all arrive as Strings; each ends with the SDK version.
 */
package com.dalmevia.kds.core.listener;

/**
 * Sink for BI telemetry: API cost, payment, passport and product query events.
 */
public interface BiReportDataListener {

    void OnReportApiCost(String url, String httpStatus, String retCode, String retMsg, String cost, String sdkVersion);

    /**
     * Carries the whole order context in one call: product, price and currency, order and
     * transaction ids, payload and quantity.
     */
    void OnReportPayment(String state, String source, String action, String code, String msg, String userId,
                         String clientUuid, String productId, String productPrice, String productCurrency,
                         String orderId, String transactionId, String payload, String quantity, String sdkVersion);

    void OnReportPassport(String state, String subEvent, String source, String action, String code, String msg,
                          String userId, String clientUuid, String sdkVersion);

    void OnReportProducts(String source, String code, String msg, String sdkVersion);
}
