/*
 * Verifies Google Play purchases with a backend and loads product details through the billing
 * library, reporting each outcome to analytics and to the payment listener. verifyOrder posts the
 * order and retries on empty responses, then hands the server code to consumeOrder. consumeOrder
 * finishes, queries or drops the order, and on success moves to gameIdOrderProcessing, which
 * either sends one consume request or polls getOrderState until the order reads consumed.
 * getProductDetails queries in-app products first and subscriptions only when some IDs were not
 * found, then merges both lists for convert. The static inapp and subs maps cache every fetched
 * ProductDetails for queryProductDetailsByProductId, and the static OkHttpUtils fields with
 * ret_code carry request metadata into the cost reports.
 */
package com.dalmevia.kds.platform.gpiap.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.core.utils.OkHttpUtils;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.gpiap.CpsGooglePlayIAP;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply billingManager, and every product query here calls it directly, so it has to
 * be set before getProductDetails or getProductDetail is used.
 */
public abstract class GooglePaySub {

    protected static final String TAG = "CPS_GooglePaySub";

    /**
     * Billing wrapper used for product queries, reconnection and the subscription support check;
     * nothing in this class assigns it.
     */
    protected BillingManager billingManager;

    /**
     * Caches in-app ProductDetails keyed by product ID; being static, it is shared by all
     * instances, and a later query for the same ID replaces the entry.
     */
    static Map<String, Object> inapp = new HashMap<>();
    /**
     * Subscription counterpart of inapp, filled by getProductDetailsSubs and getProductDetailSub
     * and read only as the fallback in queryProductDetailsByProductId.
     */
    static Map<String, Object> subs = new HashMap<>();

    /**
     * Written by getOrderState from its retry argument before it is read, so the initial 4 never
     * takes effect; it only holds the latest step of that recursion.
     */
    private int mRetry = 4;
    /**
     * Server code of the latest verify or consume response, read by the cost report in
     * gameIdOrderProcessing and reset to null after each cost report.
     */
    private String ret_code;


    /**
     * Callback for getProductDetail; it receives null when neither the in-app nor the subscription
     * query finds the product, or when a reconnection fails.
     */
    public interface GetProductDetailListener {
        void onProductDetail(ProductDetails productDetails);
    }

    /**
     * Synchronized on this instance, so verifications run one after another, and consumeOrder and
     * getOrderState run inside the lock; polling can hold it for many seconds. An empty response
     * makes the method call itself with retry minus one, so a first retry of 2 gives up to three
     * requests. When retry is 0, failure code 10000 is reported, but only for first-time
     * purchases; repair runs end silently.
     */
    public synchronized void verifyOrder(Context context, FFOrder order, boolean repair, int retry) {
        /**
         * Bi traffic local action
         */
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                CpsGooglePlayIAP.BI_PAYMENT_state_verifyorder,
                repair ? CpsGooglePlayIAP.BI_PAYMENT_SOURCE_REPAIR : CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                "",
                "",
                CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                order.getProductId(),
                "",
                order.getCurrency(),
                order.getOrderId(),
                order.getTransactionId(),
                order.getPayload(),
                "",
                "1.0.65");

