/*
 * Runs Google Play in-app purchases as one process-wide object that keeps its state in fields
 * between calls. initGooglePlay must run first: it stores the sandbox flag and result listener,
 * and it creates the inherited billingManager only when Play services are available. Later calls
 * (product lookup, entering the game, paying) each check that manager first. They report failures
 * through the listener and the BI report listener using numeric codes. A payment goes through the
 * pay checks, then a product-details lookup, a server order, a local database insert and finally
 * the Play billing flow, with a flag that blocks overlapping payments.
 */
package com.dalmevia.kds.platform.gpiap;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.payment.GlobalPayListener;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.gpiap.core.BillingManager;
import com.dalmevia.kds.platform.gpiap.core.GooglePaySub;
import com.dalmevia.kds.platform.gpiap.core.PayHelper;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * @hidden
 */
public class CpsGooglePlayIAP extends GooglePaySub {
    // Bi report action
    public static String BI_PASSPORT_action_user = "user";
    public static String BI_PASSPORT_action_device = "device";
    public static String BI_PASSPORT_action_consume = "consume";
    public static String BI_PAYMENT_state_start = "start";
    public static String BI_PAYMENT_state_createorder = "createorder";
    public static String BI_PAYMENT_state_billingclient = "billingclient";
    public static String BI_PAYMENT_state_verifyorder = "verifyorder";
    public static String BI_PAYMENT_state_consume = "consume";
    public static String BI_PAYMENT_state_finish = "finish";
    public static String BI_PAYMENT_action_createorder = "createorder";
    public static String BI_PAYMENT_action_billingclient = "billingclient";
    public static String BI_PAYMENT_action_verifyorder = "verifyorder";
    public static String BI_PAYMENT_SOURCE = "googleplay";
    public static String BI_PAYMENT_SOURCE_REPAIR = "repair";

    /**
     * The holder class is initialized by the JVM only on the first getInstance call, so exactly
     * one instance is built, lazily, with no explicit locking.
     */
    private static final class GooglePayHolder {
        private static final CpsGooglePlayIAP INSTANCE = new CpsGooglePlayIAP();
    }

    private CpsGooglePlayIAP() {

    }

    public static CpsGooglePlayIAP getInstance() {
        return GooglePayHolder.INSTANCE;
    }

    /**
     * Holds the value from the last initGooglePlay call and stays false until then.
     */
    private boolean isSandbox = false;
    private GlobalPayListener mPaymentListener;
    /**
     * Used as an in-progress flag for pay: it is set before any checks and cleared on every
     * failure path and after the order callback, so only one payment can run at a time.
     */
    private boolean mDisposed = false;

    /**
     * 此方法仅支持在初始化SDK完成后调用
     * @param activity
     * @param isSandbox
     * @param paymentListener
     */
    public void initGooglePlay(Activity activity, boolean isSandbox, GlobalPayListener paymentListener){

        LogUtil.d("CPS_GooglePaySub", "Execute initGooglePlay method.");
        this.isSandbox = isSandbox;
        this.mPaymentListener = paymentListener;
        // Writes the static field, so every later BI report from this class uses the configured
        // channel instead of the "googleplay" default.
        this.BI_PAYMENT_SOURCE =CPSChannelConfig.getInstance().getChannel();
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // On this early return billingManager stays null, so queryProductDetails and pay will both
        // report code 52001.
        if (result != ConnectionResult.SUCCESS) {
            LogUtil.e("CPS_GooglePaySub", "Google Service not available !");
            return;
        }
        billingManager = new BillingManager(activity);
        billingManager.initGooglePlay();
    }


    /**
     * Exposes the flag stored by initGooglePlay for other payment code.
     */
    public boolean isSandbox() {
        return isSandbox;
    }


