/*
 * Acts as the single entry point that game code calls for account, payment, push, customer
 * support, logging and network diagnostics. Initialize must run first: it parses the channel JSON,
 * builds the local config, sets up the account module, app data, activity holder, payment backend
 * and preferences, then shows the sandbox notice and starts Firebase, AIHelp and CLS. Most other
 * methods forward straight to singleton modules and use the activity that Initialize stored in
 * ActivityUtil. The payment backend is chosen by comparing the host package name with one fixed
 * value, and the same test is repeated wherever payment is touched.
 */
package com.dalmevia.kds.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalmevia.kds.aihelp.AIHelpManager;
import com.dalmevia.kds.aihelp.FFAIHelpWrapper;
import com.dalmevia.kds.core.BasePlatform;
import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.CpsSDKListener;
import com.dalmevia.kds.core.FFPlayer;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.base.ICallback;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.core.listener.OnHistoryOrdersListener;
import com.dalmevia.kds.core.listener.PingResultListener;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.core.sp.SharePreferenceHelper;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.AppUtil;
import com.dalmevia.kds.core.utils.CorSdkUtil;
import com.dalmevia.kds.core.utils.FFDevice;
import com.dalmevia.kds.core.utils.FFUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.firebase.FFFirebaseWrapper;
import com.dalmevia.kds.firebase.pushsdk.listener.OnNoticeListener;
import com.dalmevia.kds.global.AccountConfig;
import com.dalmevia.kds.global.CpsConfig;
import com.dalmevia.kds.global.account.CpsAccount;
import com.dalmevia.kds.global.gdpr.CPSGdpr;
import com.dalmevia.kds.global.util.PlatformSdkUtil;
import com.dalmevia.kds.mbi.WalleBIManager;
import com.dalmevia.kds.platform.gpiap.CpsGooglePlayIAP;
import com.dalmevia.kds.platform.gpiap.core.Constant;
import com.dalmevia.kds.platform.xsolla.CpsXsollaPay;
import com.dalmevia.kds.tencentcls.CLSManager;
import com.dalmevia.kds.tencentcls.FFCLSWrapper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;
import java.util.Locale;

public class CpsSdk extends BasePlatform {
    private static final String TAG = "CpsBridge";
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static CpsSdk _cpsSdk;
    private CpsConfig mConfig;
    private CpsSDKListener mSDKListener;

    /**
     * The first entry doubles as the preference key that records whether the permission prompt has
     * already been answered.
     */
    private String[] permissionGroup = {Manifest.permission.READ_PHONE_STATE};

    public static CpsSdk getInstance() {
        if (_cpsSdk == null) {
            _cpsSdk = new CpsSdk();
        }
        return _cpsSdk;
    }