        //发送订单
        Map<String, Object> params = formatRequestData(order);
        // Tells the server whether this is a first verification (1) or a repair run for a stored
        // order (0).
        params.put("is_first", repair ? 0 : 1);
        // Blocking request; a null or empty result counts as no response and leads to the retry
        // branch below.
        String data = PayHelper.verifyOrderRequest(params);
        // Read now, before the consume or status requests that consumeOrder may send overwrite them.
        String url = OkHttpUtils.url, httpStatus = OkHttpUtils.http_status, cost = OkHttpUtils.cost;
        if (!TextUtils.isEmpty(data)) {
            String msg;
            String verifyCode = null;
            try {
                JSONObject jsonObject = new JSONObject(data);
                // optInt gives 0 when the code key is missing, and consumeOrder handles 0 as the
                // success path.
                int code = jsonObject.optInt("code");
                msg = jsonObject.optString("msg");

                // On 30008 the stored order is deleted here, and consumeOrder still runs; it takes
                // its fallback branch, reports the code to the listener and deletes the order
                // again.
                if(code == 30008){
                    //db.deleteOrder
                    LogUtil.d(TAG, "verifyOrder,deleteOrder");
                    OperateDatabase.getInstance().deleteOrder(order.getOrderId());
                }

                // Set before consumeOrder, which may reach gameIdOrderProcessing. That method
                // overwrites this field and clears it, so the API-cost report below reads the copy
                // in verifyCode.
                ret_code = verifyCode = String.valueOf(code);
                consumeOrder(order, repair, code, msg);

            } catch (JSONException e) {
                e.printStackTrace();
                // The parse error becomes msg so the cost report below still carries a reason,
                // while verifyCode stays null.
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();

                // Only a first-time purchase tells the listener; a parse failure during repair is
                // logged and not surfaced.
                if (!repair) {
                    /**
                     * Bi traffic local action
                     */
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                            CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                            CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                            CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                            String.valueOf(10000),
                            "Parse verify order data failed",
                            CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                            CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                            order.getProductId(),
                            "",
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getTransactionId(),
                            order.getPayload(),
                            "",
                            "1.0.65");

                    // The order is passed as null because the response could not be read.
                    CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(
                            10000,
                            "Parse verify order data failed !", null);
                }
            }
            /**
             * Bi traffic for api cost
             */
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(
                    url,
                    httpStatus,
                    verifyCode,
                    msg,
                    cost,
                    "1.0.65");
            // Clears the shared request metadata after the report so no later report reuses it;
            // url is left as it is.
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            // Also clears the value gameIdOrderProcessing may have written during consumeOrder.
            ret_code = null;

        } else {
            // Only an empty response is retried; a response that fails to parse is not.
            if (retry > 0) {
                --retry;
                LogUtil.d(TAG, "processPurchases retry = " + retry);
                // Each attempt sends the verify analytics report again and rebuilds the request
                // params.
                verifyOrder(context, order, repair, retry);
            } else {
                if (!repair) {
                    /**
                     * Bi traffic local action
                     */
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                            CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                            CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                            CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                            String.valueOf(10000),
                            "Verify order failed",
                            CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                            CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                            order.getProductId(),
                            "",
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getTransactionId(),
                            order.getPayload(),
                            "",
                            "1.0.65");

                    // Same failure code as the parse case, but with a message that tells the
                    // listener no response arrived at all.
                    CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(
                            10000,
                            "Verify order failed !", null);
                }
            }
        }
    }

    /**
     * consumeOrder 根据校验返回码处理订单
     *
     * @param repair boolean ，是否重新走补单流程
     */
    private void consumeOrder(FFOrder mOrder, boolean repair, int code, String msg) {
        // Code 0 means the server accepted the purchase. The listener is told first, through
        // onRepairOrder for repair runs or onPayFinish otherwise, then a consume report is sent
        // and gameIdOrderProcessing consumes or polls.
        if (code == 0) {
            if (repair) {
                /**
                 * Bi traffic local action
                 */
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                        CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                        repair ? CpsGooglePlayIAP.BI_PAYMENT_SOURCE_REPAIR : CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                        CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                        String.valueOf(code),
                        "",
                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                        mOrder.getProductId(),
                        "",
                        mOrder.getCurrency(),
                        mOrder.getOrderId(),
                        mOrder.getTransactionId(),
                        mOrder.getPayload(),
                        "",
                        "1.0.65");

                // Repair runs report success through onRepairOrder with a fixed message rather
                // than the server's msg; the analytics report above also leaves the message empty.
                CpsGooglePlayIAP.getInstance().getPaymentListener().onRepairOrder(code,
                        "Repair order successful !", mOrder);
            } else {
                /**
                 * Bi traffic local action
                 */
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                        CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                        CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                        CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                        String.valueOf(code),
                        msg,
                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                        mOrder.getProductId(),
                        "",
                        mOrder.getCurrency(),
                        mOrder.getOrderId(),
                        mOrder.getTransactionId(),
                        mOrder.getPayload(),
                        "",
                        "1.0.65");

                // First-time purchases pass the server code and message straight to onPayFinish.
                CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(code, msg, mOrder);
            }

            /**
             * Bi traffic local action
             */
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                    CpsGooglePlayIAP.BI_PAYMENT_state_consume,
                    repair ? CpsGooglePlayIAP.BI_PAYMENT_SOURCE_REPAIR : CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                    CpsGooglePlayIAP.BI_PASSPORT_action_consume,
                    "" + code,
                    msg,
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                    mOrder.getProductId(),
                    "" + mOrder.getAmount(),
                    mOrder.getCurrency(),
                    mOrder.getOrderId(),
                    mOrder.getTransactionId(),
                    mOrder.getPayload(),
                    "1",
                    "1.0.65");
            // Runs after the listener is told, so the game hears of success before the consume
            // request or the polling delay.
            gameIdOrderProcessing(mOrder, repair);
        } else if (code == 30006) {
            //consume order query
            String queryResult = PayHelper.verifyOrderRequest(mOrder);
            // For 30006 the order's state is queried through the one-argument verifyOrderRequest;
            // an empty answer returns with the stored order and the listener left as they are.
            if (!TextUtils.isEmpty(queryResult)) {
                try {
                    JSONObject jsonObject = new JSONObject(queryResult);
                    int httpstatus = jsonObject.optInt("code");
                    String httpmsg = jsonObject.optString("msg");
                    String httpdata = jsonObject.optString("data");

                    // Data "verified" is handled like code 0, using the query's own code and
                    // message. Data "consumed" only drops the stored order, and any other data
                    // value keeps it.
                    if (httpstatus == 0) {
                        if (httpdata.equals("verified")) {
                            if (repair) {
                                /**
                                 * Bi traffic local action
                                 */
                                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                                        CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                                        repair ? CpsGooglePlayIAP.BI_PAYMENT_SOURCE_REPAIR : CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                                        CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                                        String.valueOf(httpstatus),
                                        "",
                                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                        mOrder.getProductId(),
                                        "",
                                        mOrder.getCurrency(),
                                        mOrder.getOrderId(),
                                        mOrder.getTransactionId(),
                                        mOrder.getPayload(),
                                        "",
                                        "1.0.65");

                                // Mirrors the code-0 repair branch; httpstatus is always 0 here.
                                CpsGooglePlayIAP.getInstance().getPaymentListener().onRepairOrder(httpstatus, "Repair order successful !", mOrder);

                            } else {
                                /**
                                 * Bi traffic local action
                                 */
                                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                                        CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                                        CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                                        CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                                        String.valueOf(httpstatus),
                                        httpmsg,
                                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                        mOrder.getProductId(),
                                        "",
                                        mOrder.getCurrency(),
                                        mOrder.getOrderId(),
                                        mOrder.getTransactionId(),
                                        mOrder.getPayload(),
                                        "",
                                        "1.0.65");

                                CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(httpstatus, httpmsg, mOrder);
                            }

                            /**
                             * Bi traffic local action
                             */
                            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                                    CpsGooglePlayIAP.BI_PAYMENT_state_consume,
                                    repair ? CpsGooglePlayIAP.BI_PAYMENT_SOURCE_REPAIR : CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                                    CpsGooglePlayIAP.BI_PASSPORT_action_consume,
                                    "" + httpstatus,
                                    httpmsg,
                                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                    mOrder.getProductId(),
                                    "" + mOrder.getAmount(),
                                    mOrder.getCurrency(),
                                    mOrder.getOrderId(),
                                    mOrder.getTransactionId(),
                                    mOrder.getPayload(),
                                    "1",
                                    "1.0.65");
                            // Same follow-up as for code 0, so a verified order goes on to be
                            // consumed or polled.
                            gameIdOrderProcessing(mOrder, repair);

                        } else if (httpdata.equals("consumed")) {
                            //db.deleteOrder
                            LogUtil.d(TAG, "consumeOrder,deleteOrder");
                            OperateDatabase.getInstance().deleteOrder(mOrder.getOrderId());
                        }
                    }
                    // Checked apart from the 0 branch, so on 10002 the order is deleted whatever
                    // the data says.
                    if (httpstatus == 10002) {
                        //db.deleteOrder
                        LogUtil.d(TAG, "consumeOrder,deleteOrder");
                        OperateDatabase.getInstance().deleteOrder(mOrder.getOrderId());
                    }
                } catch (JSONException e) {
                    // A parse failure here is only logged; the listener is not called and the
                    // order stays stored.
                    String errorMessage = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                    LogUtil.e(TAG, "message: " + errorMessage);
                }

            } else {
                return;
            }

        } else {
            /**
             * Bi traffic local action
             */
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(
                    CpsGooglePlayIAP.BI_PAYMENT_state_finish,
                    CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                    CpsGooglePlayIAP.BI_PAYMENT_action_verifyorder,
                    String.valueOf(code),
                    msg,
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                    mOrder.getProductId(),
                    "",
                    mOrder.getCurrency(),
                    mOrder.getOrderId(),
                    mOrder.getTransactionId(),
                    mOrder.getPayload(),
                    "", "1.0.65");

            // Any other code ends the purchase: the listener gets the server code and message, and
            // the stored order is deleted afterwards.
            CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(code, msg, mOrder);

            //db.deleteOrder
            LogUtil.d(TAG, "consumeOrder,deleteOrder");
            OperateDatabase.getInstance().deleteOrder(mOrder.getOrderId());
        }
    }


    /**
     * With offline enabled, one consume request is sent, the stored order is deleted whether or
     * not the response parses, and the cost report reads the OkHttpUtils fields this request has
     * just set. Otherwise getOrderState polls with 4 retries and deletes the order only once the
     * server reports it consumed.
     */
    public void gameIdOrderProcessing(FFOrder mOrder, boolean repair) {
        if (CpsSdk.getInstance().getConfig().isOfflineEnable()) {
            String result = PayHelper.consumeOrderRequest(mOrder);
            String msg;
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                msg = jsonObject.optString("msg");
                // Replaces the ret_code set by verifyOrder; if parsing fails, that earlier value
                // stays, so the report then carries the verify code.
                ret_code = String.valueOf(code);

            } catch (JSONException e) {
                msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
            }
            LogUtil.d(TAG, "consumeOrder, 删除数据库订单gameId==" + CpsSdk.getInstance().getConfig().getGameId());
            // Deletion comes before the report and does not depend on the consume result code.
            OperateDatabase.getInstance().deleteOrder(mOrder.getOrderId());

            /**
             * Bi traffic for api cost
             */
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(
                    OkHttpUtils.url,
                    OkHttpUtils.http_status,
                    ret_code,
                    msg,
                    OkHttpUtils.cost,
                    "1.0.65");
            // Reset after the report so no later report reuses this consume request's status or
            // cost.
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;

        } else {
            // Retry 4 means up to five status queries, each preceded by a three-second sleep,
            // about 15 seconds of sleep while the lock is held.
            getOrderState(mOrder, repair, 4);
        }
    }

    /**
     * Polls the order's server state: each call sleeps three seconds, then queries. A "consumed"
     * answer deletes the stored order and sends a cost report. Code 0 with any other data recurses
     * with one fewer retry until retry reaches 0. A non-zero code, an empty response or a parse
     * failure stops polling at once, with no listener call.
     */
    public synchronized void getOrderState(FFOrder mOrder, boolean repair, int retry) {
        Log.d(TAG, "======getOrderState: retry===" + retry);
        // Blocks the calling thread before every query, including the first.
        SystemClock.sleep(3000);
        //consume order query
        String queryResult = PayHelper.verifyOrderRequest(mOrder);
        if (!TextUtils.isEmpty(queryResult)) {
            try {
                JSONObject jsonObject = new JSONObject(queryResult);
                int httpstatus = jsonObject.optInt("code");
                String httpmsg = jsonObject.optString("msg");
                String httpdata = jsonObject.optString("data");

                if (httpstatus == 0) {
                    if (httpdata.equals("consumed")) {
                        //db.deleteOrder
                        LogUtil.d(TAG, "getOrderState,deleteOrder");
                        OperateDatabase.getInstance().deleteOrder(mOrder.getOrderId());

                        /**
                         * Bi traffic for api cost
                         */
                        BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(
                                OkHttpUtils.url,
                                OkHttpUtils.http_status,
                                "" + httpstatus,
                                httpmsg,
                                OkHttpUtils.cost,
                                "1.0.65");

                    } else {
                        // Copies retry into the field and then decrements it, so the next call
                        // gets retry minus one; with retry 1 one more query follows, with 0 none.
                        mRetry = retry;
                        if (mRetry > 0) {
                            --mRetry;
                            LogUtil.d(TAG, "processPurchases retry = " + retry);
                            getOrderState(mOrder, false, mRetry);
                        }
                    }
                }

            } catch (JSONException e) {
                String message = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
                LogUtil.e(TAG, "message: " + message);
            }

        } else {
            return;
        }
    }


    /**
     * Builds the verify request body from the order; verifyOrder adds is_first after this returns,
     * and clientIp is sent as an empty string.
     */
    private Map<String, Object> formatRequestData(FFOrder mOrder) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", mOrder.getUserId());
        params.put("gameUid", mOrder.getPlayerId());
        params.put("appId", mOrder.getGameId());
        params.put("channel", mOrder.getChannel());
        params.put("packageChannel",mOrder.getPackage_channel());
        params.put("orderId", mOrder.getOrderId());
        params.put("receiptData", mOrder.getReceipt());
        params.put("amount", mOrder.getAmount());
        params.put("currency", mOrder.getCurrency());
        params.put("clientIp", "");
        return params;
    }

    /**
     * Copies the IDs and payload from the requested product and takes price, currency, title and
     * description from the Google Play details. The price fields come from the one-time purchase
     * offer, which subscription details lack, so this serves in-app products.
     */
    protected FFProduct formatProductForOrder(FFProduct ffProduct, ProductDetails productDetails) {
        FFProduct product = new FFProduct();
        product.setProductId(ffProduct.getProductId());
        product.setRealProductId(ffProduct.getRealProductId());
        product.setPayload(ffProduct.getPayload());
        // Micros divided by one million as a float: 1990000 becomes 1.99, subject to float
        // rounding.
        product.setAmount(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0f);
        product.setCurrency(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        product.setPrice(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        product.setTitle(productDetails.getTitle());
        product.setDescription(productDetails.getDescription());
        return product;
    }


    /**
     * Results reach the listener through onLocalizedProducts: code 0 with the converted products,
     * or 52001 for an empty ID list, a failed query or a failed reconnection.
     */
    protected void getProductDetails(List<String> productIds) {
        if (productIds.isEmpty()) {
            // Answers at once without touching billingManager, so an empty list needs no billing
            // connection.
            CpsGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001, "Product IDs list is empty !", null);
            return;
        }

        billingManager.queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIds, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                    // Example: for IDs a, b and c, where only a and b are in-app products, 2
                    // results come back for 3 IDs, so a subscription query for all three IDs
                    // follows. If all three had come back, no subscription query would be made.
                    if (productIds.size() > list.size()) {
                        for (ProductDetails productDetails : list) {
                            inapp.put(productDetails.getProductId(), productDetails);
                        }

                        //检查 Google Billing 的当前版本是否支持订阅商品类型
                        if (billingManager.isSubscriptionSupported()) {
                            // Passes the in-app results along so getProductDetailsSubs can merge
                            // them with the subscriptions into one listener call.
                            getProductDetailsSubs(productIds, list);
                        } else {
                            Log.w(TAG, "Current device not support Subscription, So not query subscription product!");
                            // Without subscription support only the in-app results are converted,
                            // and IDs that were not found are simply absent.
                            convert(list);
                        }
                    } else {
                        for (ProductDetails productDetails : list) {
                            inapp.put(productDetails.getProductId(), productDetails);
                        }
                        // Taken when the result count matches or exceeds the ID count; no
                        // subscription query is made.
                        convert(list);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    //重连
                    billingManager.startBillingConnection(state -> {
                        LogUtil.d(TAG, "getProductDetails///state=" + state);
                        // After a reconnection the whole query is repeated; every further
                        // disconnect reconnects again, with no limit on attempts.
                        if (state) {
                            getProductDetails(productIds);
                        } else {
                            // Reports the debug message of the original disconnected result, not
                            // of the reconnection attempt.
                            CpsGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001,
                                    billingResult.getDebugMessage(), null);
                        }
                    });

                } else {
                    /**
                     * Bi traffic for get products failed!
                     */
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportProducts(
                            CpsGooglePlayIAP.BI_PAYMENT_SOURCE,
                            String.valueOf(billingResult.getResponseCode()),
                            "billingResult," + billingResult.getDebugMessage(),
                            "1.0.65");

                    // Other failures go both to analytics and to the listener with 52001.
                    CpsGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001,
                            billingResult.getDebugMessage(), null);
                }
            }
        });
    }

    /**
     * Queries subscription details for the full ID list and always ends in convert, even when this
     * query fails, so the in-app products are still delivered with code 0. Each subscription match
     * is cached in subs.
     */
    private void getProductDetailsSubs(List<String> productIds, List<ProductDetails> list) {
        billingManager.queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIds,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                subs.put(productDetails.getProductId(), productDetails);
                            }
                        } else {
                            Log.w(TAG, "Acquire  subs skuDetails failed !");
                        }

                        // Sizes the merged list up front, and a null list adds nothing. Example: 2
                        // in-app and 1 subscription result give a list of 3, with the in-app
                        // entries first.
                        int size = 0;
                        if (list != null) {
                            size += list.size();
                        }
                        // The subscription list is merged whenever it is non-null, even when the
                        // response code was not OK.
                        if (productDetailsList != null) {
                            size += productDetailsList.size();
                        }

                        List<ProductDetails> productDetails = new ArrayList<>(size);

                        if (list != null) {
                            productDetails.addAll(list);
                        }

                        if (productDetailsList != null) {
                            productDetails.addAll(productDetailsList);
                        }

                        convert(productDetails);
                    }
                });
    }

    /**
     * Reports code 0 with every converted product, including an empty list. The price of each
     * entry is read through its one-time purchase offer; subscription details have none, so they
     * come without a price. An amount example: 4990000 micros becomes 4.99.
     */
    private void convert(List<ProductDetails> productDetails) {
        List<FFProduct> products = new ArrayList<>();
        for (ProductDetails details : productDetails) {
            FFProduct product = new FFProduct();
            product.setProductId(details.getProductId());
            product.setTitle(details.getTitle());
            product.setDescription(details.getDescription());
            if (details.getOneTimePurchaseOfferDetails() != null) {
                product.setPrice(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                product.setCurrency(details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                product.setAmount(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0f);
            }
            products.add(product);
        }
        CpsGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(0,
                "Acquire product details successful !", products);
    }


    /**
     * Reads only the caches filled by the query methods, in-app first, then subscriptions, and
     * returns null when neither holds the ID, for example before any query has completed. The
     * catch turns a failed cast into a null result.
     */
    protected ProductDetails queryProductDetailsByProductId(String productId) {
        ProductDetails productDetails = null;
        try {
            productDetails = (ProductDetails) inapp.get(productId);
            if (productDetails == null) {
                productDetails = (ProductDetails) subs.get(productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productDetails;
    }


    /**
     * 先查询 inapp 商品，查询失败时再查询 subs 商品，结果异步回调给 skuDetailListener。
     */
    protected void getProductDetail(String productId, GetProductDetailListener skuDetailListener) {
        // Success needs an OK code and a non-empty list, and only the first entry is cached and
        // used. A disconnect reconnects and repeats the in-app query; any other failure, including
        // an OK response with no matches, falls through to the subscription query.
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        billingManager.queryProductDetailsAsync(BillingClient.ProductType.INAPP, skuList,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null && skuDetailsList.size() > 0) {

                            ProductDetails productDetails = skuDetailsList.get(0);
                            // Caches the details under the ID they report, so
                            // queryProductDetailsByProductId can find them later without a new
                            // query.
                            inapp.put(productDetails.getProductId(), productDetails);
                            skuDetailListener.onProductDetail(productDetails);

                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            LogUtil.d(TAG, "queryProductDetailsAsync///Google Play 服务断开");
                            //重连
                            billingManager.startBillingConnection(state -> {
                                LogUtil.d(TAG, "getProductDetail///state=" + state);

                                // A failed reconnection ends the lookup with null, and no
                                // subscription query is made.
                                if (state) {
                                    getProductDetail(productId, skuDetailListener);
                                } else {
                                    skuDetailListener.onProductDetail(null);
                                }
                            });
                        } else {
                            //检查 Google Billing 的当前版本是否支持订阅商品类型
                            if (billingManager.isSubscriptionSupported()) {
                                getProductDetailSub(productId, skuDetailListener);
                            } else {
                                Log.w(TAG, "Current device not support Subscription, So not query subscription product!");

                                skuDetailListener.onProductDetail(null);
                            }
                        }
                    }
                });
    }

    /**
     * Last step of getProductDetail: it caches and passes on the first subscription match, or logs
     * the debug message and passes null on any failure or empty result. Unlike the in-app query,
     * it does not reconnect on a disconnect.
     */
    private void getProductDetailSub(String productId, GetProductDetailListener skuDetailListener) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        billingManager.queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.size() > 0) {
                    ProductDetails productDetails = skuDetailsList.get(0);
                    subs.put(productDetails.getProductId(), productDetails);

                    skuDetailListener.onProductDetail(productDetails);
                } else {
                    Log.e(TAG, billingResult.getDebugMessage());
                    skuDetailListener.onProductDetail(null);
                }
            }
        });
    }
}
