/*
 * Entry point for the overseas account SDK. It is a lazily created singleton that keeps the result
 * listener given to init and forwards login, account switching, binding, unbinding and
 * order-history queries to AccountProcess, passing the activity held by ActivityUtil. Before
 * login, bind and unbind it sets the shared static BI_CPS_SOURCE from the numeric type and reports
 * a "start" passport event. Until init runs, the listener it forwards is null. Login state and
 * user data come straight from AccountRequest, and review requests go to CPSGoogleplayHelper.
 */
package com.dalmevia.kds.global.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.account.GlobalAccountListener;
import com.dalmevia.kds.core.listener.OnHistoryOrdersListener;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.global.AccountConfig;
import com.dalmevia.kds.gp.CPSGoogleplayHelper;

public class CpsAccount {

    /**
     * Unset until login, authBind or authUnBind runs. Each of those calls overwrites it, so it
     * holds the source of the most recent call for the whole process.
     */
    public static String BI_CPS_SOURCE;
    /**
     * Passport state labels, passed as the first argument of OnReportPassport.
     */
    public static String BI_PASSPORT_state_start = "start";
    public static String BI_PASSPORT_state_finish = "finish";
    public static String BI_PASSPORT_state_serververify = "serververify";
    public static String BI_PASSPORT_state_authclient = "authclient";

    /**
     * Action labels for passport reports. This class passes BI_PASSPORT_action_user in the finish
     * report for an unbind of a type that is not bound.
     */
    public static String BI_PASSPORT_action_session = "session";
    public static String BI_PASSPORT_action_user = "user";
    public static String BI_PASSPORT_action_serververify = "serververify";
    public static String BI_PASSPORT_action_authclient = "authclient";
    public static String BI_PASSPORT_action_guest = "guest";
    public static String BI_PASSPORT_action_network = "network";

    //子类型
    public static String BI_SUB_EVENT_login = "login";
    public static String BI_SUB_EVENT_auth_bind = "auth_bind";

    public static String BI_SUB_EVENT_auth_unbind = "auth_unbind";

    private static final String TAG = "CpsAccount";
    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static CpsAccount _intance;
    /**
     * 账户结果回调
     */
    private GlobalAccountListener mAccountListener = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CpsAccount getInstance() {
        if (_intance == null) {
            _intance = new CpsAccount();
        }
        return _intance;
    }

    /**
     * 初始化境外账户SDK
     */
    public void init(AccountConfig accountConfig, GlobalAccountListener loginListener) {
        // Stored before AccountProcess is initialized so that every later call forwards it. A
        // second init replaces it.
        mAccountListener = loginListener;
        AccountProcess.getInstance().initialize(accountConfig);
    }

    /**
     * 登录
     */
    public void login(int loginType) {
        // Maps the login type to a BI source label. For example, TYPE_AUTO reports "session", and
        // any type not listed here reports "unknow".
        if (loginType == FFType.TYPE_GOOGLE) {
            BI_CPS_SOURCE = "googleplay";
        } else if (loginType == FFType.TYPE_FACEBOOK) {
            BI_CPS_SOURCE = "facebook";
        } else if (loginType == FFType.TYPE_GUEST) {
            BI_CPS_SOURCE = "guest";
        } else if (loginType == FFType.TYPE_AUTO) {
            BI_CPS_SOURCE = "session";
        } else {
            BI_CPS_SOURCE = "unknow";
        }
        // Sent before handleLogin, so the start event comes before any result. The type number is
        // sent as a string, the user fields are empty, and the last argument is the same version
        // literal that getSdkVersion returns.
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(BI_PASSPORT_state_start, BI_SUB_EVENT_login, BI_CPS_SOURCE, loginType + "", "", "", "", "", "1.0.60");

        // The result is delivered to the listener stored by init, not returned from this call.
        AccountProcess.getInstance().handleLogin(ActivityUtil.getInstance().getAct(), loginType, mAccountListener);
    }


    /**
     * 切换账号，退出登录
     */
    public void switchAccount(int loginType, boolean isChangeAccount) {
        // Unlike login and bind, switching reports no BI start event and only forwards the call.
        AccountProcess.getInstance().switchAccount(ActivityUtil.getInstance().getAct(), loginType, isChangeAccount, mAccountListener);
    }

    /**
     * 第三方账户绑定
     */
    public void authBind(int socialType) {
        // Only Google and Facebook get named sources here. Every other social type reports
        // "unknow".
        if (socialType == FFType.TYPE_GOOGLE) {
            BI_CPS_SOURCE = "googleplay";
        } else if (socialType == FFType.TYPE_FACEBOOK) {
            BI_CPS_SOURCE = "facebook";
        } else {
            BI_CPS_SOURCE = "unknow";
        }
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(BI_PASSPORT_state_start, BI_SUB_EVENT_auth_bind, BI_CPS_SOURCE, socialType + "", "", "", "", "", "1.0.60");
        AccountProcess.getInstance().bindAccount(ActivityUtil.getInstance().getAct(), socialType, false, mAccountListener);
    }