    public CpsConfig getConfig() {
        // Returns a default config instead of null before Initialize runs; Initialize replaces it
        // with a new object, so references taken earlier no longer see later settings.
        if (mConfig == null) {
            mConfig = new CpsConfig();
        }
        return mConfig;
    }

// 初始化
    public void Initialize(Activity context, String jsonData, CpsSDKListener listener) {
        // Must come first, because every later step reads game id, debug flag, env, channel and
        // payment URL from the parsed channel config.
        CPSChannelConfig.getInstance().init(context, jsonData);
        BiReportUtil.getInstance().initBiReportDataListener(listener);
        LogUtil.d(TAG, CPSChannelConfig.getInstance().getChannel() + "  " + CPSChannelConfig.getInstance().getGameId() + "  " + CPSChannelConfig.getInstance().getGooglePlaySignInToken() + "  " + CPSChannelConfig.getInstance().getPassportUrl() + "  " + CPSChannelConfig.getInstance().isDebug());
        LogUtil.d(TAG, jsonData);

        //初始化基本信息
        mConfig = new CpsConfig();
        mConfig.setDebug(CPSChannelConfig.getInstance().isDebug());//是否打开log日志
        mConfig.setGameId(CPSChannelConfig.getInstance().getGameId());//游戏id
        mConfig.setOfflineEnable(CPSChannelConfig.getInstance().isOfflineEnable());//是否开启游客登陆

        // Stored before account init and before initialize(), which reports the init result
        // through this listener.
        mSDKListener = listener;

        LogUtil.i(TAG, "BaseLibrary Version: " + CorSdkUtil.getBaseLibraryVersion());
        LogUtil.i(TAG, "Puzzle SDK Version >>>>>>" + PlatformSdkUtil.getSDKVersion() + ", env=" + CPSChannelConfig.getInstance().getEnv() + ", explain: 0-product, 1-sandbox, 2-develop");

        // 初始化CpsAccout功能
        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setGameId(CPSChannelConfig.getInstance().getGameId());//游戏id
        accountConfig.setOfflineEnable(CPSChannelConfig.getInstance().isOfflineEnable());//是否开启游客登陆
        accountConfig.setDebug(CPSChannelConfig.getInstance().isDebug());
        CpsAccount.getInstance().init(accountConfig, mSDKListener);

        // Uses the SDK version reported by CpsAccount, so it has to follow the account init above.
        FFAppData.initData(CPSChannelConfig.getInstance().getGameId(),CpsAccount.getInstance().getSdkVersion(),CPSChannelConfig.getInstance().getChannel());
        FFAppData.onApplicationCreate(context.getApplication());

        // Later calls such as payment init, Firebase, the sandbox toast and getDeviceId fetch
        // their activity through getAct, so this has to run before them.
        ActivityUtil.getInstance().Initialize(context, CPSChannelConfig.getInstance().isDebug());

        // The payment URL is set before either payment backend is initialised.
        Constant.init(CPSChannelConfig.getInstance().getPaymentUrl());
        // Only this one package name selects CpsXsollaPay; every other package uses
        // CpsGooglePlayIAP. enterGame, localizedProducts and pay repeat the same test so that they
        // always reach the backend initialised here.
        if (context.getPackageName().equals("com.ddup.zombiewaves.zw.ru")) {
            CpsXsollaPay.getInstance().initXsollaPlay(ActivityUtil.getInstance().getAct(),mSDKListener);
        } else {
            CpsGooglePlayIAP.getInstance().initGooglePlay(ActivityUtil.getInstance().getAct(), mConfig.isDebug(), mSDKListener);
        }

        // Must be ready before requestPermission reads or writes its stored flag.
        SharePreferenceHelper.init(context);

        // 初始化sandbox
        initialize();

        // Firebase
        initFireBase();
        // AIHelp
        initAIHelp(context);
        // 腾讯日志
        initTencentCLS(context);
    }

