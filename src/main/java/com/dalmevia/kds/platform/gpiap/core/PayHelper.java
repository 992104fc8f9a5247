/*
 * Sends payment requests to the game's payment server and returns the results either through
 * listener callbacks or as raw response strings. The two listener-based calls are posted to
 * ThreadPoolManager.EXECUTOR, so their listeners run on a worker thread. The FFOrder overloads and
 * the one-argument Map overload block the calling thread instead. Listener result codes are 0 for
 * success, the server's own code on a server error, 52005 when the create request body cannot be
 * built, 50001 when a response cannot be parsed, and 10000 when the response is empty. Static
 * fields here and in OkHttpUtils carry the last code, message and timing from the request to the
 * reporting step, and are cleared after a non-empty response.
 */
package com.dalmevia.kds.platform.gpiap.core;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

    public static final String TAG = "PayHelper";

    /**
     * Order id from the most recent successful createOrderRequest; each success overwrites it, and
     * failures leave it unchanged.
     */
    public static String currentOrderId;


    /**
     * Receives the create result: code 0 with a filled FFOrder on success, otherwise a non-zero
     * code, a message and a null order.
     */
    public interface CreateOrderListener {
        void onCreateOrder(int resultCode, String msg, FFOrder order);
    }

    /**
     * Receives the server's code and its "message" field, or 50001 or 10000 when parsing fails or
     * nothing comes back.
     */
    public interface VerifyOrderListener {
        void onVerifyOrder(int resultCode, String msg);
    }

    /**
     * Last response code (as a string) and last message, written by the async requests so the
     * reporting step after the try block can read them; both are reset to null once a non-empty
     * response has been handled.
     */
    private static String ret_code;
    private static String msg;


    /**
     * Builds the request body on the calling thread, then posts the request to the executor.
     * product must be non-null, since its fields are read both before and after the request.
     */
    public static void createOrderRequest(final FFProduct product, final CreateOrderListener createOrderListener) {
        // Starts from the app data JSON and adds account, player, game, channel and product fields
        // to it.
        final JSONObject json = FFAppData.toJSON();

        try {
            json.put("userId", CpsAccount.getInstance().getCurrentUserInfo().getUserId());
            json.put("gameUid", CpsSdk.getPlayer().getPlayerId());
            json.put("appId", CpsSdk.getInstance().getConfig().getGameId());
            // The same channel value fills both channel and packageChannel.
            json.put("channel", CPSChannelConfig.getInstance().getChannel());
            json.put("packageChannel",CPSChannelConfig.getInstance().getChannel());
            json.put("productId", product.getProductId());
            json.put("realProductId", product.getRealProductId());
            json.put("orderCurrency", product.getCurrency());
            json.put("developerPayload", product.getPayload());
        } catch (JSONException e) {
            if (createOrderListener != null) {
                createOrderListener.onCreateOrder(52005, "Create order request data Exception !", null);
            }
            e.printStackTrace();
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createOrder request==" + json);

                // Blocking post; an empty result is treated as a network failure below.
                String result = OkHttpUtils.syncPostRequest(Constant.paymentOrderUrl, json);

                Log.d(TAG, "createOrder result=" + result);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int ret_code = jsonObject.optInt("code");
                        // Only code 0 counts as success, and a response with no "code" also reads
                        // as 0 through optInt.
                        if (ret_code == 0) {
                            // Reading data with optString and parsing it again accepts it either
                            // as a nested object or as a JSON-encoded string. If data is absent,
                            // parsing fails and the catch reports 50001.
                            JSONObject data = new JSONObject(jsonObject.optString("data"));
                            String orderId = data.optString("orderId");
                            currentOrderId = orderId;
                            // Apart from orderId, the order is filled from the product and the
                            // current account, player and config, not from the response.
                            FFOrder orderInfo = new FFOrder();
                            orderInfo.setProductId(product.getProductId());
                            orderInfo.setProductName(product.getTitle());
                            orderInfo.setOrderId(orderId);
                            orderInfo.setPayload(product.getPayload());
                            orderInfo.setUserId(CpsAccount.getInstance().getCurrentUserInfo().getUserId());
                            orderInfo.setPlayerId(CpsSdk.getPlayer().getPlayerId());
                            orderInfo.setServerId(CpsSdk.getPlayer().getServerId());
                            orderInfo.setAmount(product.getAmount());
                            orderInfo.setCurrency(product.getCurrency());
                            orderInfo.setGameId(CpsSdk.getInstance().getConfig().getGameId());
                            orderInfo.setChannel(CPSChannelConfig.getInstance().getChannel());
                            orderInfo.setPackage_channel(CPSChannelConfig.getInstance().getChannel());
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(0, "", orderInfo);
                            }
                        }else {
                            if(createOrderListener != null) {
                                createOrderListener.onCreateOrder(ret_code, jsonObject.optString("msg"), null);
                            }
                        }
                        // The qualified names reach the static fields past the local ret_code.
                        // After the try, the plain names ret_code and msg refer to these statics,
                        // which the report reads.
                        PayHelper.ret_code = String.valueOf(ret_code);
                        PayHelper.msg = jsonObject.optString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PayHelper.msg ="JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        if (createOrderListener != null) {
                            createOrderListener.onCreateOrder(50001, "Parse create order data exception !", null);
                        }
                    }
                    // Reports the request's url, HTTP status, code, message and cost, then clears
                    // the shared timing and result fields so a later report does not reuse them.
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, msg,OkHttpUtils.cost, "1.0.65");
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                }else {
                    // An empty response gives code 10000 and skips both the report and the reset.
                    if (createOrderListener != null) {
                        createOrderListener.onCreateOrder(10000, "Network request exception !", null);
                    }
                }

            }
        });
    }


    /**
     * Posts the map as JSON on the executor and passes the server's code and "message" to the
     * listener, while the stored static message is read from "msg". No report is sent, but the
     * shared fields are still cleared.
     */
    public static void verifyOrderRequest(final Map<String, Object> data, final VerifyOrderListener verifyOrderListener) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                JSONObject json = OkHttpUtils.getPostJsonData(data);

                Log.d(TAG, "verifyOrder request=" + json);

                String result = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, json);

                Log.d(TAG, "verifyOrder result=" + result);

                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int ret_code = jsonObject.optInt("code");
                        String message = jsonObject.optString("message");
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(ret_code, message);
                        }
                        PayHelper.ret_code = String.valueOf(ret_code);
                        PayHelper.msg = jsonObject.optString("msg");
                    } catch (JSONException e) {
                        PayHelper.msg ="JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                        e.printStackTrace();
                        if (verifyOrderListener != null) {
                            verifyOrderListener.onVerifyOrder(50001, "Parse verify order data exception !");
                        }
                    }
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                }else {
                    if (verifyOrderListener != null) {
                        verifyOrderListener.onVerifyOrder(10000, "Verify order failed !");
                    }
                }

            }
        });
    }


    /**
     * Uses the same endpoint as the async overload but runs on the caller's thread with a 30000L
     * timeout argument, and returns the raw response unparsed.
     */
    public static String verifyOrderRequest(Map<String, Object> data) {

        JSONObject json = OkHttpUtils.getPostJsonData(data);

        LogUtil.d(TAG, "verifyOrderRequest  request=" + json);

        String result = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, json, 30000L);

        LogUtil.d(TAG, "verifyOrderRequest  result=" + result);

        return result;
    }

    /**
     * Blocking request that marks an order consumed on the server; channel comes from the current
     * config rather than from the order's stored channel.
     */
    public static String consumeOrderRequest(FFOrder orderInfo) {

        Map<String, Object> consumeParams = new HashMap<>();
        consumeParams.put("userId", orderInfo.getUserId());
        consumeParams.put("gameUid", orderInfo.getPlayerId());
        consumeParams.put("appId", orderInfo.getGameId());
        consumeParams.put("orderId", orderInfo.getOrderId());
        consumeParams.put("channel", CPSChannelConfig.getInstance().getChannel());

        JSONObject json = OkHttpUtils.getPostJsonData(consumeParams);

        Log.d(TAG, Constant.consumeCallbackUrl + "consumeOrderRequest request=" + json);

        String result = OkHttpUtils.syncPostRequest(Constant.consumeCallbackUrl, json, 30000L);

        Log.d(TAG, "consumeOrderRequest result=" + result);

        return result;
    }

    /**
     * Blocking order-status lookup; appId is taken from the current config, not from the order's
     * gameId, and the raw response is returned for the caller to parse.
     */
    public static String verifyOrderRequest(FFOrder orderInfo) {

        Map<String, Object> verifyParams = new HashMap<>();
        verifyParams.put("appId", CpsSdk.getInstance().getConfig().getGameId());
        verifyParams.put("userId", orderInfo.getUserId());
        verifyParams.put("orderId", orderInfo.getOrderId());

        JSONObject json = OkHttpUtils.getPostJsonData(verifyParams);

        Log.d(TAG, Constant.paymentGetOrderStatus + " request=" + json);

        String result = OkHttpUtils.syncPostRequest(Constant.paymentGetOrderStatus, json, 30000L);

        Log.d(TAG, "verifyOrderRequest result=" + result);

        return result;
    }
}
