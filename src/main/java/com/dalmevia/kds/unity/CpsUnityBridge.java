/*
 * Exposes the native Android SDK to Unity through a single bridge object whose public methods
 * Unity calls by name. Most methods log the call and forward it to the CpsSdk singleton or the
 * anti-addiction popup singleton. Unity passes structured input as JSON strings, which are parsed
 * here into FFPlayer, FFProduct or id lists before being forwarded. Asynchronous results are not
 * returned directly; they go to mSDKListener or mHistoryOrdersListener. Calls that touch the UI or
 * context read the current activity from ActivityUtil, so an activity has to be registered there
 * before those calls.
 */
package com.dalmevia.kds.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dalmevia.kds.antiaddict.AntiAddctionPopub;
import com.dalmevia.kds.core.FFPlayer;
import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.base.ICallback;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.AppUtil;
import com.dalmevia.kds.core.utils.DimenUtils;
import com.dalmevia.kds.core.utils.FFDevice;
import com.dalmevia.kds.core.utils.FFNetUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.unity.base.UnityMessage;
import com.yuyh.jsonviewer.library.JsonRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity reaches native code through this class; it holds no state of its own besides the shared
 * instance.
 */
public class CpsUnityBridge extends UnityMessage {

    private static final String TAG = "CpsUnityBridge";
    /**
     * Created lazily by getInstance and then reused, so every Unity call works on the same object
     * and the same inherited listeners.
     */
    private static CpsUnityBridge _INSTANCE;