    /**
     * 第三方账户是否已绑定
     */
    public boolean isBound(int socialType) {
        Log.d(TAG, "isBound: getLoginType===" + FFUserInfo.getLoginType() + " ;socialType=" + socialType);
        // A social type equal to the current login type counts as bound without checking bind
        // records. For example, a user who logged in with Google is always bound to Google.
        if (FFUserInfo.getLoginType() == socialType) {
            return true;
        }
        // Otherwise the method needs a current user and a bind record for that type. If either is
        // missing, it returns false.
        if (AccountRequest.getCurrentUserInfo() == null
                || AccountRequest.getCurrentUserInfo().getBindInfo(socialType) == null) {
            return false;
        }
        Log.d(TAG, "isBound: 绑定第三方OpenID是否有值===" + !TextUtils.isEmpty(AccountRequest.getCurrentUserInfo().getBindInfo(socialType).id));
        // The result is true only when the bound id is non-empty, so a bind record with an empty
        // id still gives false.
        return AccountRequest.getCurrentUserInfo() != null
                && AccountRequest.getCurrentUserInfo().getBindInfo(socialType) != null
                && !TextUtils.isEmpty(AccountRequest.getCurrentUserInfo().getBindInfo(socialType).id);
    }

    /**
     * 第三方帐号解绑
     */
    public void authUnBind(int socialType) {
        if (socialType == FFType.TYPE_GOOGLE) {
            BI_CPS_SOURCE = "googleplay";
        } else if (socialType == FFType.TYPE_FACEBOOK) {
            BI_CPS_SOURCE = "facebook";
        } else {
            BI_CPS_SOURCE = "unknow";
        }
        // The start report carries the user id and client id when a current user exists, and empty
        // strings otherwise.
        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(BI_PASSPORT_state_start, BI_SUB_EVENT_auth_unbind, BI_CPS_SOURCE, socialType + "", "", "", AccountRequest.getCurrentUserInfo() != null ? AccountRequest.getCurrentUserInfo().getUserId() : "", AccountRequest.getCurrentUserInfo() != null ? AccountRequest.getCurrentUserInfo().getClientId() : "", "1.0.60");
        // When the type is not bound, no unbind request is made. Instead, a finish report and the
        // listener both receive code 20016, and the listener gets null as its third argument.
        if (!isBound(socialType)) {
            if (socialType == FFType.TYPE_FACEBOOK) {
                LogUtil.w(TAG, "Current User not bound Facebook");
            } else {
                LogUtil.w(TAG, "Current User not bound Twitter");
            }

            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(BI_PASSPORT_state_finish, BI_SUB_EVENT_auth_unbind, BI_CPS_SOURCE, BI_PASSPORT_action_user, 20016 + "", "Current User not bound", AccountRequest.getCurrentUserInfo() != null ? AccountRequest.getCurrentUserInfo().getUserId() : "", AccountRequest.getCurrentUserInfo() != null ? AccountRequest.getCurrentUserInfo().getClientId() : "", "1.0.60");
            if (mAccountListener != null) {
                mAccountListener.onUnbindFinish(20016, "Current User not bound !", null);
            }
        } else {
            // Only a bound type reaches AccountProcess. Its outcome goes to the listener stored by
            // init.
            AccountProcess.getInstance().unbindAccount(ActivityUtil.getInstance().getAct(), socialType, mAccountListener);
        }
    }

    /**
     * Reports no BI event. The result goes to the listener given here, not to the one stored by
     * init.
     */
    public void queryHistoryOrders(int productType, OnHistoryOrdersListener listener) {
        AccountProcess.getInstance().queryHistoryOrders(ActivityUtil.getInstance().getAct(), productType, listener);
    }

    /**
     * 获取登录状态
     */
    public boolean isLogin() {
        return AccountRequest.isLogin();
    }

    /**
     * 获取当前登录账户
     */
    public FFUserInfo getCurrentUserInfo() {
        return AccountRequest.getCurrentUserInfo();
    }

    /**
     * 获取离线账户
     */
    public FFUserInfo getOfflineUser(Context context) {
        return AccountRequest.getOfflineUser(context);
    }


    /**
     * 游戏评分
     */
    public void requestReview() {
        // The listener stored by init is passed where an IReviewListener is expected, so
        // GlobalAccountListener must be assignable to that type. Before init it is null, and the
        // helper then skips the callback.
        CPSGoogleplayHelper.getInstance().requestReview(mAccountListener);
    }

    public String getSdkVersion() {
        // The same literal is sent in every passport report above and returned by PlatformSdkUtil.
        return "1.0.60";
    }
}