    public void enterGame() {
        // 这里需要进行查询，因为用户直接购买，然后异常退出游戏，游戏再次登录，会红点，
        // 所有在进入游戏查询一次，如果有新增购买商品会自动回调onPurchasesUpdated方法。
        if (billingManager != null && billingManager.isInitialized()) {
            billingManager.queryPurchasesAsync(false);//切换账号也不需要立即检测掉单，因为支付的时候验证会验证用户
            // The timer starts only when the manager exists and has initialized. Calling enterGame
            // before that does nothing.
            billingManager.startTimer();
        }
    }

    /**
     * Checks run in order: a missing manager gives 52001 with a fixed message, and an
     * uninitialized manager gives 52001 with the manager's own error text. Only when both checks
     * pass does the request go to the inherited lookup. When no listener is set, failures are only
     * logged.
     */
    public void queryProductDetails(List<String> productIds) {
        LogUtil.d("CPS_GooglePaySub", "productIds="+productIds);
        if (billingManager == null) {
            LogUtil.w("CPS_GooglePaySub", "FFGooglePlayIAP is not initialize, repository is null, you should call it after enter game.");

            if (mPaymentListener != null) {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportProducts(BI_PAYMENT_SOURCE,"52001","Payment init failed", "1.0.65");
                mPaymentListener.onLocalizedProducts(52001, "Payment init failed, Repository is null, possible device not support google service.", null);
            }
            return;
        }
        if (!billingManager.isInitialized()) {
            LogUtil.w("CPS_GooglePaySub", "FFGooglePlayIAP initialize fail, reason: " + billingManager.getInitErrorInfo());
            if (mPaymentListener != null) {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportProducts(BI_PAYMENT_SOURCE, "52001", "initialize fail" + billingManager.getInitErrorInfo(),"1.0.65");
                mPaymentListener.onLocalizedProducts(52001, billingManager.getInitErrorInfo(), null);
            }
            return;
        }
        getProductDetails(productIds);
    }


