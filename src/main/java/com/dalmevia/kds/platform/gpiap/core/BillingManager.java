/*
 * Wraps the Play Billing client for one-time products and subscriptions. It connects with a capped
 * retry, queries product details, launches the purchase screen tagged with a local order id, and
 * handles the purchase results. Purchased items are matched to locally stored orders through
 * OperateDatabase, verified through CpsGooglePlayIAP on a worker thread, and then consumed or
 * acknowledged depending on whether the product id is in GooglePaySub.subs. Other outcomes are
 * reported to BiReportUtil and the payment listener as numeric codes. A repeating timer retries
 * the last unfinished consume or acknowledge and re-verifies or prunes stored orders, so
 * initGooglePlay must run before the queries and startTimer.
 */
package com.dalmevia.kds.platform.gpiap.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.utils.FFNetUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.gpiap.CpsGooglePlayIAP;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields mPurchase and mProcessOrder are read and written from billing callbacks, executor
 * threads and the timer thread without locking, so each holds only the most recent value that any
 * of those paths wrote.
 */
public class BillingManager {

    private final static String TAG = "CPS_BillingManager";
    /**
     * Set to true only after a successful setup, and no method here sets it back to false.
     */
    private boolean mInitialized = false;
    /**
     * Holds the debug message from the latest failed setup; a later successful setup does not
     * clear it.
     */
    private String mInitErrorInfo;
    private final Context mContext;
    private BillingClient billingClient;
    /**
     * The last PURCHASED purchase seen by processPurchases. It is cleared only when a consume or
     * acknowledge reports OK, so the timer keeps retrying it on every tick until then.
     */
    private Purchase mPurchase;
    /**
     * The order currently inside verifyOrder on an executor thread, so that handleValidOrders
     * skips it instead of verifying it a second time at the same moment.
     */
    private FFOrder mProcessOrder;
    /**
     * Counts consecutive failed connection attempts. A successful setup resets it to zero, and
     * every caller of startBillingConnection shares it.
     */
    private int retryAttempts = 0;

    /**
     * Receives true once the client is ready, or false after the retries run out.
     */
    public interface GoogleConnectionListener {
        void connectionState(boolean ready);
    }

    public BillingManager(Context context) {
        // Only the application context is handed to the billing client; this context is also
        // passed to the database, network check and verifyOrder.
        mContext = context;
    }

