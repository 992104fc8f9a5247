/*
 * Sends the requests of a payment order flow to a backend through OkHttpUtils. createOrderRequest
 * builds a JSON body from the current account, player, config and product, and posts it on
 * ThreadPoolManager.EXECUTOR. On code 0 it builds an FFOrder from the product and the response's
 * orderId and payParam, and stores it in the static currentOrderId and ffOrder before calling the
 * listener. verifyOrderRequest with a listener also posts in the background, while the
 * String-returning methods post synchronously with 30000L and hand the raw response back to the
 * caller. Listeners receive the server's code, 10000 for an empty response, 50001 for unreadable
 * JSON, or 52005 when building the request fails.
 */
package com.dalmevia.kds.platform.xsolla.core;

import android.text.TextUtils;
import android.util.Log;

import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.core.utils.OkHttpUtils;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.gpiap.core.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XsollaPayHelper {

    public static String currentOrderId; //获取目前的orderId
    public static FFOrder ffOrder; //当前唯一在进行中的订单
    public final static String TAG = "PayHelper";
    /**
     * Static scratch values shared by both background tasks: each task sets them from its response
     * and nulls them afterwards, and only createOrderRequest passes them to the cost report.
     */
    private static String ret_code;
    private static String msg;

    public interface CreateOrderListener {
        /**
         * @param error_code 错误码
         * @param errorMsg 错误信息
         * @param ffOrder 下单成功的订单，失败时为null
         */
        void onCreateOrder(int error_code, String errorMsg, FFOrder ffOrder);
    }

    public interface VerifyOrderListener {

        /**
         * @param orderStatus 订单状态
         * @param errorMsg 错误信息
         */
        void onVerifyOrder(int orderStatus, String errorMsg);
    }

    public static void createOrderRequest(final FFProduct product, final CreateOrderListener createOrderListener) {

        // The body starts from FFAppData.toJSON and gains the user, player, game and product
        // fields; channel and packageChannel are both sent as "xsolla".
        JSONObject json = FFAppData.toJSON();
        try {
            json.put("userId", CpsAccount.getInstance().getCurrentUserInfo().getUserId());
            json.put("gameUid", CpsSdk.getPlayer().getPlayerId());
            json.put("appId", CpsSdk.getInstance().getConfig().getGameId());
            json.put("channel", "xsolla");
            json.put("packageChannel", "xsolla");
            json.put("productId", product.getProductId());
            json.put("realProductId", product.getRealProductId());
            json.put("orderCurrency", product.getCurrency());
            json.put("developerPayload", product.getPayload());
        } catch (JSONException e) {

            // 52005 tells the listener the request body could not be built.
            if (createOrderListener != null) {
                createOrderListener.onCreateOrder(52005, "Create order request data Exception !", null);
            }

            e.printStackTrace();
        }


        // The HTTP call and every listener callback below run on a pool thread, not on the
        // caller's thread.
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {

                Log.d(TAG, "createOrder request==" +json);
                String resp = OkHttpUtils.syncPostRequest(Constant.paymentOrderUrl, json);
                Log.d(TAG, "createOrder result=" + resp);
                // TextUtils.isEmpty treats null and "" alike, so both go to the 10000 branch.
                if (!TextUtils.isEmpty(resp)) {
                    try {
                        JSONObject retObj = new JSONObject(resp);
                        int code = retObj.optInt("code");
                        // data is read with optString and parsed again, which works whether the
                        // server sends a nested object or a JSON string.
                        if (code == 0) {
                            JSONObject data = new JSONObject(retObj.optString("data"));
                            // 当前下单成功的orderId
                            currentOrderId = data.optString("orderId");
                            // Apart from orderId and payParam, the order is filled from the
                            // product and the current session; it replaces any earlier ffOrder.
                            ffOrder = new FFOrder();
                            ffOrder.setProductId(product.getProductId());
                            ffOrder.setProductName(product.getTitle());
                            ffOrder.setOrderId(currentOrderId);
                            ffOrder.setPayload(product.getPayload());
                            ffOrder.setUserId(CpsAccount.getInstance().getCurrentUserInfo().getUserId());
                            ffOrder.setPlayerId(CpsSdk.getPlayer().getPlayerId());
                            ffOrder.setServerId(CpsSdk.getPlayer().getServerId());
                            ffOrder.setAmount(product.getAmount());
                            ffOrder.setCurrency(product.getCurrency());
                            ffOrder.setGameId(CpsSdk.getInstance().getConfig().getGameId());
                            ffOrder.setChannel("xsolla");
                            // The order's package channel comes from CPSChannelConfig, while the
                            // request body sends "xsolla".
                            ffOrder.setPackage_channel(CPSChannelConfig.getInstance().getChannel());
                            String payParam = data.optString("payParam");
                            // Order info stays unset when payParam is absent or empty.
                            if (!TextUtils.isEmpty(payParam)) {
                                ffOrder.setOrderInfo(payParam);
                            }
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(0, "", ffOrder);
                            }

                        } else {

                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(code, retObj.optString("msg"), null);
                            }
                        }
                        // Set after the listener has run, so they carry this response into the
                        // report below.
                        ret_code = String.valueOf(code);
                        msg = retObj.optString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse error msg carries the exception details for the report, and
                        // ret_code keeps whatever it held before.
                        msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        if (createOrderListener != null) {
                            createOrderListener.onCreateOrder(50001, "Parse create order data exception !", null);
                        }

                    }
                    // Reads OkHttpUtils' static url, http_status and cost fields for the report,
                    // then clears them along with ret_code and msg so the next report starts
                    // empty.
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(OkHttpUtils.url, OkHttpUtils.http_status, ret_code,
                            msg, OkHttpUtils.cost, "1.0.65");
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                } else {

                    if (createOrderListener != null) {
                        createOrderListener.onCreateOrder(10000, "Network request exception !", null);
                    }
                }
            }
        });
    }

    /**
     * Posts params, converted by OkHttpUtils.getPostJsonData, to the payment callback URL; the
     * listener receives the server's code with its "message" field, while msg is taken from "msg".
     */
    public static void verifyOrderRequest(final Map<String, Object> params, final VerifyOrderListener verifyOrderListener) {

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {

                JSONObject postJsonData = OkHttpUtils.getPostJsonData(params);
                Log.d(TAG, "verifyOrder request=" + postJsonData);
                String resp = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, postJsonData);
                Log.d(TAG, "verifyOrder result=" + resp);
                if (!TextUtils.isEmpty(resp)) {
                    try {
                        JSONObject retObj = new JSONObject(resp);
                        int code = retObj.optInt("code");
                        String message = retObj.optString("message");
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(code, message);
                        }
                        ret_code = String.valueOf(code);
                        msg = retObj.optString("msg");
                    } catch (JSONException e) {
                        msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        e.printStackTrace();
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(50001, "Parse verify order data exception !");
                        }

                    }
                    // No cost report is sent on this path, but the shared fields are still
                    // cleared.
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                } else {

                    if (verifyOrderListener != null) {
                        verifyOrderListener.onVerifyOrder(10000, "Verify order failed !");
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns the raw response string; parsing is left to the
     * caller.
     */
    public static String getTokenRequest(JSONObject data) {
        LogUtil.d(TAG, "verifyOrderRequest  request=" + data);
        String resp = OkHttpUtils.syncPostRequest(Constant.getTokenUrl, data, 30000L);
        LogUtil.d(TAG, "verifyOrderRequest  result=" + resp);
        return resp;
    }

    /**
     * Same URL and body conversion as the listener version, but synchronous, returning the raw
     * response unparsed.
     */
    public static String verifyOrderRequest(Map<String, Object> params) {
        JSONObject postJsonData = OkHttpUtils.getPostJsonData(params);
        LogUtil.d(TAG, "verifyOrderRequest  request=" + postJsonData);
        String resp = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, postJsonData, 30000L);
        LogUtil.d(TAG, "verifyOrderRequest  result=" + resp);
        return resp;
    }

    /**
     * The body uses the order's own user, player, game and order ids rather than the current
     * session, with channel fixed to "xsolla".
     */
    public static String consumeOrderRequest(FFOrder order) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", order.getUserId());
        params.put("gameUid", order.getPlayerId());
        params.put("appId", order.getGameId());
        params.put("orderId", order.getOrderId());
        params.put("channel", "xsolla");

        JSONObject postJsonData = OkHttpUtils.getPostJsonData(params);

        Log.d(TAG, Constant.consumeCallbackUrl + "consumeOrderRequest request=" + postJsonData);
        String resp = OkHttpUtils.syncPostRequest(Constant.consumeCallbackUrl, postJsonData, 30000L);
        Log.d(TAG, "consumeOrderRequest result=" + resp);
        return resp;
    }

    /**
     * Shares the name of the Map overload but posts to the order-status URL; appId comes from the
     * current SDK config, not from the order.
     */
    public static String verifyOrderRequest(FFOrder order) {

        Map<String, Object> params = new HashMap<>();
        params.put("appId", CpsSdk.getInstance().getConfig().getGameId());
        params.put("userId", order.getUserId());
        params.put("orderId", order.getOrderId());

        JSONObject postJsonData = OkHttpUtils.getPostJsonData(params);
        Log.d(TAG, Constant.paymentGetOrderStatus + " request=" + postJsonData);

        String resp = OkHttpUtils.syncPostRequest(Constant.paymentGetOrderStatus, postJsonData, 30000L);
        Log.d(TAG, "verifyOrderRequest result=" + resp);
        return resp;
    }
}