    public void pay(Activity activity, FFProduct product) {
        LogUtil.d("CPS_GooglePaySub", "Execute google pay method. product=" + product.toString() + ",mDisposed =" + mDisposed);
        // The start event is reported before any check, so rejected attempts still show up as a
        // start followed by a finish.
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_start, BI_PAYMENT_SOURCE, "", "", "", "", "", product.getProductId(), "", "", "", "", product.getPayload(), "","1.0.65");
        // A second pay call while one is still running gets only a BI finish report with code -1.
        // The listener is not called and the flag is left set.
        if (mDisposed) {
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE, BI_PASSPORT_action_user, String.valueOf(-1), "user disposed", "", "", product.getProductId(), "", "", "", "", product.getPayload(), "","1.0.65");
            return;
         }
        mDisposed = true;
        // Each early exit below clears mDisposed before returning. Without that, every later pay
        // call would be rejected as a duplicate.
        if (billingManager == null || !billingManager.isInitialized()) {
            LogUtil.d("CPS_GooglePaySub", "FFGooglePlayIAP is not initialize, Can't perform operation: pay");
            if (mPaymentListener != null) {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE, BI_PASSPORT_action_device, String.valueOf(52001), "repository", "", "", product.getProductId(), "", "", "", "", product.getPayload(), "","1.0.65");
                mPaymentListener.onPayFinish(52001, "Payment init failed, Repository is null, possible device not support google service.", null);
            }
            mDisposed = false;
            return;
        }
        // Paying needs both a logged-in account user id and a player id. An empty value in either
        // one ends the call with 21001.
        if (TextUtils.isEmpty(CpsAccount.getInstance().getCurrentUserInfo().getUserId()) || TextUtils.isEmpty(CpsSdk.getPlayer().getPlayerId())) {
            LogUtil.i("CPS_GooglePaySub", "User not login or not enter game.");
            if (mPaymentListener != null) {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE, BI_PASSPORT_action_user,String.valueOf(21001),"not login or not enter game", "", "", product.getProductId(), "", "", "", "", product.getPayload(), "","1.0.65");
                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mDisposed = false;
            return;
        }

        // When the product details are already available, the billing connection is started and
        // payment continues inside its callback. The state value is only logged there.
        final ProductDetails findProductDetail = queryProductDetailsByProductId(product.getProductId());
        if (findProductDetail != null) {
            billingManager.startBillingConnection(state -> {
                LogUtil.d("CPS_GooglePaySub", "pay///state="+state);
                startPayment(activity, formatProductForOrder(product, findProductDetail), findProductDetail);
            });
            return;
        }
        // Otherwise the details are fetched from Play. A null result ends the call with 52003 and
        // clears the flag, so the user can try again.
        getProductDetail(product.getProductId(), new GetProductDetailListener() {
            @Override
            public void onProductDetail(ProductDetails productDetails) {
                if (productDetails == null) {
                    LogUtil.e("CPS_GooglePaySub", "Not find product form Google Play !");
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE,BI_PASSPORT_action_device, String.valueOf(52003), "no find product", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), "", "", "", "", product.getPayload(), "","1.0.65");
                    if (mPaymentListener != null)
                        mPaymentListener.onPayFinish(52003, "Not find product form Google Play !",null);
                    mDisposed = false;
                } else {
                    startPayment(activity, formatProductForOrder(product, productDetails), productDetails);
                }
            }
        });

    }

    /**
     * Reports createorder, then asks PayHelper for a server order. On result code 0 with a
     * non-null order, the order is first inserted into the local database and then passed by id to
     * launchBillingFlow. Any other result is passed to the listener unchanged.
     */
    private void startPayment(Activity activity, FFProduct product, ProductDetails productDetails) {
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_createorder, BI_PAYMENT_SOURCE, "", "", "", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(), product.getCurrency(), "", "", product.getPayload(), "", "1.0.65");
        PayHelper.createOrderRequest(product, new PayHelper.CreateOrderListener() {
            @Override
            public void onCreateOrder(int resultCode, String msg, FFOrder order) {
                if (resultCode == 0 && order != null) {
                    // insertOrder must return a positive value. Otherwise the billing flow is not
                    // launched and 10001 is reported.
                    boolean isSuccess = OperateDatabase.getInstance().insertOrder(order) > 0;
                    if (!isSuccess) {
                        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE, BI_PAYMENT_action_createorder, String.valueOf(10001), "insert Order failed", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(), product.getCurrency(), "", "", product.getPayload(), "", "1.0.65");

                        if (mPaymentListener != null) {
                            mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                        }
                        mDisposed = false;
                        return;
                    }
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_billingclient, BI_PAYMENT_SOURCE, BI_PAYMENT_action_billingclient, "", "", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(), product.getCurrency(), order.getOrderId(), "", product.getPayload(), "", "1.0.65");
                    billingManager.launchBillingFlow(activity, productDetails, order.getOrderId());
                } else {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPayment(BI_PAYMENT_state_finish, BI_PAYMENT_SOURCE, BI_PAYMENT_action_createorder, String.valueOf(resultCode), "create order failede", CpsAccount.getInstance().getCurrentUserInfo().getUserId(), CpsAccount.getInstance().getCurrentUserInfo().getClientId(), product.getProductId(), product.getPrice(), product.getCurrency(), "", "", product.getPayload(), "", "1.0.65");
                    if (mPaymentListener != null) {
                        mPaymentListener.onPayFinish(resultCode, "create order failed", null);
                    }
                }
                // Reached on the success path and on the create-order failure path, so the flag is
                // cleared once the callback finishes, even while the Play purchase UI may still be
                // open.
                mDisposed = false;
            }
        });
    }

    /**
     * Only the billing manager is released. The listener, sandbox flag and in-progress flag keep
     * their values.
     */
    public void dispose() {
        if (billingManager != null) {
            billingManager.dispose();
        }
    }

    /**
     * Returns the listener passed to initGooglePlay, or null if initialization has not run.
     */
    public GlobalPayListener getPaymentListener() {
        return mPaymentListener;
    }
}