    /**
     * Shows a sandbox notice in non-production environments, then reports init finished with code
     * 0, which is sent every time this method runs.
     */
    private void initialize()  {
        // 可通过 meta-data 跳过沙盒 toast 提示
        Object mateData = FFUtils.getMateData(ActivityUtil.getInstance().getAct(), "sandbox.toast.disabled");
        // When the meta-data key is missing, the toast stays enabled.
        boolean isDisableSandboxToast = mateData != null ? (boolean) mateData : false;

        // Per the version log, env 0 is product, 1 sandbox and 2 develop, so both 1 and 2 show the
        // toast unless it is disabled.
        if (CPSChannelConfig.getInstance().getEnv() != 0 && !isDisableSandboxToast) {
            // The toast is posted to the UI thread so that it can be shown whatever thread
            // Initialize runs on.
            ActivityUtil.getInstance().getAct().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityUtil.getInstance().getAct(), String.format(Locale.ENGLISH, "The app run %s environment !", "sandbox"), Toast.LENGTH_LONG).show();
                }
            });
        }
        mSDKListener.onSDKInitFinish(0, "SDK Init successful.");
    }

    public void showGdpr(final ICallback<Boolean> callback) {
        CPSGdpr.getInstance().showGdpr(callback);

    }

    public void login(int loginType) {
        CpsAccount.getInstance().login(loginType);
    }

    public void switchAccount(int loginType, boolean isLogout) {
        CpsAccount.getInstance().switchAccount(loginType, isLogout);
    }

    public void authBind(int loginType) {
        CpsAccount.getInstance().authBind(loginType);
    }

    public void authUnBind(int loginType) {
        CpsAccount.getInstance().authUnBind(loginType);
    }

    public String getSDKVersion() {
        return CpsAccount.getInstance().getSdkVersion();
    }

    public boolean isBound(int loginType) {
        return CpsAccount.getInstance().isBound(loginType);
    }

    public void queryHistoryOrders(int productType, OnHistoryOrdersListener listener) {
        CpsAccount.getInstance().queryHistoryOrders(productType, listener);
    }

    @Override
    public void enterGame(FFPlayer player) {
        super.enterGame(player);
        FFAppData.setPlayer(player);

        // The callback id is the player's server id, or "1" when the player is null or the server
        // id is empty; for example, a player with server id "" gets "1".
        if (mConfig != null) {
            if ((player != null) && !TextUtils.isEmpty(player.getServerId())) {
                mConfig.setCallbackId(player.getServerId());
            } else {
                mConfig.setCallbackId("1");//默认callbackId为1
            }
        }


        // This is the same package test as in Initialize, so the call reaches the backend that was
        // initialised there.
        if (ActivityUtil.getInstance().getAct().getPackageName().equals("com.ddup.zombiewaves.zw.ru")) {
            CpsXsollaPay.getInstance().enterGame();
        } else {
            CpsGooglePlayIAP.getInstance().enterGame();
        }
    }

    public void localizedProducts(List<String> productIds) {

        if (ActivityUtil.getInstance().getAct().getPackageName().equals("com.ddup.zombiewaves.zw.ru")) {
            CpsXsollaPay.getInstance().queryProductDetails(productIds);
        } else {
            CpsGooglePlayIAP.getInstance().queryProductDetails(productIds);
        }
    }

    public void pay(Activity activity, FFProduct product) {

        if (ActivityUtil.getInstance().getAct().getPackageName().equals("com.ddup.zombiewaves.zw.ru")) {
            CpsXsollaPay.getInstance().pay(activity, product);
        } else {
            CpsGooglePlayIAP.getInstance().pay(activity, product);
        }
    }

    public String getCurrentUserId() {
        return CpsAccount.getInstance().getCurrentUserInfo().getUserId();
    }

    public String getSessionKey() {
        return CpsAccount.getInstance().getCurrentUserInfo().getSessionKey();
    }

    public String getCurrentClientId() {
        return CpsAccount.getInstance().getCurrentUserInfo().getClientId();
    }

    /**
     * Uses the activity stored during Initialize as the context for reading the install id.
     */
    public String getDeviceId() {
        return FFDevice.getDeviceInstallId(ActivityUtil.getInstance().getAct());
    }

    public FFUserInfo getOfflineUser() {
        return CpsAccount.getInstance().getOfflineUser(ActivityUtil.getInstance().getAct());
    }

    public void requestReview() {
        CpsAccount.getInstance().requestReview();
    }

    public void storeDetails() {
        FFUtils.storeDetails(ActivityUtil.getInstance().getAct());
    }

    //FCM
    public void initFireBase() {
        FFFirebaseWrapper firebaseWrapper = FFFirebaseWrapper.getInstance();
        firebaseWrapper.init(ActivityUtil.getInstance().getAct());
        // 通知监听
        firebaseWrapper.setNoticeListener(new OnNoticeListener() {
            @Override
            public void onNotice(String message) {
                Log.d(TAG, "onNotice: message===" + message);
                mSDKListener.onNotificationClicked(message);
            }
        });
    }

    public String getPushToken() {
        return FFFirebaseWrapper.getInstance().getPushToken();
    }

    public void setTopicEvent(boolean subscribe, String topic) {
        FFFirebaseWrapper.getInstance().setTopicEvent(subscribe, topic);
    }

    public void TrackEvent(String eventName, String jsonObject) {
        FFFirebaseWrapper.getInstance().TrackEvent(eventName, jsonObject);
    }
    // AIHelp
    public void initAIHelp(Activity context) {
        FFAIHelpWrapper.getInstance().init(context);
    }
    public void showAIHelp(String json) {
        FFAIHelpWrapper.getInstance().show(json);
    }
    public void updateUserInfo(String json) {
        FFAIHelpWrapper.getInstance().updateUserInfo(json);
        // The push token is forwarded to AIHelp only after the user info update, and only when it
        // is non-empty.
        if(!getPushToken().isEmpty()){
            FFAIHelpWrapper.getInstance().setPushToken(getPushToken());
        }
    }
    public void resetUserInfo() {
        FFAIHelpWrapper.getInstance().resetUserInfo();
    }
    public void startUnreadMessageCountPolling() {
        // Each unread count produced by polling is passed straight to the game listener.
        FFAIHelpWrapper.getInstance().startUnreadMessageCountPolling(new AIHelpManager.UnreadMessageListener(){
            @Override
            public void onCallback(int unreadMessage){
                //消息提醒
                mSDKListener.onUnreadMessageCallback(unreadMessage);
            }
        });
    }

    public boolean isInEUCountry() {
        LogUtil.d(TAG, "checkIsGDPREnforcedCountry===" + AppUtil.checkIsGDPREnforcedCountry());
        return AppUtil.checkIsGDPREnforcedCountry();
    }
	
	//腾讯log
    public void initTencentCLS(Activity context) {
        // With a null activity, CLS setup is skipped without any error.
        if (context == null) return;
        FFCLSWrapper.getInstance().init(context);
    }

    //腾讯log，网络检测
    public void ping(int mode, String domain, int port, final PingResultListener resultListener ) {
        LogUtil.d(TAG, "===ping;type=" + mode + ";domain=" + domain + ";port=" + port);
        // Adapts the CLS result callback to the game's listener, which receives each result
        // unchanged.
        CLSManager.PingResultListener pingResultListener = pingResult -> resultListener.onPingResultCallback(pingResult);
        // Mode 1 is plain ping, 2 is TCP ping on the given port, 3 is traceroute and 4 is HTTP
        // ping. The port is used only by mode 2, and any other mode, for example 7, falls back to
        // plain ping.
        switch (mode){
            case 1:
                FFCLSWrapper.getInstance().ping(domain, pingResultListener);
                break;
            case 2:
                FFCLSWrapper.getInstance().tcpPing(domain, port, pingResultListener);
                break;
            case 3:
                FFCLSWrapper.getInstance().traceroute(domain, pingResultListener);
                break;
            case 4:
                FFCLSWrapper.getInstance().httpPing(domain, pingResultListener);
                break;
            default:
                FFCLSWrapper.getInstance().ping(domain, pingResultListener);
        }
    }

    public void initMBI(Context context) {
        //广告ID为空时，先获取广告ID再初始化
        if (TextUtils.isEmpty(FFDevice.getGooglePlayAdId(context))) {
            // When no ad id is stored yet, MBI init waits until the ad id lookup calls back; the
            // returned id itself is not used here.
            FFDevice.initializeGooglePlayAdId(context, adId -> WalleBIManager.getInstance().initMBI(context));
        } else {
            WalleBIManager.getInstance().initMBI(context);
        }

    }

    public void requestPermission(Activity activity) {

        Log.d(TAG, "requestPermission: getRequestPermission=" + SharePreferenceHelper.getString(permissionGroup[0],""));
        // An empty stored value means the prompt has not been answered yet. Full grant and denial
        // both store "true", so the user is prompted at most once after answering, while a partial
        // grant stores nothing and the prompt can appear again on the next call.
        if(TextUtils.isEmpty(SharePreferenceHelper.getString(permissionGroup[0],""))){
            XXPermissions.with(activity)
                    .permission(permissionGroup)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                Log.d(TAG, "获取权限成功");
                                // This key is the same string as permissionGroup[0], which is the
                                // key checked above.
                                SharePreferenceHelper.setString(Manifest.permission.READ_PHONE_STATE,"true");
                                return;
                            }
                            Log.e(TAG, "获取权限成功，" + permissions.toString() + "权限未正常授予");
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (never) {
                                Log.e(TAG, "被永久拒绝授权，请手动授予权限" + permissions.toString());
                            } else {
                                Log.e(TAG, "获取权限失败");
                            }
                            SharePreferenceHelper.setString(Manifest.permission.READ_PHONE_STATE,"true");
                        }
                    });
        }

    }

}