    /**
     * Builds the instance on first use and returns that one instance on every later call.
     */
    public static CpsUnityBridge getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new CpsUnityBridge();
        }
        return _INSTANCE;
    }

    // --------------------------------APP请求
    /**
     * SDK初始化
     */
    public void initNativeSDK(Activity act, String configjson) {
        // Must run before the other CpsSdk calls; mSDKListener is registered here as the receiver
        // of SDK results such as login and payment outcomes.
        LogUtil.d(TAG, "initNativeSDK" + ",configjson =" + configjson);
        CpsSdk.getInstance().Initialize(act, configjson, mSDKListener);
    }

    //隐私弹窗
    public void showGdpr() {
        // The user's choice arrives asynchronously and is passed straight on to the listener's
        // GDPR handler, so Unity learns the answer from the listener, not from this method.
        CpsSdk.getInstance().showGdpr(new ICallback<Boolean>() {

            @Override
            public void callback(Boolean value) {
                mSDKListener.OnGdprAgreeHandler(value);
            }
        });
    }

    /**
     * The type picks the login channel inside CpsSdk; the outcome is reported to the listener
     * registered at initialization.
     */
    public void login(int type) {
        LogUtil.d(TAG, "login" + ",type =" + type);
        CpsSdk.getInstance().login(type);
    }

    public void switchAccount(int type, boolean isSimple) {
        LogUtil.d(TAG, "switchAccount" + ",type =" + type + ";silent=" + isSimple);
        CpsSdk.getInstance().switchAccount(type, isSimple);
    }

    public void authBind(int type) {
        LogUtil.d(TAG, "authBind" + ",socialType =" + type);
        CpsSdk.getInstance().authBind(type);
    }

    public void authUnBind(int type) {
        LogUtil.d(TAG, "authUnBind" + ",socialType =" + type);
        CpsSdk.getInstance().authUnBind(type);
    }

    public void queryHistoryOrders(int productType) {
        // Results go to mHistoryOrdersListener rather than to the general SDK listener.
        CpsSdk.getInstance().queryHistoryOrders(productType, mHistoryOrdersListener);
    }



    // ================================================================================================
    // ======================================工具API===================================================
    // ================================================================================================

    public String getSDKVersion() {
        LogUtil.d(TAG, "getSDKVersion");
        // Returned as a fixed string, independent of the host app's own version code below.
        return "1.0.63";
    }

    public int getAppVersionCode() {
        LogUtil.d(TAG, "getAppVersionCode");
        return AppUtil.getVersionCode(ActivityUtil.getInstance().getAct());
    }

    /**
     * The answer comes from CpsSdk's record for that social type, so it reflects what the SDK
     * knows at call time.
     */
    public boolean isBound(int socialType) {
        LogUtil.d(TAG, "isBound" + ",socialType=" + socialType);
        Log.d(TAG, "Call isBound. isBound=" + CpsSdk.getInstance().isBound(socialType));
        return CpsSdk.getInstance().isBound(socialType);
    }
    //进入游戏

    public void enterGame(String selectRole) {
        LogUtil.d(TAG, "enterGame" + ",playerString=" + selectRole);
        FFPlayer player = new FFPlayer();
        // 服务器ID，
        // 角色名称，
        // 角色id，
        // 角色等级，
        // VIP等级，
        // 创建时间。

        try {
            // Expects keys playerName, playerId, serverId, level, vipLevel and createTime; missing
            // keys give empty strings or 0. If the string is not valid JSON, the player is still
            // sent with whatever fields were set before parsing failed.
            JSONObject object = new JSONObject(selectRole);
            player.setPlayerName(object.optString("playerName"));
            player.setPlayerId(object.optString("playerId"));
            player.setServerId(object.optString("serverId"));
            player.setLevel(object.optString("level"));
            player.setVipLevel(object.optString("vipLevel"));
            player.setCreateTime(object.optLong("createTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CpsSdk.getInstance().enterGame(player);
    }


    /**
     * 传递本地化商品Id列表
     */
    public void localizedProducts(String productIdsString) {
        LogUtil.d(TAG, "localizedProducts" + ",productIdsString=" + productIdsString);
        Log.d(TAG, "localizedProducts=" + productIdsString);
        // Null or empty input sends nothing to the SDK.
        if (!TextUtils.isEmpty(productIdsString)) {
            List<String> productIdList = new ArrayList<>();
            try {
                // For example, "[\"gem_1\",\"gem_2\"]" yields the list gem_1, gem_2. If parsing
                // fails partway, the items read so far are still forwarded below.
                JSONArray productIds = new JSONArray(productIdsString);

                for (int i = 0; i < productIds.length(); i++) {
                    String item = productIds.getString(i);
                    productIdList.add(item);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            CpsSdk.getInstance().localizedProducts(productIdList);
        }
    }

    /**
     * 支付
     */
    public void pay(String jsonString) {
        if (ActivityUtil.getInstance().getAct() != null) {
            // Parsing and the SDK pay call both run on the UI thread. When no activity is
            // registered, the request is dropped without any callback.
            ActivityUtil.getInstance().getAct().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "pay" + ",jsonString=" + jsonString);
                    Log.d(TAG, "pay=" + jsonString);
                    FFProduct product = new FFProduct();
                    try {
                        JSONObject object = new JSONObject(jsonString);
                        product.setProductId(object.optString("productId"));//游戏内商品ID
                        // Lets the game separate its own product id from the store product id; for
                        // {"productId":"p1"} both ids become p1.
                        if(object.has("realProductId")){
                            product.setRealProductId(object.optString("realProductId"));
                        }else{
                            //未指定realProductId,视为与游戏内productId相同
                            product.setRealProductId(object.optString("productId"));
                        }
                        product.setTitle(object.optString("title"));
                        product.setDescription(object.optString("description"));
                        product.setCurrency(object.optString("currency"));
                        product.setPrice(object.optString("price"));
                        product.setPayload(object.optString("payload"));
                        String amount = object.optString("amount");
                        // amount is optional. When it is missing, empty or not a number, the
                        // product amount stays at its default.
                        if (!TextUtils.isEmpty(amount)) {
                            // For example, "6.99" becomes 6.99f. A value such as "abc" throws
                            // NumberFormatException, which is caught below, and the purchase still
                            // proceeds without an amount.
                            product.setAmount(Float.parseFloat(amount));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing failed, so the SDK may receive a product with only
                    // some fields filled.
                    CpsSdk.getInstance().pay(ActivityUtil.getInstance().getAct(), product);
                }
            });
        }
    }

    public String getCurrentClientId() {
        LogUtil.d(TAG, "getCurrentClientId");
        return CpsSdk.getInstance().getCurrentClientId();
    }

    public String getCurrentUserId() {
        LogUtil.d(TAG, "getCurrentUserId");
        return CpsSdk.getInstance().getCurrentUserId();
    }

    public String getDeviceId() {
        LogUtil.d(TAG, "getDeviceId");
        return CpsSdk.getInstance().getDeviceId();
    }

    /**
     * Needs a registered activity, because the dialog is built from it on the UI thread.
     */
    public void showMsgBox(final String title, final String message) {
        LogUtil.d(TAG, "showMsgBox" + ",title=" + title + ",message=" + message);
        ActivityUtil.getInstance().getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is rendered as a JSON tree in a recycler view, so Unity should pass
                // JSON text rather than plain prose.
                final View view = LayoutInflater.from(ActivityUtil.getInstance().getAct()).inflate(R.layout.sdkds_dialog_showmessage, null);
                JsonRecyclerView mRvJson = view.findViewById(R.id.rv_json);
                mRvJson.bindJson(message);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUtil.getInstance().getAct());
                builder.setTitle(title)
                        .setView(view)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    public String getOfflineUser() {
        LogUtil.d(TAG, "getOfflineUser");
        // Serializes the SDK's locally kept user to a JSON string so Unity can parse it.
        return CpsSdk.getInstance().getOfflineUser().toJSON().toString();
    }

    ///////////////////////////////防沉迷模块 begin///////////////////////////////

    public void SetHeartCallback() {
        LogUtil.d(TAG, "SetHeartCallback");
        // The popup reports heartbeat results through the same listener as the other SDK events.
        AntiAddctionPopub.getInstance().setHeartCallback(mSDKListener);
    }

    public void AntiaddictCheck() {
        LogUtil.d(TAG, "AntiaddictCheck");
        // The check is keyed to the user id CpsSdk currently holds, so it should follow login.
        AntiAddctionPopub.getInstance().antiaddictCheck(mSDKListener, CpsSdk.getInstance().getCurrentUserId());
    }

    public void PayCheck(String money) {
        LogUtil.d(TAG, "PayCheck" + ",paynum=" + money);
        // The amount stays a string here; the popup decides whether the payment is allowed and
        // answers through the listener.
        AntiAddctionPopub.getInstance().paycheck(money, mSDKListener);
    }

    public void AddPayNum(String money) {
        LogUtil.d(TAG, "AddPayNum" + ",paynum=" + money);
        AntiAddctionPopub.getInstance().AddPayNum(money);
    }

    public void HideAgeTips() {
        LogUtil.d(TAG, "HideAgeTips");
        AntiAddctionPopub.getInstance().HideAgeTips();
    }

    public void ShowAgeTips(int x, int y, int width, int height, int mode, String urlpath) {
        LogUtil.d(TAG, "ShowAgeTips");
        AntiAddctionPopub.getInstance().ShowAgeTips(x, y, width, height, mode, urlpath);
    }

    public static int getScreenHeight() {
        LogUtil.d(TAG, "getScreenHeight");
        return DimenUtils.getScreenHeight(ActivityUtil.getInstance().getAct());
    }

    public static int getScreenWidth() {
        LogUtil.d(TAG, "getScreenWidth");
        return DimenUtils.getScreenWidth(ActivityUtil.getInstance().getAct());
    }

    /**
     * The badge size is fixed in dp and converted to pixels for the current activity's display, so
     * Unity can lay it out before calling ShowAgeTips.
     */
    public static int getAgeTipsWidth() {
        LogUtil.d(TAG, "getAgeTipsWidth");
        return DimenUtils.dp2px(ActivityUtil.getInstance().getAct(), 45.0F);
    }

    public static int getAgeTipsHeight() {
        LogUtil.d(TAG, "getAgeTipsHeight");
        return DimenUtils.dp2px(ActivityUtil.getInstance().getAct(), 60.0F);
    }

    ///////////////////////////////防沉迷模块 end///////////////////////////////

    ///////////////////////////////unity与原生Android联动 begin///////////////////////////////
    public boolean isNetworkAvailable() {
        if (ActivityUtil.getInstance().getAct() == null) {
            // 无Activity时默认视为网络可用
            return true;
        } else {
            // Reflects the device's connectivity as reported through the current activity's
            // context.
            return FFNetUtils.isNetworkAvailable(ActivityUtil.getInstance().getAct());
        }
    }
    public void requestReview() {
        if (ActivityUtil.getInstance().getAct() != null) {
            CpsSdk.getInstance().requestReview();
        }
    }

    public void storeDetails() {
        CpsSdk.getInstance().storeDetails();
    }

    public void initPush() {
    }
    public String getSystemLanguage() {
        return AppUtil.getLanguage(ActivityUtil.getInstance().getAct());
    }

    public String getSystemCountry() {
        return AppUtil.getCountry(ActivityUtil.getInstance().getAct());
    }

    public String getDevicedId() {
        return AppUtil.getAndroidID();
    }

    public void SendEmail(String email, String title, String contentText) {
        if (ActivityUtil.getInstance().getAct() != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Subject and body are URI-encoded so spaces and symbols survive inside the mailto
            // query; the address is inserted as given. The chooser lets the user pick the mail
            // app.
            emailIntent.setData(Uri.parse("mailto:" + email + "?subject=" + Uri.encode(title) + "&body=" + Uri.encode(contentText)));
            ActivityUtil.getInstance().getAct().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
        }
    }

    public boolean readConsentChoices() {
        LogUtil.d(TAG, "===readConsentChoices");

        // Reads the app's default preferences, where TCF consent strings are stored under the
        // IABTCF_ keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityUtil.getInstance().getAct());

        // 读取字符串
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String purposeOneString = "";
        LogUtil.d(TAG, "readConsentChoices: purposeConsents===" + purposeConsents);
        boolean hasConsentForPurposeOne = false;
        // Under the IAB TCF, each character of the purpose string is one purpose's consent, '1'
        // for yes. For example, "10110" gives true from its first character, "01" gives false, and
        // a missing value gives false.
        if (purposeConsents.isEmpty()) {
            hasConsentForPurposeOne = false;
        } else {
            purposeOneString = String.valueOf(purposeConsents.charAt(0));
            LogUtil.d(TAG, "readConsentChoices: purposeOneString===" + purposeOneString);
            hasConsentForPurposeOne = purposeOneString.equals("1");
        }
        LogUtil.d(TAG, "hasConsentForPurposeOne===" + hasConsentForPurposeOne);
        return hasConsentForPurposeOne;
    }

    //推送相关
    public String getPushToken() {
        LogUtil.d(TAG, "===getPushToken :" + CpsSdk.getInstance().getPushToken());
        return CpsSdk.getInstance().getPushToken();
    }

    public void setTopicEvent(boolean isTopic, String tag) {
        LogUtil.d(TAG, "===setTopicEvent///subscribe=" + isTopic + ";topic=" + tag);
        CpsSdk.getInstance().setTopicEvent(isTopic, tag);
    }

    ///////////////////////////////unity与原生Android联动 end///////////////////////////////

    //自定义事件埋点接口
    public void TrackEvent(String event, String jsonString) {
        LogUtil.d(TAG, "===TrackEvent///eventName=" + event + ";jsonParam=" + jsonString);
        CpsSdk.getInstance().TrackEvent(event, jsonString);
    }


    public void showAIHelp(String json) {
        CpsSdk.getInstance().showAIHelp(json);
    }

    public void updateUserInfo(String json) {
        CpsSdk.getInstance().updateUserInfo(json);
    }

    public void resetUserInfo() {
        CpsSdk.getInstance().resetUserInfo();
    }

    public void startUnreadMessageCountPolling() {
        CpsSdk.getInstance().startUnreadMessageCountPolling();
    }

    /**
     * Maps a requested key to one of several device or account identifiers; an unknown, null or
     * empty key returns an empty string.
     */
    public String getBiValue(Activity activity, String keyName) {
        String strValue = "";
        if (!TextUtils.isEmpty(keyName)) {
            if (keyName.equals("Android_ID")) {
                String andoid_id = FFDevice.getAndroidId(activity);
                //遇到该固定ID时改用随机UUID
                if ("9774d56d682e549c".equals(andoid_id)) {
                    // A fresh UUID is produced on each call, so in that case the result changes
                    // from call to call.
                    andoid_id = UUID.randomUUID().toString();
                }
                strValue = andoid_id;
            } else if (keyName.equals("GAID")) {
                // When no GAID has been stored in FFAppData, the fixed placeholder "adid-test" is
                // returned instead of an empty value.
                if (TextUtils.isEmpty(FFAppData.gaid)) {
                    strValue = "adid-test";
                } else {
                    strValue = FFAppData.gaid;
                }
            } else if (keyName.equals("mail_google")) {//Gmail
                strValue = CpsSdk.getInstance().getOfflineUser().getEmail(FFType.TYPE_GOOGLE);//google
            } else if (keyName.equals("mail_facebook")) {//FB mail
                strValue = CpsSdk.getInstance().getOfflineUser().getEmail(FFType.TYPE_FACEBOOK);//facebook
            }
        }
        Log.d(TAG, "getBiValue: keyName===" + keyName + " ;strValue=" + strValue);
        return strValue;
    }

    public boolean isInEUCountry() {
        return CpsSdk.getInstance().isInEUCountry();
    }

    /**
     * The result is reported through mSDKListener; execTimes is passed on as the repeat count.
     */
    public void ping(int pingType, String host, int execTimes) {
        CpsSdk.getInstance().ping(pingType, host, execTimes, mSDKListener);
    }
}
