/*
 * Forwards SDK callbacks to the Unity side. Each listener method turns its arguments into JSON
 * text with the inherited ConvertTools formatters, or passes a plain string through. The text goes
 * out via UnityPlayer.UnitySendMessage to the game object CPSSDKCallback, under a method name
 * chosen per event. The two listener fields are the only state. Several events share one Unity
 * method and are told apart by a payload field: the numeric type for account and payment results,
 * cps_eventname for BI reports. After a successful login it also shows a login toast and reports
 * stored emails as separate messages.
 */
package com.dalmevia.kds.unity.base;

import android.text.TextUtils;

import com.dalmevia.kds.core.CpsSDKListener;
import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.listener.OnHistoryOrdersListener;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.GetResUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.core.utils.Logger;
import com.dalmevia.kds.core.utils.ToastUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessage extends ConvertTools {

    private static final String TAG = UnityMessage.class.getSimpleName();

    /**
     * Values of the type field in PaymentCallback messages, separating a finished purchase from a
     * repaired order.
     */
    private static final int TYPE_PAYMENT = 0;
    private static final int TYPE_REPAIR = 1;

    /**
     * Values of the type field in PassportCallback messages; all of the account results handled
     * here share that one Unity method.
     */
    private static final int TYPE_LOGIN = 0;
    private static final int TYPE_RESET = 1;
    private static final int TYPE_SWITCH_ACCOUNT = 2;
    private static final int TYPE_BIND = 3;
    private static final int TYPE_LOGOUT = 4;
    private static final int TYPE_UNBIND = 5;

    // 登陆结果回调
    private static final String PassportCallback = "PassportCallback";
    // 初始化结果回调
    private static final String PassportInitCallback = "PassportInitCallback";
    // 授权结果回调
    private static final String AuthorizedCallback = "AuthorizedCallback";
    // 分享链接回调
    private static final String ShareLinkCallback = "ShareLinkCallback";
    // 分享图片回调
    private static final String SharePhotoCallback = "SharePhotoCallback";
    // 选择好友回调
    private static final String FriendsCallback = "FriendsCallback";
    // 请求信息回调
    private static final String RequestCallback = "RequestCallback";
    // 推送token回调
    private static final String PushDeviceTokenCallback = "PushDeviceTokenCallback";
    // 注册通知回调
    private static final String RegistNotificationsCallback = "RegistNotificationsCallback";
    // 接收通知回调
    private static final String RecvNotificationCallback = "RecvNotificationCallback";
    // 深度链接回调
    private static final String DeepLinkCallback = "DeepLinkCallback";

    /**
     * Like the other callback names here, this string is the method name UnitySendMessage calls on
     * the Unity object. Renaming it stops delivery unless the Unity side is renamed too.
     */
    private static final String PING_RESULT_CALLBACK = "PingResultCallback";

    // 支付结果回调
    private static final String PaymentCallback = "PaymentCallback";
    // 查询结果回调
    private static final String ProductsCallback = "ProductsCallback";
    // 补单结果回调
    private static final String PurchasedCallback = "PurchasedCallback";
    // 查询历史订单回调
    private static final String HistoryOrdersCallback = "HistoryOrdersCallback";
    /**
     * Shared by all three BI report callbacks; receivers tell them apart by cps_eventname.
     */
    private static final String BIREPORT_CALLBACK = "BireportCallback";
    // 吐卡接口回调
    private static final String BiTKA_USER_SET_CALLBACK = "BiTkaUserSetCallback";

    private static final String GDPR_CALLBACK = "GdprCallback";
    private static final String REVIEW_CALLBACK = "ReviewCallback";
    private static final String AIHELP_MSG_COUNT_CALLBACK = "AIHelpMsgCountCallback";

    /**
     * unity封装CpsSDK Callback
     */

    private static void sendMessageToUnity(String funcName, String json) {
        // Every outgoing message passes through here, delivered as the single string argument of
        // method funcName on the object CPSSDKCallback.
        UnityPlayer.UnitySendMessage("CPSSDKCallback", funcName, json);
    }

    /**
     * Relays each SDK event as one Unity message, except a successful login, which can send more.
     * The anonymous class reaches the inherited formatters through UnityMessage.this.
     */
    protected CpsSDKListener mSDKListener = new CpsSDKListener() {
        @Override
        public void onNotificationClicked(String push) {
            // The push payload is forwarded unchanged, with no JSON wrapping.
            sendMessageToUnity(RecvNotificationCallback, push);
        }

        @Override
        public void onAntiaddictCheckCallback(int code, String message) {
            // Anti-addiction, heartbeat and pay-check results use method names written inline
            // rather than kept as constants. Each carries a flat {code, message} object.
            sendMessageToUnity("VerifyUserCallback", formatCodeMsg(code, message).toString());
        }


        @Override
        public void  onHeartCallback(int code, String msg) {
            sendMessageToUnity("HeartCallback", formatCodeMsg(code, msg).toString());
        }

        @Override
        public void onPayCheckCallback(int code, String message) {
            sendMessageToUnity("OnPayCheckCallback", formatCodeMsg(code, message).toString());
        }

        @Override
        public void onPayFinish(int code, String message, FFOrder order) {
            // A finished purchase and a repaired order both go to PaymentCallback; type 0 here and
            // 1 in onRepairOrder is the only marker between them.
            JSONObject jsonObject = UnityMessage.this.formatOrder(TYPE_PAYMENT, code, message, order);
            LogUtil.d(TAG, "onPayFinish=" + jsonObject.toString());
            sendMessageToUnity(PaymentCallback, jsonObject.toString());
        }

        @Override
        public void onLocalizedProducts(int code, String message, List<FFProduct> products) {
            JSONObject jsonObject = UnityMessage.this.formatProducts(code, message, products);
            LogUtil.d(TAG, jsonObject.toString());
            sendMessageToUnity(ProductsCallback, jsonObject.toString());
        }

        @Override
        public void onPurchasedFinish(FFOrder order) {
            // Built inline rather than with formatOrder: a flat order record with no code,
            // message, type, channel or adid. order must be non-null, since its getters are called
            // directly.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userId", order.getUserId());
                jsonObject.put("playerId", order.getPlayerId());
                jsonObject.put("serverId", order.getServerId());
                jsonObject.put("orderId", order.getOrderId());
                jsonObject.put("productId", order.getProductId());

                jsonObject.put("productName", order.getProductName());
                jsonObject.put("payload", order.getPayload());
                jsonObject.put("amount", order.getAmount());
                jsonObject.put("currency", order.getCurrency());
                jsonObject.put("transactionId", order.getTransactionId());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            LogUtil.d(TAG, "onPayFinish=" + jsonObject.toString());
            sendMessageToUnity(PurchasedCallback, jsonObject.toString());
        }

        @Override
        public void onRepairOrder(int code, String message, FFOrder order) {
            JSONObject jsonObject = UnityMessage.this.formatOrder(TYPE_REPAIR, code, message, order);
            LogUtil.d(TAG, "onRepairOrder=" + jsonObject.toString());
            sendMessageToUnity(PaymentCallback, jsonObject.toString());
        }

        @Override
        public void onSDKInitFinish(int code, String message) {
            LogUtil.d(TAG, "CpsSDKListener,onSDKInitFinish:" + ",code = " + code + ",message = " + message);
            // The init result goes out as a flat {code, message}, without the type and result
            // nesting used by PassportCallback.
            sendMessageToUnity(PassportInitCallback, UnityMessage.this.formatMessage(code, message));
        }

        @Override
        public void onLoginFinish(int code, String message, FFUserInfo userInfo) {

            LogUtil.d(TAG, "CpsSDKListener,onLoginFinish:" + ",code = " + code + ",message = " + message
                    + ",userInfo: getUserId= " + (userInfo == null ? "userinfo = null" : userInfo.getUserId()));

            JSONObject jsonObject = UnityMessage.this.formatUserInfoResult(TYPE_LOGIN, code, message, userInfo);
            // The result holds the session key and social tokens, so it is not logged
            LogUtil.d(TAG, "onLoginFinish code = " + code);

            // The login result reaches Unity before any toast or email report below.
            sendMessageToUnity(PassportCallback, jsonObject.toString());

            // The follow-up runs only for code 0 with a user and a current activity. The toast
            // text is picked by the static login type, and other login types get no toast. The
            // email report runs for every login type.
            if (userInfo != null && ActivityUtil.getInstance().getAct() != null && code == 0) {
                if (FFUserInfo.getLoginType() == FFType.TYPE_GOOGLE) {
                    ToastUtils.showLong(ActivityUtil.getInstance().getAct(), GetResUtils.getString(ActivityUtil.getInstance().getAct(), "gdpr_googleGames_login_tips"));
                } else if (FFUserInfo.getLoginType() == FFType.TYPE_FACEBOOK) {
                    ToastUtils.showLong(ActivityUtil.getInstance().getAct(), GetResUtils.getString(ActivityUtil.getInstance().getAct(), "gdpr_faceBook_login_tips"));
                }else if(FFUserInfo.getLoginType() == FFType.TYPE_GUEST){
                    ToastUtils.showLong(ActivityUtil.getInstance().getAct(), GetResUtils.getString(ActivityUtil.getInstance().getAct(), "gdpr_guest_login_tips"));
                }
                BiTkaUserSetCallback(userInfo);
            }
        }

        @Override
        public void onResetFinish(int code, String message, FFUserInfo userInfo) {

            LogUtil.d(TAG, "CpsSDKListener,onResetFinish:" + ",code = " + code + ",message = " + message
                    + ",userInfo: getUserId= " + (userInfo == null ? "userinfo = null" : userInfo.getUserId()));

            // Reset, switch, bind and unbind differ from login only in the type value. They show
            // no toast and send no email report.
            JSONObject jsonObject = UnityMessage.this.formatUserInfoResult(TYPE_RESET, code, message, userInfo);
            LogUtil.d(TAG, "onResetFinish code = " + code);
            sendMessageToUnity(PassportCallback, jsonObject.toString());
        }

        @Override
        public void onSwitchAccountFinish(int code, String message, FFUserInfo userInfo) {
            LogUtil.d(TAG, "CpsSDKListener,onSwitchAccountFinish:" + ",code = " + code + ",message = " + message
                    + ",userInfo: getUserId= " + (userInfo == null ? "userinfo = null" : userInfo.getUserId()));


            JSONObject jsonObject = UnityMessage.this.formatUserInfoResult(TYPE_SWITCH_ACCOUNT, code, message, userInfo);
            Logger.i(TAG, "onSwitchAccountFinish code = " + code);
            sendMessageToUnity(PassportCallback, jsonObject.toString());
        }

        @Override
        public void onBindFinish(int code, String message, FFUserInfo userInfo) {
            LogUtil.d(TAG, "CpsSDKListener,onBindFinish:" + ",code = " + code + ",message = " + message
                    + ",userInfo: getUserId= " + (userInfo == null ? "userinfo = null" : userInfo.getUserId()));


            JSONObject jsonObject = UnityMessage.this.formatUserInfoResult(TYPE_BIND, code, message, userInfo);
            LogUtil.d(TAG, "onBindFinish code = " + code);
            sendMessageToUnity(PassportCallback, jsonObject.toString());
        }

        @Override
        public void onUnbindFinish(int code, String message, FFUserInfo userInfo) {
            LogUtil.d(TAG, "CpsSDKListener,onUnbindFinish:" + ",code = " + code + ",message = " + message
                    + ",userInfo: getUserId= " + (userInfo == null ? "userinfo = null" : userInfo.getUserId()));

            JSONObject jsonObject = UnityMessage.this.formatUserInfoResult(TYPE_UNBIND, code, message, userInfo);
            LogUtil.d(TAG, "onUnbindFinish code = " + code);
            sendMessageToUnity(PassportCallback, jsonObject.toString());
        }

        @Override
        public void OnGdprAgreeHandler(boolean isagree) {
            LogUtil.d(TAG, "CpsSDKListener,OnAgreeHandler:" + ",isagree = " + isagree);
            // Sent as the text true or false.
            sendMessageToUnity(GDPR_CALLBACK, String.valueOf(isagree));
        }

        @Override
        public void OnReviewCompleteListener(boolean isclick) {
            // Sent as 1 when isclick is true, otherwise 0.
            sendMessageToUnity(REVIEW_CALLBACK, (isclick ? "1" : "0"));
        }

        @Override
        public void OnReportPayment(String cps_state, String cps_source, String cps_action, String cps_code, String cps_msg,
                                    String cps_userid, String cps_clientuuid, String cps_product_id, String cps_product_price, String cps_product_currency,
                                    String cps_orderid, String cps_trascationid, String cps_payload, String cps_quantity, String cps_sdk_version) {
            // formatBidata pairs key and value by position, so an entry added to one array needs
            // its partner at the same index in the other. Unity sees the key spelling written
            // here, which differs between events: cps_clientUuid here, cps_clientuuid in
            // OnReportPassport.
            String[] key = {"cps_state", "cps_source", "cps_action", "cps_code", "cps_msg", "cps_userId", "cps_clientUuid", "cps_product_id",
                    "cps_product_price", "cps_product_currency", "cps_orderid", "cps_trascationid", "cps_payload", "cps_quantity", "cps_sdk_version"};
            // User id and client uuid are reported as placeholders, not as the real values
            String[] value = {cps_state, cps_source, cps_action, cps_code, cps_msg, "cps_userId", "cps_clientUuid", cps_product_id,
                    cps_product_price, cps_product_currency, cps_orderid, cps_trascationid, cps_payload, cps_quantity, cps_sdk_version};
            JSONObject jsonObject = formatBidata("cps_payment", key, value);

            sendMessageToUnity(BIREPORT_CALLBACK, jsonObject.toString());
        }

        @Override
        public void OnReportApiCost(String cps_url, String cps_httpstatus, String cps_ret_code, String cps_ret_msg, String cps_cost, String cps_sdk_version) {
            // A null cps_cost, for example, arrives as "cps_cost":"" because formatBidata replaces
            // null or empty values.
            String[] key = {"cps_url", "cps_httpstatus", "cps_ret_code", "cps_ret_msg", "cps_cost", "cps_sdk_version"};
            String[] value = {cps_url, cps_httpstatus, cps_ret_code, cps_ret_msg, cps_cost, cps_sdk_version};
            JSONObject jsonObject = formatBidata("cps_apicost", key, value);

            sendMessageToUnity(BIREPORT_CALLBACK, jsonObject.toString());
        }

        @Override
        public void OnReportProducts(String cps_source, String cps_code, String cps_msg, String cps_sdk_version) {
            String[] key = {"cps_source", "cps_code", "cps_msg", "cps_sdk_version"};
            String[] value = {cps_source, cps_code, cps_msg, cps_sdk_version};
            // Four caller pairs plus formatBidata's four fixed fields give an eight-key event
            // named cps_products.
            JSONObject jsonObject = formatBidata("cps_products", key, value);

            sendMessageToUnity(BIREPORT_CALLBACK, jsonObject.toString());
        }

        @Override
        public void OnReportPassport(String cps_state, String cps_sub_event, String cps_source, String cps_action, String cps_code,
                                     String cps_msg, String cps_userid, String cps_clientuuid, String cps_sdk_version) {
            // Nine caller pairs plus the four fixed fields give thirteen keys under the event name
            // cps_passport.
            String[] key = {"cps_state", "cps_sub_event", "cps_source", "cps_action", "cps_code", "cps_msg", "cps_userId", "cps_clientuuid", "cps_sdk_version"};
            // User id and client uuid are reported as placeholders, not as the real values
            String[] value = {cps_state, cps_sub_event, cps_source, cps_action, cps_code, cps_msg, "cps_userId", "cps_clientuuid", cps_sdk_version};
            JSONObject jsonObject = formatBidata("cps_passport", key, value);

            sendMessageToUnity(BIREPORT_CALLBACK, jsonObject.toString());
        }

        @Override
        public void onUnreadMessageCallback(int num) {
            LogUtil.d(TAG, "CpsSDKListener,onUnreadMessageCallback:" + ",msgCount = " + num);
            // The count is sent as decimal text, so 3 becomes "3".
            sendMessageToUnity(AIHELP_MSG_COUNT_CALLBACK, num + "");
        }

        @Override
        public void onPingResultCallback(String msg) {
            LogUtil.d(TAG, "CpsSDKListener,onPingResultCallback:" + ",result = " + msg);
            // The ping result text is forwarded unchanged.
            sendMessageToUnity(PING_RESULT_CALLBACK, msg);
        }
    };

    /**
     * A listener object of its own, apart from mSDKListener. Its results use the shorter
     * formatOrders record and go to HistoryOrdersCallback.
     */
    protected OnHistoryOrdersListener mHistoryOrdersListener = new OnHistoryOrdersListener() {
        @Override
        public void onHistoryOrders(int code, String message, List<FFOrder> orders) {
            JSONObject jsonObject = UnityMessage.this.formatOrders(code, message, orders);
            Logger.i(TAG, jsonObject.toString());
            sendMessageToUnity(HistoryOrdersCallback, jsonObject.toString());
        }
    };

    /**
     * 吐卡接口
     */
    private void BiTkaUserSetCallback(FFUserInfo userInfo) {
        // Sends each usable linked email as its own BiTkaUserSetCallback message: one for Google,
        // one for Facebook, none when neither is usable. An email counts only when it is non-empty
        // and not the literal text null. For example, a Google email with an empty Facebook email
        // sends one message holding only mail_google. It is called only from onLoginFinish after a
        // successful login.
        JSONObject jsonObject = new JSONObject();
        try {
            LogUtil.d(TAG, "google----getEmail===" + userInfo.getEmail(FFType.TYPE_GOOGLE));
            LogUtil.d(TAG, "facebook----getEmail===" + userInfo.getEmail(FFType.TYPE_FACEBOOK));
            if (!TextUtils.isEmpty(userInfo.getEmail(FFType.TYPE_GOOGLE)) && !userInfo.getEmail(FFType.TYPE_GOOGLE).equals("null")) {
                jsonObject.put("mail_google", userInfo.getEmail(FFType.TYPE_GOOGLE));
                LogUtil.d(TAG, "biTkaUserSetCallback: mail_google///jsonEmail===" + jsonObject);
                sendMessageToUnity(BiTKA_USER_SET_CALLBACK, jsonObject.toString());
            }
            if (!TextUtils.isEmpty(userInfo.getEmail(FFType.TYPE_FACEBOOK)) && !userInfo.getEmail(FFType.TYPE_FACEBOOK).equals("null")) {
                // A report of its own, without the Google email sent above.
                jsonObject = new JSONObject();
                jsonObject.put("mail_facebook", userInfo.getEmail(FFType.TYPE_FACEBOOK));
                LogUtil.d(TAG, "biTkaUserSetCallback: mail_facebook///jsonEmail===" + jsonObject);
                sendMessageToUnity(BiTKA_USER_SET_CALLBACK, jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