    //初始化billingClient
    public void initGooglePlay() {
        LogUtil.d(TAG, "initGooglePlay");
        // Only the first call builds the client; later calls do nothing, even if the client has
        // since disconnected.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext.getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();
            // The database helper is created in this callback whatever the ready value is, so it
            // also exists after all retries have failed.
            startBillingConnection(ready -> {
                LogUtil.d(TAG, "connectionState///state=" + ready);
                OperateDatabase.getInstance().createDbHelper(mContext);
            });
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        LogUtil.d(TAG, "getResponseCode" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // isRepair is false here, so processPurchases treats these as fresh purchases rather
            // than recovered ones.
            processPurchases(purchases, false);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The call below runs the owned-purchase query with check set to true, so if nothing
            // owned is found, a purchase-history lookup follows once.
            LogUtil.d(TAG, billingResult.getDebugMessage());
            //当用户购买了商品，但是在购买结束前，断网或者杀app了，导致购买的商品未消耗，再次购买就会失败，表示已经拥有，该商品不能被再次购买，这时就去查询一次手机上的订单，做一次补单
            queryPurchasesAsync(true);
            // Every failure branch reports the same code to BI and to the payment listener, using
            // the current order id or an empty string when there is none.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(CpsGooglePlayIAP.BI_PAYMENT_state_finish, CpsGooglePlayIAP.BI_PAYMENT_SOURCE, CpsGooglePlayIAP.BI_PAYMENT_action_billingclient, "52004", billingResult.getDebugMessage(),
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), "", "", "", TextUtils.isEmpty(PayHelper.currentOrderId) ? "" : PayHelper.currentOrderId, "", "", "", "1.0.65");
            CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52004, billingResult.getDebugMessage(), null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            //连接已经断开，重新连接  启动时容易出现该问题
            startBillingConnection(ready -> LogUtil.d(TAG, "onPurchasesUpdated///state=" + ready));
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(CpsGooglePlayIAP.BI_PAYMENT_state_finish, CpsGooglePlayIAP.BI_PAYMENT_SOURCE, CpsGooglePlayIAP.BI_PAYMENT_action_billingclient, "52001", billingResult.getDebugMessage(),
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), "", "", "", TextUtils.isEmpty(PayHelper.currentOrderId) ? "" : PayHelper.currentOrderId, "", "", "", "1.0.65");
            CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52001, billingResult.getDebugMessage(), null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户主动取消支付
            LogUtil.i(TAG, billingResult.getDebugMessage());
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(CpsGooglePlayIAP.BI_PAYMENT_state_finish, CpsGooglePlayIAP.BI_PAYMENT_SOURCE, CpsGooglePlayIAP.BI_PAYMENT_action_billingclient, "52002", billingResult.getDebugMessage(),
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), "", "", "", TextUtils.isEmpty(PayHelper.currentOrderId) ? "" : PayHelper.currentOrderId, "", "", "", "1.0.65");
            CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52002, billingResult.getDebugMessage(), null);
            // Only a user cancel deletes the local order. The other failure branches keep it, so
            // handleValidOrders on the timer can still verify it later.
            if (!TextUtils.isEmpty(PayHelper.currentOrderId)) {
                OperateDatabase.getInstance().deleteOrder(PayHelper.currentOrderId);
                PayHelper.currentOrderId = null;
            }
        } else {
            //用户或者其他的原因造成支付失败
            String msg = "code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage();
            LogUtil.i(TAG, msg);
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(CpsGooglePlayIAP.BI_PAYMENT_state_finish, CpsGooglePlayIAP.BI_PAYMENT_SOURCE, CpsGooglePlayIAP.BI_PAYMENT_action_billingclient, "52005", msg,
                    CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), "", "", "", TextUtils.isEmpty(PayHelper.currentOrderId) ? "" : PayHelper.currentOrderId, "", "", "", "1.0.65");
            // The generic branch builds its message from both the response code and the debug
            // text, for example "code: 6, message: ..." for a result with code 6.
            CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52005, msg, null);
        }
    };

    /**
     * 用于连接GooglePlayBilling，已连接时直接回调成功
     * =>连接失败或断开时按重试逻辑重新连接
     */
    public void startBillingConnection(final GoogleConnectionListener listener) {
        LogUtil.d(TAG, "connectToPlayBillingService");
        // When initGooglePlay has not run, the client is null, nothing happens and the listener is
        // never called.
        if (billingClient != null) {
            // A client that is already ready skips the connection step and reports true at once.
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {// 连接成功
                            LogUtil.d(TAG, "onBillingSetupFinished successfully===连接谷歌服务成功");
                            mInitialized = true;
                            retryAttempts = 0; // 重置重试计数器
                            if (listener != null) {
                                listener.connectionState(true);
                            }
                        } else {
                            mInitErrorInfo = billingResult.getDebugMessage();
                            LogUtil.e(TAG, "连接谷歌服务失败，Error :" + mInitErrorInfo);
                            // The failure reason is stored before the retry, so getInitErrorInfo
                            // shows it even while retries are still pending.
                            retryConnection(listener);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        LogUtil.e(TAG, "onBillingServiceDisconnected===重新连接谷歌服务");
                        // A disconnect after an earlier successful setup also goes through the
                        // retry path with the same listener, so that listener can be called again
                        // long after the first connection.
                        retryConnection(listener);
                    }
                });
            } else {
                if (listener != null) {
                    listener.connectionState(true);
                }
            }
        }
    }

    private void retryConnection(final GoogleConnectionListener listener) {
        // Allows up to three retries, 2 seconds apart. The first failure raises the count to 1 and
        // reconnects after 2000 ms. A fourth consecutive failure finds the count already at 3 and
        // reports false. The count stays at 3 until a successful setup, so later failures report
        // false at once without retrying.
        final int MAX_RETRY_ATTEMPTS = 3; // 最大重试次数
        final int RETRY_DELAY_MILLIS = 2000; // 重试间隔（毫秒）

        if (retryAttempts < MAX_RETRY_ATTEMPTS) {
            retryAttempts++;
            // The retry is posted to the main looper, so it runs on the main thread whatever
            // thread the failure callback came from.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is read when the retry runs, not when it was scheduled.
                    Log.d(TAG, "Retrying connection attempt " + retryAttempts);
                    startBillingConnection(listener);
                }
            }, RETRY_DELAY_MILLIS);
        } else {
            Log.e(TAG, "Max retry attempts reached. Could not establish billing connection.");
            if (listener != null) {
                listener.connectionState(false);
            }
        }
    }

    /**
     * Every id is given the same product type, so one-time products and subscriptions need
     * separate calls. The client must already be built, because it is used without a null check.
     */
    void queryProductDetailsAsync(String itemType, List<String> skuList, final ProductDetailsResponseListener listener) {
        LogUtil.d(TAG, "querySkuDetailsAsync for " + itemType);

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String product : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(itemType).build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        // The result list goes to the caller's listener; nothing here keeps it.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    // 查询之前创建好的订单
    public void queryPurchasesAsync(final boolean check) {
        LogUtil.d(TAG, "queryPurchasesAsync called.");

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // The one-time and subscription queries run independently, so processPurchases can
                // run twice in one call, once for each product type.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        // The response code is not checked, so a failed query is handled the same
                        // way as an empty list.
                        List<Purchase> purchasesResult = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            purchasesResult.addAll(list);
                        }
                        if (purchasesResult.size() > 0) {
                            processPurchases(purchasesResult, true); // 有商品则走补偿流程
                        } else {
                            // If both product types come back empty while check is true, the
                            // history lookup runs twice, once from each callback.
                            if (check) { // false表示不校验历史消费记录，true表示做历史消费校验，一次即可
                                queryPurchaseHistoryAsync();
                            }
                        }
                    }
                });

                // isSubscriptionSupported runs on the executor thread and may start a reconnect
                // itself; when it returns false, only one-time products are queried.
                if (isSubscriptionSupported()) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                            List<Purchase> purchasesResult = new ArrayList<>();
                            if (list != null && list.size() > 0) {
                                purchasesResult.addAll(list);
                            }
                            if (purchasesResult.size() > 0) {
                                processPurchases(purchasesResult, true);
                            } else {
                                if (check) {
                                    queryPurchaseHistoryAsync();
                                }
                            }
                        }
                    });
                }
            }
        };
        // The runnable only issues asynchronous calls, so the executor thread is released at once
        // and the results arrive on billing callbacks.
        ThreadPoolManager.EXECUTOR.execute(queryToExecute);
    }

    private void queryPurchaseHistoryAsync() {
        // The history records are never read. An OK response with a list only triggers another
        // owned-purchase query with check set to false.
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    queryPurchasesAsync(false); // 进行补偿流程，查询商品是否消费，内部处理
                } else if (isSubscriptionSupported()) {
                    // If querying non-subs wasn't successful, we try to query subs.
                    QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                            // This branch needs only an OK code; the list may be null.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                queryPurchasesAsync(false); // 进行补偿流程，查询历史消费记录，内部处理
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * For each PURCHASED item, this updates and looks up the local order and skips it when there
     * is no order or the order belongs to another player. Otherwise it verifies the order on the
     * executor, notifies the listener, and consumes or acknowledges the item. isRepair is true for
     * results from the owned-purchase queries and false for results from the purchase screen.
     */
    private void processPurchases(List<Purchase> purchasesResult, boolean isRepair) {
        for (Purchase purchase : purchasesResult) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // mPurchase is set before the order check, so a skipped purchase still becomes the
                // timer's consume or acknowledge target on later ticks.
                mPurchase = purchase;
                LogUtil.d(TAG, "Update order AccountId=" + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                LogUtil.d(TAG, "Update order ProfileId=" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                // The database is updated from the purchase before the lookup, so queryOrder reads
                // the updated row.
                LogUtil.d(TAG, "Update order count=" + OperateDatabase.getInstance().updateOrder(purchase));
                final FFOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                LogUtil.d(TAG, "processPurchases order===" + order);
                // Skipping with continue also skips the consume or acknowledge step below for this
                // purchase.
                if (order == null || !CpsSdk.getPlayer().getPlayerId().equals(order.getPlayerId())) {
                    // 如果本地订单 关联的频道ID和当前登录的频道ID不一致，则直接跳过，并不对这个商品进行校验和记录处理
                    continue;
                }
                if (order != null) {
                    LogUtil.d(TAG, "processPurchases order != null");
                    // verifyOrder runs on an executor thread. mProcessOrder marks the order as in
                    // progress for that time only, which keeps handleValidOrders from picking up
                    // the same order.
                    ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            mProcessOrder = order;
                            if (isRepair) {
                                LogUtil.d(TAG, "processPurchases isRepair = " + isRepair);
                                // The repair path and the fresh-purchase path pass different flag
                                // and number arguments to verifyOrder; both use the same order.
                                CpsGooglePlayIAP.getInstance().verifyOrder(mContext, order, true, 0);
                            } else {
                                LogUtil.d(TAG, "processPurchases isRepair = " + isRepair);
                                CpsGooglePlayIAP.getInstance().verifyOrder(mContext, order, false, 1);
                            }
                            mProcessOrder = null;
                        }
                    });
                    // Runs on the calling thread right after the verification is scheduled,
                    // without waiting for verifyOrder to finish.
                    CpsGooglePlayIAP.getInstance().getPaymentListener().onPurchasedFinish(order);
                }
                // The type is chosen from the first product id only: ids found in
                // GooglePaySub.subs are acknowledged, and every other id is consumed.
                if (GooglePaySub.subs.containsKey(purchase.getProducts().get(0))) {
                    LogUtil.d(TAG, "processPurchases acknowledgeNonConsumablePurchasesAsync");
                    acknowledgeNonConsumablePurchasesAsync(purchase);
                } else {
                    LogUtil.d(TAG, "processPurchases handleConsumablePurchasesAsync");
                    handleConsumablePurchasesAsync(purchase);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase is only reported with code 52006. mPurchase is left unchanged
                // and nothing is consumed or acknowledged.
                LogUtil.d(TAG, "Received a pending purchase of SKU: " + purchase.getProducts().get(0));
                CpsGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52006, "Not paid, purchase state is pending !", null);
            }
        }
    }

    /**
     * 消耗商品
     */
    private void handleConsumablePurchasesAsync(final Purchase purchase) {
        Log.d(TAG, "handleConsumablePurchasesAsync called");
        // Returns without doing anything when there is no purchase to consume.
        if (purchase == null) { // 此处加判空逻辑
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // On OK, mPurchase is cleared so the timer stops retrying. On failure, mPurchase
                // stays set and the next timer tick tries the consume again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Consume successful ! purchaseToken=" + outToken);
                    mPurchase = null;
                } else {
                    Log.w(TAG, billingResult.getDebugMessage());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * 确认非消耗性商品（例如订阅）
     */
    private void acknowledgeNonConsumablePurchasesAsync(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Same rule as for consuming: on OK the retry target is cleared, and on failure it
                // stays set for the next timer tick.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtil.w(TAG, "onAcknowledgePurchaseResponse successful !");
                    mPurchase = null;
                } else {
                    LogUtil.d(TAG, "acknowledgeNonConsumablePurchasesAsync response is " + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Returns true only for an OK result. A disconnected result starts a reconnect, but this call
     * still returns false, so the caller skips subscriptions this time.
     */
    boolean isSubscriptionSupported() {
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        boolean succeeded = false;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                startBillingConnection(ready -> LogUtil.d(TAG, "isSubscriptionSupported///state=" + ready));
                break;
            case BillingClient.BillingResponseCode.OK:
                succeeded = true;
                break;
            default:
                LogUtil.w(TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
        }
        return succeeded;
    }


    /**
     * Sends one product and passes the order id as both the account and the profile identifier.
     * processPurchases later logs these identifiers from the purchase. The purchase result itself
     * arrives in purchasesUpdatedListener.
     */
    public void launchBillingFlow(Activity activity, ProductDetails details, String orderId) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
        productDetailsParams.add(BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(details)
                .build());
        LogUtil.d(TAG, "launchBillingFlow,setObfuscatedAccountId = " + orderId);
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setObfuscatedAccountId(orderId).setObfuscatedProfileId(orderId);
        LogUtil.d(TAG, "launchBillingFlow,setObfuscatedProfileId = " + orderId);
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
        // Only a failure to open the purchase screen is handled here. It is reported to BI with
        // the raw response code, and the payment listener is not called on this path.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.e(TAG, "launchBillingFlow拉起谷歌支付页面失败code=" + billingResult.getResponseCode());
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(CpsGooglePlayIAP.BI_PAYMENT_state_finish, CpsGooglePlayIAP.BI_PAYMENT_SOURCE, CpsGooglePlayIAP.BI_PAYMENT_action_billingclient, billingResult.getResponseCode() + "", "launchBillingFlowError", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), "", "", "", "", "", "", "", "1.0.65");
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getInitErrorInfo() {
        return mInitErrorInfo;
    }

    /**
     * The timer is set to null so that startTimer can create a new one later. The client's
     * connection is ended, but the field keeps the client, so a later initGooglePlay call does not
     * build a new one.
     */
    public void dispose() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        OperateDatabase.getInstance().closeDatabase();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Not null while the periodic task is scheduled; dispose cancels it and sets it back to null.
     */
    private Timer mTimer;

    public void startTimer() {
        // A second call does nothing while a timer exists. The first run comes after 1000 ms and
        // then every 60000 ms, on the timer's own background thread.
        if (mTimer == null) {
            mTimer = new Timer();
            //延迟 1s 执行，周期间隔1min
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The consume or acknowledge retry needs both a pending purchase and an
                    // available network.
                    if (mPurchase != null && FFNetUtils.isNetworkAvailable(mContext)) {
                        if (GooglePaySub.subs.containsKey(mPurchase.getProducts().get(0))) {
                            acknowledgeNonConsumablePurchasesAsync(mPurchase);
                        } else {
                            handleConsumablePurchasesAsync(mPurchase);
                        }
                    }
                    // Runs on every tick, whether or not there is a purchase to retry.
                    handleValidOrders();
                }

            }, 1000, 60 * 1000);
        }
    }

    /**
     * Order scans run on the single executor, so scans from different ticks never overlap each
     * other. Each stored valid order of the current player that is not already being verified is
     * checked by age when it has a stored timestamp, or verified directly when the timestamp is
     * zero.
     */
    private void handleValidOrders() {
        if (!FFNetUtils.isNetworkAvailable(mContext)) {
            return;
        }
        ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<FFOrder> orders = OperateDatabase.getInstance().queryValidOrders();
                if (orders.size() > 0) {
                    for (FFOrder order : orders) {
                        // Skips the order that processPurchases is verifying at this moment, to
                        // avoid verifying it twice at once.
                        if (mProcessOrder != null && mProcessOrder.equals(order)) {
                            continue;
                        }
                        Log.d(TAG, "handleValidOrders: getPlayer().getPlayerId()===" + CpsSdk.getPlayer().getPlayerId() + " ;order.getPlayerId()=" + order.getPlayerId());
                        if (!CpsSdk.getPlayer().getPlayerId().equals(order.getPlayerId())) {
                            // 如果本地订单 关联的频道ID和当前登录的频道ID不一致，则直接跳过，并不对这个商品进行校验和记录处理
                            continue;
                        }
                        // A NumberFormatException from reading the timestamp skips only this order
                        // for the current tick; the loop goes on with the next order.
                        try {
                            if (OperateDatabase.getInstance().getTimestampForOrderId(order.getOrderId()) != 0) {
                                // The stored value is in seconds and is read a second time here.
                                // For example, 1700000000 seconds becomes 1700000000000
                                // milliseconds.
                                long timestampInSeconds = OperateDatabase.getInstance().getTimestampForOrderId(order.getOrderId());
                                long timestampInMillis = timestampInSeconds * 1000;
                                Log.e(TAG, "根据订单从数据库获取到的订单时间=== " + timestampInMillis);
                                deleteOldOrders(order, timestampInMillis);
                            }else {
                                LogUtil.d(TAG, "handleValidOrders");
                                CpsGooglePlayIAP.getInstance().verifyOrder(mContext, order, true, 0);
                            }
                        } catch (NumberFormatException e) {
                            // 捕获 NumberFormatException 异常，处理无法解析的情况
                            Log.d(TAG, "字符串无法转换为 long 值: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }
//===订单超过七天的删除，否则重新校验
public void deleteOldOrders(FFOrder order, long timestampInMillis) {
        // Computes the order's age in whole days and either deletes it or verifies it again. The
        // formatted date strings below are used only for logging.
        Log.e(TAG, "deleteOldOrders: 历史订单时间戳===" + timestampInMillis + " ;需要删除的订单号=" + order.getOrderId());
        // 格式化毫秒时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String formattedDateTime = sdf.format(timestampInMillis);
        Log.e(TAG, "deleteOldOrders: 历史订单时间日期===" + formattedDateTime);
        // 获取当前时间戳
        long currentTimestampInMillis = System.currentTimeMillis();
        Log.e(TAG, "deleteOldOrders: 当前系统时间戳===" + currentTimestampInMillis);
        String formattedCurrentDateTime = sdf.format(currentTimestampInMillis);
        Log.e(TAG, "deleteOldOrders: 当前订单时间日期===" + formattedCurrentDateTime);
        // 计算两个时间戳之间的毫秒数
        long millisecondsPassed = currentTimestampInMillis - timestampInMillis;
        // 将毫秒数转换为天数
        long dayNumber = millisecondsPassed / (1000 * 60 * 60 * 24);
        Log.e(TAG, "deleteOldOrders: dayNumber===" + dayNumber);
        // The integer division truncates, so an order 6 days and 23 hours old gives 6 and is
        // verified again, while one exactly 7 days old is deleted. A timestamp in the future gives
        // zero or less and is verified again.
        if (dayNumber >= 7) {
            Log.e(TAG, "历史订单时间已经过去7天");
            OperateDatabase.getInstance().deleteOrder(order.getOrderId());
        } else {
            LogUtil.d(TAG, "handleValidOrders");
            CpsGooglePlayIAP.getInstance().verifyOrder(mContext, order, true, 0);
        }
}

}
