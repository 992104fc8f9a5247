/*
 * Runs in-app purchases through Xsolla. pay checks state, startPayment creates a server order,
 * stores it locally, fetches a payment token and opens the Xsolla pay station, and the station's
 * callbacks settle the result. Orders are checked with XsollaPayHelper.verifyOrderRequest, whose
 * JSON fields code, msg and data decide whether to deliver, delete, retry or report failure, and
 * every step reports an event through BiReportUtil with results going to the GlobalPayListener.
 * initXsollaPlay must run before anything else, and enterGame starts a one-minute timer that
 * repairs the current player's unsettled local orders. The singleton's shared state is mDisposed,
 * which blocks a second purchase while one is open, mProcessOrder, which keeps the timer off an
 * order being verified, and trackingOrders plus orderLocks, which keep status polls for one order
 * from overlapping.
 */
package com.dalmevia.kds.platform.xsolla.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.payment.GlobalPayListener;
import com.dalmevia.kds.core.utils.FFNetUtils;
import com.dalmevia.kds.core.utils.FFUtils;
import com.dalmevia.kds.core.utils.Logger;
import com.dalmevia.kds.core.utils.OkHttpUtils;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabaseXsolla;
import com.xsolla.android.inventory.XInventory;
import com.xsolla.android.payments.XPayments;
import com.xsolla.android.payments.callbacks.PayStationClosedCallback;
import com.xsolla.android.payments.callbacks.StatusReceivedCallback;
import com.xsolla.android.payments.data.AccessToken;
import com.xsolla.android.payments.entity.response.InvoicesDataResponse;
import com.xsolla.android.payments.ui.ActivityType;
import com.xsolla.android.store.XStore;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class XsollaManager {
    private static String TAG = "XsollaManager";
    private static XsollaManager instance;
    /**
     * Static and replaced on every initXsollaPlay call, even after initialization;
     * queryProductDetails, the network check in handleValidOrders and showLoading all read it, so
     * they need initXsollaPlay to have run.
     */
    private static Activity mActivity;
    /**
     * 购买结果回调接口
     */
    private GlobalPayListener mPaymentListener;

    /**
     * Source tag for BI reports; verify and consume reports switch to the repair tag when isRepair
     * is true.
     */
    public static String BI_PAYMENT_SOURCE = "xsolla";
    public static String BI_PAYMENT_SOURCE_REPAIR = "repair";

    /**
     * The action and state strings below are passed as the first and third arguments of
     * OnReportPayment to mark which purchase step an event belongs to.
     */
    public static String BI_PAYMENT_action_billingclient = "billingclient";
    public static String BI_PAYMENT_state_billingclient = "billingclient";

    public static String BI_PAYMENT_action_createorder = "createorder";
    public static String BI_PAYMENT_state_createorder = "createorder";

    public static String BI_PAYMENT_action_verifyorder = "verifyorder";
    public static String BI_PAYMENT_state_verifyorder = "verifyorder";

    public static String BI_PASSPORT_action_user = "user";
    public static String BI_PASSPORT_action_device = "device";
    public static String BI_PASSPORT_action_consume = "consume";
    public static String BI_PAYMENT_state_consume = "consume";
    public static String BI_PAYMENT_state_start = "start";
    public static String BI_PAYMENT_state_finish = "finish";
    /**
     * Set only after the stores, the VmPurchase/ViFragment pair and the order database are ready;
     * pay answers 52001 while it is false.
     */
    boolean mInitialized = false;
    private FFProduct mProduct;
    /**
     * Busy flag. pay sets it when it accepts a purchase, and each failure branch, the pay station
     * closing, a status callback or an empty token clears it; a pay call made while it is true is
     * only reported with -1.
     */
    private boolean mDisposed = false;
    /**
     * Order that processPurchases' worker is verifying; handleValidOrders skips an order equal to
     * it, so the timer does not verify the same order in parallel.
     */
    private FFOrder mProcessOrder;
    private ProgressDialog mProgressDialog = null;
    /**
     * Carries the consume response code from parsing to the API-cost report in
     * gameIdOrderProcessing, then reset to null.
     */
    private String ret_code;
    /**
     * Created once by startTimer; later calls see it non-null and add no second timer.
     */
    private Timer mTimer;
    /**
     * Order ids being status-tracked; checked before the first poll and removed when an order
     * settles or polling gives up.
     */
    private final ConcurrentHashMap<String, Boolean> trackingOrders = new ConcurrentHashMap<>();
    /**
     * Per-order busy flags for getOrderStatus. Entries are removed when an order settles, so a
     * later poll for that id starts with a fresh, unset flag.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> orderLocks = new ConcurrentHashMap<>();
    /**
     * Main-looper handler for delayed status polls. A DONE invoice clears all of its pending
     * callbacks, for every order, not only the one that finished.
     */
    private final Handler orderStatusHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the single instance lazily on first call; the null check and creation are not
     * synchronized.
     */
    public static XsollaManager getInstance() {
        if (instance == null) {
            instance = new XsollaManager();
        }
        return instance;
    }

    /**
     * Init Xsolla SDK
     *
     * @param activity          activity
     * @param paymentCallbackListener 事件监听
     */
    public void initXsollaPlay(Activity activity, GlobalPayListener paymentCallbackListener) {
        // Activity and listener are rebound on every call, before the init guard, so a later call
        // with a new activity takes effect even when already initialized.
        mActivity = activity;
        mPaymentListener = paymentCallbackListener;
        FFUtils.getSHA1(activity);

        // Repeat calls stop here; the Xsolla setup below runs once per process.
        if (mInitialized) return;
        Logger.d(TAG, "init: Xsolla_AppId===" + CPSChannelConfig.getInstance().getXsolla_AppId());
        // 对接配置文件检查没写xsolla就不init
        if (TextUtils.isEmpty(CPSChannelConfig.getInstance().getXsolla_AppId())) return;
        // The empty case returned above, but a non-numeric app id makes Integer.parseInt throw
        // NumberFormatException here. The empty second argument is replaced with the order's info
        // in startPayment.
        XStore.init(Integer.parseInt(CPSChannelConfig.getInstance().getXsolla_AppId()), "");
        XInventory.init(Integer.parseInt(CPSChannelConfig.getInstance().getXsolla_AppId()), "");
        // Built here so queryProductDetails has a ViFragment; startPayment builds fresh ones for
        // each purchase.
        vmPurchase = new VmPurchase(mActivity.getApplication());
        viFragment = new ViFragment();
        // The order database must exist before pay inserts orders or the timer queries them.
        OperateDatabaseXsolla.getInstance().createDbHelper(activity);
        // Set last, so any exception above leaves the manager uninitialized and a later call
        // retries the whole setup.
        mInitialized = true;
    }

    public void enterGame(){
        // Starts the minute repair scan; calling again does nothing because startTimer keeps one
        // Timer.
        startTimer();
    }

    public void queryProductDetails(List<String> productIdList) {
        // Runs on the UI thread and needs viFragment, which exists only after a successful
        // initXsollaPlay.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viFragment.getProductDetails(productIdList);
            }
        });
    }

    private VmPurchase vmPurchase;
    private ViFragment viFragment;

    /**
     * 创建订单并购买商品
     *
     * @param product 购买商品对象
     */
    public void pay(Activity activity, FFProduct product) {
        mProduct = product;
        // The checks below run in a fixed order: busy flag, initialization, login; the first that
        // fails ends the call.
        Logger.d(TAG, "Execute flexion pay method. product=" + product.toString() + ",mDisposed =" + mDisposed);

        /*****************上报支付订单开始**********************************/
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_start, BI_PAYMENT_SOURCE, "", "", "", "", "",
                product.getProductId(), "", "", "", "", "", "", "1.0.65");
        /*****************上报支付订单开始**********************************/

        if (mDisposed) {
            // A purchase is already open: only a finish report with -1 is sent, and the listener
            // is not called.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                    BI_PASSPORT_action_user, String.valueOf(-1), "user disposed", "", "",
                    product.getProductId(), "", "", "", "", "", "", "1.0.65");
            return;
        }
        // Claimed before the remaining checks, so each failing branch below must clear it again or
        // every later pay would be dropped.
        mDisposed = true;

        // 52001 reaches the game only when a listener is set; the busy flag is cleared either way.
        if (!mInitialized) {
            Logger.d(TAG, "CpsFlexionPay is not initialize, Can't perform operation: pay");
            if (mPaymentListener != null) {
                /*****************上报支付订单结束***************************/
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                        BI_PASSPORT_action_device, String.valueOf(52001), "repository",
                        "", "", product.getProductId(), "", "", "", "", "", "", "1.0.65");
                /*****************上报结束***************************************/
                mPaymentListener.onPayFinish(52001, "Payment init failed, Repository is null, possible device not support xsolla service.", null);
            }
            mDisposed = false;
            return;
        }

        // Needs both an SDK user id and a player id; either one empty gives 21001.
        if (TextUtils.isEmpty(CpsAccount.getInstance().getCurrentUserInfo().getUserId()) ||
                TextUtils.isEmpty(CpsSdk.getPlayer().getPlayerId())) {
            Logger.i(TAG, "User not login or not enter game.");
            if (mPaymentListener != null) {
                /*****************上报支付订单结束***************************/
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                        BI_PASSPORT_action_user, String.valueOf(21001), "not login or not enter game",
                        "", "", product.getProductId(), "", "", "", "", "", "", "1.0.65");
                /*****************上报结束***************************************/
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }

        // The busy flag stays set from here; startPayment's callbacks are what clear it.
        startPayment(activity,product);
    }

    /**
     * Settles the order held in XsollaPayHelper.ffOrder after a DONE invoice: writes it to the
     * local table, reads the stored row back, and verifies it in the background only when it
     * belongs to the current player. A null ffOrder does nothing at all.
     */
    private void processPurchases(boolean isRepair) {
        if (null != XsollaPayHelper.ffOrder) {
            FFOrder order;
            // Update first, then query, so the row read back (used for the player check and the
            // listener) includes the payment data.
            int fCount = OperateDatabaseXsolla.getInstance().updateOrder(XsollaPayHelper.ffOrder);
            Logger.d(TAG, "Update order count=" + fCount);
            order = OperateDatabaseXsolla.getInstance().queryOrder(XsollaPayHelper.ffOrder);

            // A missing row ends here without verification or listener call.
            if (order == null) {
                Logger.e(TAG, "数据库错误 order=null");
                return;
            } else {
                Logger.d(TAG, "processPurchases order===" + order.toString());
                // Another player's order stays in the table untouched; the timer handles it only
                // while that player id is current.
                if (!CpsSdk.getPlayer().getPlayerId().equals(order.getPlayerId())) {
                    return;
                }
            }
            // 在线程池中校验订单
            ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Set inside the worker so the timer skips this order until verifyOrder
                    // returns; verifyOrder is synchronized, so it also waits for any timer
                    // verification already running.
                    mProcessOrder = order;
                    if (isRepair) {
                        Logger.d(TAG, "processPurchases isRepair = " + isRepair);
                        // Repair: retry 0, one request only.
                        verifyOrder(XsollaPayHelper.ffOrder, true, 0);
                    } else {
                        Logger.d(TAG, "processPurchases isRepair = " + isRepair);
                        // Normal purchase: retry 2, up to three requests with 3 s sleeps between
                        // them.
                        verifyOrder(XsollaPayHelper.ffOrder,false,2);
                    }
                    mProcessOrder = null;
                }
            });
            // Called right after the worker is queued, without waiting for verification; delivery
            // happens later through onPayFinish in consumeOrder.
            mPaymentListener.onPurchasedFinish(order);
        }
    }

    private void startPayment(Activity activity, FFProduct product) {
        // Reports the order-creation step with account ids and product price before the request.
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_createorder, BI_PAYMENT_SOURCE,
                "", "", "", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                product.getProductId(), product.getPrice(), product.getCurrency(), "", "", "", "", "1.0.65");

        XsollaPayHelper.createOrderRequest(product, new XsollaPayHelper.CreateOrderListener() {
            @Override
            public void onCreateOrder(int rspCode, String data, FFOrder order) {
                // All handling of the create-order result runs on the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs rspCode 0 and a non-null order; anything else goes to the
                        // failure branch with the server's rspCode.
                        if (rspCode == 0 && order != null) {
                        // 3.插入数据库(返回订单号插入数据库)
                            long insertCount = OperateDatabaseXsolla.getInstance().insertOrder(order);
                            // The order is stored before payment so the minute timer can find and
                            // verify it later even if this flow never completes; a failed insert
                            // ends with 10001.
                            if (insertCount <= 0) {
                                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                                        BI_PAYMENT_action_createorder, String.valueOf(10001), "insert Order failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(), product.getCurrency(),
                                        "", "", "", "", "1.0.65");
                                if (mPaymentListener != null) {
                                    mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                                }
                                mDisposed = false;
                                return;
                            }else {
                                if (TextUtils.isEmpty(order.getOrderInfo())) {
                                    // Without order info no pay station can open: the purchase ends here.
                                    if (mPaymentListener != null) {
                                        mPaymentListener.onPayFinish(50001, "Create order data has no order info !", null);
                                    }
                                    mDisposed = false;
                                    return;
                                }
                                // Stores are re-initialised with this order's info as the second
                                // argument, and new VmPurchase/ViFragment instances are made for
                                // this purchase.
                                XStore.init(Integer.parseInt(CPSChannelConfig.getInstance().getXsolla_AppId()), order.getOrderInfo());
                                XInventory.init(Integer.parseInt(CPSChannelConfig.getInstance().getXsolla_AppId()), order.getOrderInfo());
                                vmPurchase = new VmPurchase(activity.getApplication());
                                viFragment = new ViFragment();

                            // 发起支付请求
                                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_billingclient, BI_PAYMENT_SOURCE,
                                        BI_PAYMENT_action_billingclient, "", "", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                        product.getProductId(), product.getPrice(), product.getCurrency(), order.getOrderId(), "",
                                        "", "", "1.0.65");
                                // The callback receives a payment token string; a non-empty token
                                // opens the pay station, an empty one only clears the busy flag
                                // with no listener call.
                                vmPurchase.startPurchase(false,product.getProductId(),1, new Function1<String, Unit>() {
                                    @Override
                                    public Unit invoke(String token) {
                                        if (!token.isEmpty()) {
                                            Log.e(TAG, "pay: getPaymentToken===" + token);
                                            // Built for production (isSandbox false) and opened as
                                            // a trusted web activity; the two callbacks below
                                            // carry the outcome.
                                            Intent intent = XPayments.createIntentBuilder(activity)
                                                    .accessToken(new AccessToken(token))
                                                    .isSandbox(false)
                                                    .setActivityType(ActivityType.TRUSTED_WEB_ACTIVITY)
                                                    .setPayStationClosedCallback(new PayStationClosedCallback() {
                                                        @Override
                                                        public void onSuccess(boolean manually) {
                                                            Log.d(TAG, "PayStationClosedCallback is fired. isManually = " + manually);
                                                            // Cleared on any close so a new pay can start.
                                                            mDisposed = false;
                                                            // Only a manual close starts status polling; a
                                                            // non-manual close just clears the busy flag.
                                                            if(manually) {
                                                                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                                                                        BI_PAYMENT_action_billingclient,"", "支付关闭开始轮循查询订单",
                                                                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                                                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                                                        order.getProductId(), "" + order.getAmount(), order.getCurrency(),
                                                                        order.getOrderId(), order.getTransactionId(), order.getPayload(),"1", "1.0.65");
                                                                // 52002 tells the game the station closed; it is not
                                                                // final, since polling may still deliver the order
                                                                // through setOrderStatusCallback.
                                                                XsollaManager.getInstance().getPaymentListener().onPayFinish(52002, "PayStationClosedCallback is fired.", null);
                                                                // Waits 5 s before the first poll. An order id
                                                                // already in trackingOrders is not polled again.
                                                                // Posted on orderStatusHandler, so a DONE invoice
                                                                // cancels it.
                                                                orderStatusHandler.postDelayed(() -> {
                                                                    if (!trackingOrders.containsKey(order.getOrderId())) {
                                                                        getOrderStatus(order, 1);
                                                                    }
                                                                }, 5000);
                                                            }
                                                        }
                                                    })
                                                    .setStatusReceivedCallback(new StatusReceivedCallback() {
                                                        @Override
                                                        public void onSuccess(InvoicesDataResponse response) {
                                                            Log.d(TAG, "StatusReceivedCallback is fired. Result data = " + response);
                                                            // Reports the raw invoice response as a
                                                            // billing-client event before the statuses are
                                                            // examined.
                                                            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_billingclient, BI_PAYMENT_SOURCE,
                                                                    "pay_callback", "", response.toString(),
                                                                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                                                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                                                    product.getProductId(), product.getPrice(), product.getCurrency(), order.getOrderId(),
                                                                    "", order.getPayload(), "","1.0.65");
                                                            mDisposed = false;
                                                            // Each invoice is handled separately, so a response
                                                            // with several DONE invoices calls processPurchases
                                                            // several times.
                                                            for (InvoicesDataResponse.InvoiceData data : response.getInvoicesData()) {
                                                                InvoicesDataResponse.Status status = data.getStatus();
                                                                if (status == null) {
                                                                    continue;
                                                                }
                                                                switch (status) {
                                                                    case DONE:
                                                                    // Poll state for this order is cleared and pending
                                                                    // polls cancelled before settling, so a poll started
                                                                    // by a manual close does not also deliver it.
                                                                    Logger.d(TAG, "支付成功，订单号: " + order.getOrderId());
                                                                    orderLocks.remove(order.getOrderId());
                                                                    trackingOrders.remove(order.getOrderId());
                                                                    orderStatusHandler.removeCallbacksAndMessages(null);
                                                                    processPurchases(false);
                                                                    break;
                                                                    case ERROR:
                                                                    case DENIED:
                                                                    case LOST:
                                                                        // ERROR, DENIED and LOST each send 52005 with the
                                                                        // invoice id; the local order row is not deleted
                                                                        // here.
                                                                        String errorMessage = "Payment failed for invoice: " + data.getInvoiceId();
                                                                    Log.e(TAG, "Invoice payment FAILED: " + data.getInvoiceId());
                                                                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                                                                            BI_PAYMENT_action_billingclient, "52005", errorMessage,
                                                                            CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                                                            CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                                                                            "", "", "",
                                                                            "", "", "", "","1.0.65");
                                                                    getPaymentListener().onPayFinish(52005, errorMessage, null);
                                                                    break;
                                                                    default:
                                                                    // Any other status is only logged.
                                                                    Log.w(TAG, "Unknown payment status: " + data.getStatus());
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    })
                                                    .build();
                                            // Request code 1; the result arrives through the
                                            // callbacks above.
                                            activity.startActivityForResult(intent, 1);
                                        }
                                        else{
                                            Log.e(TAG, "Failed to get payment token");
                                            mDisposed = false;
                                        }
                                        return Unit.INSTANCE;
                                    }
                                });

                            }
                        } else {
                            // Create-order failure: the server's rspCode is passed unchanged to
                            // the listener.
                            mDisposed = false;
                            // 2.创建订单失败
                            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                                    BI_PAYMENT_action_createorder, String.valueOf(rspCode), "create order failede", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(),product.getCurrency(),
                                    "", "", "", "", "1.0.65");
                            if (mPaymentListener != null) {
                                mPaymentListener.onPayFinish(rspCode, "create order failed", null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Polls the server for an order after a manual pay-station close, starting with retry 1. Each
     * call takes the order's flag with compareAndSet, so a second poll for the same order while
     * one is queued or running is skipped; the flag is released when the pool task ends.
     */
    public void getOrderStatus(FFOrder order, int retry) {
        Log.d(TAG, "======getOrderStatus: getOrderId===" + order.getOrderId() + ";retry=" + retry);
        AtomicBoolean lock = getOrderLock(order.getOrderId());
        if (lock == null || !lock.compareAndSet(false, true)) {
            Log.d(TAG, "订单正在处理中，跳过: " + order.getOrderId());
            return;
        }
        // Checked after the flag is taken; removing the lock entry here also discards the set
        // flag, and the order's local row is deleted.
        if (retry > 5) {
            Logger.d(TAG, "已达到最大重试次数。删除订单: " + order.getOrderId());
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                    BI_PAYMENT_action_billingclient, "52002", "支付关闭轮循查询订单失败，删除订单",
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                    "", "", "",
                    order.getOrderId(), "", "", "","1.0.65");
            orderLocks.remove(order.getOrderId());
            trackingOrders.remove(order.getOrderId());
            OperateDatabaseXsolla.getInstance().deleteOrder(order.getOrderId());
            return;
        }
        // 在线程池中查询订单状态
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool because verifyOrderRequest returns the response body directly.
                String verifyBody = XsollaPayHelper.verifyOrderRequest(order);
                // Empty body: the flag is released and no further poll is scheduled.
                if (TextUtils.isEmpty(verifyBody)) {
                    releaseOrderLock(order.getOrderId());
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(verifyBody);
                    int code = jsonObject.optInt("code");
                    String rsp_msg = jsonObject.optString("msg");
                    String data = jsonObject.optString("data");
                    // A non-zero code ends polling; the return still runs the finally block, which
                    // releases the flag.
                    if (code != 0) {
                        return;
                    }
                    // 'verified' delivers through setOrderStatusCallback and 'consumed' only
                    // clears poll state; both remove the entries, so releaseOrderLock in finally
                    // finds none. Any data other than these and 'pending' ends polling without
                    // deleting the row.
                    if ("verified".equals(data) || "consumed".equals(data)) {
                        Logger.d(TAG, "Order verified, no need to delete: " + order.getOrderId());
                        if("verified".equals(data)){
                            setOrderStatusCallback(order, false, code, rsp_msg);
                        }
                        orderLocks.remove(order.getOrderId());
                        trackingOrders.remove(order.getOrderId());
                    } else if (data.equals("pending")) {
                        // 计算下次重试的延迟时间（指数退避）
                        long nextDelay = (long) (3000 * Math.pow(2, retry - 1)); // 2^(retry-1) * 3000ms
                        // Delay doubles from 3 s: retry 1 waits 3000 ms, 2 waits 6000, 3 waits
                        // 12000, 4 waits 24000, 5 waits 48000, and the call with retry 6 hits the
                        // limit. The flag is released in finally before the delayed call runs, so
                        // the next poll can take it.
                        Logger.d(TAG, "订单仍在 pending 状态, 第 " + retry + " 次重试，" + nextDelay + "ms 后重试: " + order.getOrderId());

                        // 使用Handler安排下次检查
                        orderStatusHandler.postDelayed(() -> getOrderStatus(order, retry + 1), nextDelay);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "JSON解析异常: " + e.getMessage());
                } finally {
                    releaseOrderLock(order.getOrderId());
                }
            }
        });
    }

    /**
     * Returns the order's flag, creating an unset one if absent. From API 24 computeIfAbsent does
     * this atomically on the ConcurrentHashMap; earlier versions lock the map so two threads
     * cannot create different flags for one id.
     */
    private AtomicBoolean getOrderLock(String orderId) {
        //根据系统版本选择不同的实现
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return orderLocks.computeIfAbsent(orderId, k -> new AtomicBoolean(false));
        } else {
            synchronized (orderLocks) {
                AtomicBoolean lock = orderLocks.get(orderId);
                if (lock == null) {
                    lock = new AtomicBoolean(false);
                    orderLocks.put(orderId, lock);
                }
                return lock;
            }
        }
    }

    /**
     * Clears the flag but keeps the entry; an id already removed on settle is ignored.
     */
    private void releaseOrderLock(String orderId) {
        synchronized (orderLocks) {
            AtomicBoolean lock = orderLocks.get(orderId);
            if (lock != null) {
                lock.set(false);
            }
        }
    }

    /**
     * Tells the game to deliver the order, reports the consume event, then settles the order as the
     * other delivery paths do. Polling calls this when it finds the order "verified".
     */
    public void setOrderStatusCallback(FFOrder order, boolean isRepair, int rspCode, String retMsg) {
        Logger.d(TAG, "setOrderStatusCallback: OrderId" + order.getOrderId());
        //回调给游戏,发货
        mPaymentListener.onPayFinish(rspCode, retMsg, order);
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_consume, isRepair ?
                        BI_PAYMENT_SOURCE_REPAIR : BI_PAYMENT_SOURCE, BI_PASSPORT_action_consume,
                "" + rspCode, retMsg, CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "" + order.getAmount(),
                order.getCurrency(), order.getOrderId(), order.getTransactionId(), order.getPayload(), "1", "1.0.65");
        // Passes isRepair on; gameIdOrderProcessing uses it when it must wait for the consumed
        // state.
        gameIdOrderProcessing(order, isRepair);
    }

    /**
     * 校验订单
     *
     * @param order
     * @param isRepair
     */
    public synchronized void verifyOrder(FFOrder order, final boolean isRepair, final int retry) {
        /*****************上报三方验证订单***************************/
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_verifyorder, isRepair ? BI_PAYMENT_SOURCE_REPAIR : BI_PAYMENT_SOURCE,
                BI_PAYMENT_action_verifyorder, "", "", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                order.getProductId(), "", order.getCurrency(),
                order.getOrderId(), order.getTransactionId(), "", "", "1.0.65");
        /*****************上报结束***************************************/
        String verifyBody = XsollaPayHelper.verifyOrderRequest(order);
        // An empty body reports 10000 at once and never retries, even with retry above 0; the
        // local row is kept.
        if (TextUtils.isEmpty(verifyBody)) {
            /*****************上报三方验证订单***************************/
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                    BI_PAYMENT_action_verifyorder, String.valueOf(10000), "Verify order failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "", order.getCurrency(),
                    order.getOrderId(), order.getTransactionId(), "", "", "1.0.65");
            /*****************上报结束***************************************/
            mPaymentListener.onPayFinish(10000, "Verify order failed !", null);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(verifyBody);
            int code = jsonObject.optInt("code");
            String rsp_msg = jsonObject.optString("msg");
            String data = jsonObject.optString("data");
            // Code 0 with 'verified' delivers via consumeOrder; 'consumed' means the order was
            // already handled, so only the local row is deleted; any other data is retried.
            if (code == 0) {
                if (data.equals("verified")) {
                    consumeOrder(order, isRepair, code, rsp_msg);
                } else if (data.equals("consumed")) {
                    Logger.d(TAG, "consumeOrder,deleteOrder");
                    OperateDatabaseXsolla.getInstance().deleteOrder(order.getOrderId());
                } else {
                    // Retries recurse on the same thread after a 3 s sleep while holding this
                    // method's lock. Example, retry 2: requests at retry 2, 1 and 0, with 6 s of
                    // sleeps in between.
                    if (retry > 0) {
                        int newRetry = retry - 1;
                        Logger.d(TAG, "processPurchases retry = " + newRetry);
                        SystemClock.sleep(3000);
                        verifyOrder(order, isRepair, newRetry);
                    } else {
                        // Out of retries: a normal purchase reports 10000; a repair stays silent
                        // and keeps the row for the next timer pass.
                        if (!isRepair) {
                            /*****************上报三方验证订单***************************/
                            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                                    BI_PAYMENT_action_verifyorder, String.valueOf(10000), "Verify order failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "", order.getCurrency(),
                                    order.getOrderId(), order.getTransactionId(), order.getPayload(), "", "1.0.65");
                            /*****************上报结束***************************************/
                            getInstance().getPaymentListener().onPayFinish(10000, "Verify order failed !", null);
                        }
                    }
                }
            } else {
                /*****************上报三方验证订单***************************/
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                        BI_PAYMENT_action_verifyorder, String.valueOf(10000), "Verify order failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                        CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "", order.getCurrency(),
                        order.getOrderId(), order.getTransactionId(), order.getPayload(), "", "1.0.65");
                /*****************上报结束***************************************/
                getInstance().getPaymentListener().onPayFinish(10000, "Verify order failed !", null);
            }
        } catch (JSONException e) {
            // Like a non-zero code, a parse failure reports 10000 to the listener even for
            // repairs, and the row is kept.
            String message = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
            Logger.e(TAG, "message: " + message);
            /*****************上报三方验证订单***************************/
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                    BI_PAYMENT_action_verifyorder, String.valueOf(10000), "Parse verify order data failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "", order.getCurrency(),
                    order.getOrderId(), order.getTransactionId(), order.getPayload(), "", "1.0.65");
            /*****************上报结束***************************************/
            getInstance().getPaymentListener().onPayFinish(10000, "Parse verify order data failed !", null);
        }
    }

    private void consumeOrder(FFOrder order, boolean isRepair, int rspCode, String rsp_msg) {
        // verifyOrder only calls this with code 0, so the body always runs from there.
        if (rspCode == 0) {
            if (isRepair) {
                // Inside this branch the ternary always picks the repair tag.
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, isRepair ?
                                BI_PAYMENT_SOURCE_REPAIR : BI_PAYMENT_SOURCE, BI_PAYMENT_action_verifyorder, String.valueOf(rspCode), "",
                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                        order.getProductId(), "", order.getCurrency(), order.getOrderId(), order.getTransactionId(), "", "", "1.0.65");
                // Repairs reach the game through onRepairOrder instead of onPayFinish.
                mPaymentListener.onRepairOrder(rspCode, "Repair order successful !", order);
            } else {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,
                        BI_PAYMENT_action_verifyorder, String.valueOf(rspCode), rsp_msg,
                        CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(),
                        order.getProductId(), "", order.getCurrency(), order.getOrderId(), order.getTransactionId(), "", "", "1.0.65");
                mPaymentListener.onPayFinish(rspCode, rsp_msg, order);
            }
            // The consume report follows both branches and uses the order's own amount and
            // payload.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_consume, isRepair ?
                            BI_PAYMENT_SOURCE_REPAIR : BI_PAYMENT_SOURCE, BI_PASSPORT_action_consume,
                    "" + rspCode, rsp_msg, CpsAccount.getInstance().getCurrentUserInfo().getUserId(),
                    CpsAccount.getInstance().getCurrentUserInfo().getClientId(), order.getProductId(), "" + order.getAmount(),
                    order.getCurrency(), order.getOrderId(), order.getTransactionId(),
                    order.getPayload(), "1", "1.0.65");
            // 游戏ID发货
             gameIdOrderProcessing(order, isRepair);
        }
    }

    // 通知游戏ID发货
    public void gameIdOrderProcessing(FFOrder order, boolean isRepair){
        // Offline mode consumes the order on the server directly and then deletes the local row
        // whatever the response; otherwise getOrderState waits for the server to show the order as
        // consumed.
        if (CpsSdk.getInstance().getConfig().isOfflineEnable()) {
            // A body that is not valid JSON lands in the catch, and the row is still deleted.
            String consumeOrderBody  = XsollaPayHelper.consumeOrderRequest(order);
            String rsp_msg;
            try {
                JSONObject jsonObject = new JSONObject(consumeOrderBody);
                int code = jsonObject.optInt("code");
                rsp_msg = jsonObject.optString("msg");
                // ret_code is set only when parsing succeeds; after a parse failure the report
                // gets its previous value, null after the last reset.
                ret_code = String.valueOf(code);
            } catch (JSONException e) {
                rsp_msg = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
            }
            Logger.d(TAG, "consumeOrder, 删除数据库订单gameId==" + CpsSdk.getInstance().getConfig().getGameId());
            OperateDatabaseXsolla.getInstance().deleteOrder(order.getOrderId());
            // Reports the last HTTP call's url, status and cost from OkHttpUtils' static fields,
            // then clears status, cost and ret_code so a later report does not reuse them.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(OkHttpUtils.url, OkHttpUtils.http_status, ret_code, rsp_msg,
                    OkHttpUtils.cost, "1.0.65");
            OkHttpUtils.http_status = null;
            OkHttpUtils.cost = null;
            ret_code = null;
        }else{
            // Four retries after the first check.
            getOrderState(order, isRepair,4);
        }
    }

    /**
     * Written by getOrderState before it recurses; the recursion itself uses the argument.
     */
    private int mRetry = 4;
    public synchronized void getOrderState(FFOrder order, boolean isRepair, final int retry) {
        Log.d(TAG, "======getOrderState: retry===" + retry);
        // Sleeps 3 s before every check, including the first, on the calling thread while holding
        // this method's lock.
        SystemClock.sleep(3000);
        String verifyBody = XsollaPayHelper.verifyOrderRequest(order);
        // An empty body ends quietly and keeps the local row.
        if (TextUtils.isEmpty(verifyBody)) return;
        try {
            JSONObject jsonObject = new JSONObject(verifyBody);
            int code = jsonObject.optInt("code");
            String rsp_msg = jsonObject.optString("msg");
            String data = jsonObject.optString("data");
            if (code == 0) {
                // 'consumed' deletes the row and reports the API cost; any other data recurses
                // with one fewer retry, so retry 4 gives up to five checks and 15 s of sleep. A
                // non-zero code ends without deleting.
                if (data.equals("consumed")) {
                    Logger.d(TAG, "getOrderState,deleteOrder");
                    OperateDatabaseXsolla.getInstance().deleteOrder(order.getOrderId());
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(OkHttpUtils.url, OkHttpUtils.http_status, "" + code, rsp_msg,
                            OkHttpUtils.cost, "1.0.65");
                }else {
                    mRetry = retry;
                    if (retry > 0){
                        mRetry = retry - 1;
                        Logger.d(TAG, "processPurchases retry = " + retry);
                        // The recursive calls always pass isRepair as false.
                        getOrderState(order, false, mRetry);
                    }
                }
            }
        } catch (JSONException e) {
            String message = "JSONException: Cause=" + e.getCause() + ", Message=" + e.getMessage();
            Logger.e(TAG, "message: " + message);
        }
    }



    /**
     * Maps the order's fields to request keys; the channel entry is a fixed string and clientIp is
     * empty.
     */
    private Map<String, Object> formatRequestData(FFOrder order) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", order.getUserId());//订单中的CPS_UserID
        params.put("gameUid", order.getPlayerId());

        params.put("appId", order.getGameId());// 游戏id
        params.put("channel", "flexion");// 渠道名称
        params.put("packageChannel", order.getPackage_channel());// 包渠道
        params.put("orderId", order.getOrderId());//订单号

        params.put("receiptData", order.getReceipt());// Purchase
        params.put("amount", order.getAmount());// 价格
        params.put("currency", order.getCurrency());// 货币单位
        params.put("clientIp", "");//ip地址

        return params;
    }

    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handleValidOrders();
                }
            };
            // First run after 1 s, then every 60 s, on the Timer's own background thread.
            mTimer.schedule(timerTask, 1 * 1000, 1000 * 60);
        }
    }

    private void handleValidOrders() {
        // Needs mActivity from initXsollaPlay; with no network the whole pass is skipped.
        if (!FFNetUtils.isNetworkAvailable(mActivity)) return;
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Each pass rereads the valid orders. For the current player it deletes orders 7
                // or more days old and verifies the rest as repairs.
                List<FFOrder> validOrders = OperateDatabaseXsolla.getInstance().queryValidOrders();
                if (validOrders.size() > 0) {
                    for (FFOrder order : validOrders) {
                        // Skips the order processPurchases is verifying, compared with
                        // FFOrder.equals.
                        if (null == mProcessOrder || !mProcessOrder.equals(order)) {
                            Log.d(TAG, "handleValidOrders: getPlayer().getPlayerId()===" + CpsSdk.getPlayer().getPlayerId() +
                                    " ;order.getPlayerId()=" + order.getPlayerId());
                            if (!CpsSdk.getPlayer().getPlayerId().equals(order.getPlayerId())) continue;
                            try {
                                // The stored timestamp is in seconds and is multiplied by 1000 for
                                // deleteOldOrders; a stored 1,700,000 becomes 1,700,000,000 ms.
                                // Zero skips the age check.
                                if (OperateDatabaseXsolla.getInstance().getTimestampForOrderId(order.getOrderId()) != 0){
                                    long timestamp = OperateDatabaseXsolla.getInstance().getTimestampForOrderId(order.getOrderId()) *1000;
                                    Log.e(TAG, "根据订单从数据库获取到的订单时间===" + (timestamp));
                                    deleteOldOrders(order,timestamp);
                                }else{
                                    // Only orders whose channel is 'xsolla' are verified;
                                    // getChannel must not return null.
                                    if (order.getChannel().equals("xsolla")) {
                                        Logger.d(TAG, "handleValidOrders");
                                        // retry 0 means one request; a still-pending order is left
                                        // for the next pass a minute later.
                                        verifyOrder(order, true, 0);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                // 处理无法转换为 long 类型的情况
                                Log.d(TAG, "字符串无法转换为 long 值: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        });
    }


    public void deleteOldOrders(FFOrder order,long timeStamp) {
        Log.e(TAG, "deleteOldOrders: 历史订单时间戳===" + timeStamp + " ;需要删除的订单号=" + order.getOrderId());
        // 将时间戳转换为日期
        String historyDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(timeStamp);
        Log.e(TAG, "deleteOldOrders: 历史订单时间日期===" + historyDate);
        // 当前系统时间
        long currentTime = System.currentTimeMillis(); // 获取当前时间戳
        Log.e(TAG, "deleteOldOrders: 当前系统时间戳===" + currentTime);
        // 将时间戳转换为日期
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(currentTime);
        Log.e(TAG, "deleteOldOrders: 当前订单时间日期===" + currentDate);
        long timeDifference = currentTime - timeStamp; // 计算时间差
        // Whole days by integer division: 6 days 23 hours gives 6, so the order is verified, not
        // deleted. A timestamp in the future gives a negative count and is also verified.
        long dayNumber = timeDifference / (24 * 60 * 60 * 1000); // 计算天数
        Log.e(TAG, "deleteOldOrders: dayNumber===" + dayNumber);
        // 判断天数是否超过7天
        if (dayNumber >= 7) {
            Log.e(TAG, "历史订单时间已经过去7天");
            // Orders 7 days or older are dropped from the local table without contacting the
            // server.
            OperateDatabaseXsolla.getInstance().deleteOrder(order.getOrderId());
        }else {
            if (order.getChannel().equals("xsolla")) {
                Logger.d(TAG, "handleValidOrders");
                verifyOrder(order, true, 0);
            }
        }
    }

    /**
     * 获取事件监听
     *
     * @return 事件监听接口
     */
    public GlobalPayListener getPaymentListener() {
        return mPaymentListener;
    }

    public void showLoading(String msg) {
        // Always dismisses and nulls the current dialog first, so the null check below always
        // builds a new one with the given message.
        hideProgressDialog();
        try {
            if (null == mProgressDialog) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(msg);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            // Any failure to build or show the dialog, such as a null mActivity, is logged, not
            // thrown.
            Logger.e(TAG, "showLoading Error :" + e);
        }
    }

    public void hideProgressDialog() {
        if (null != mProgressDialog) {
            // Nulled after dismiss so the next showLoading builds a fresh dialog.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }


    static Map<String, Object> inapp = new HashMap();
    static Map<String, Object> subs = new HashMap();
}
