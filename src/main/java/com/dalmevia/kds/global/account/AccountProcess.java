package com.dalmevia.kds.global.account;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.account.AccountListener;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.account.GlobalAccountListener;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.listener.OnHistoryOrdersListener;
import com.dalmevia.kds.core.social.FFSocialAuthListener;
import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.FFNetUtils;
import com.dalmevia.kds.fb.CPSFacebookHelper;
import com.dalmevia.kds.global.AccountConfig;
import com.dalmevia.kds.gp.CPSGoogleplayHelper;

/**
 * Routes the account calls of CpsAccount: signs the player in with Facebook or Google Play where
 * the call needs a social user, then hands it to AccountRequest. Login types: 0 session, 1 guest,
 * 10 Facebook, 13 Google Play.
 */
class AccountProcess {

    private static AccountProcess _instance;

    private AccountRequest mAccountRequest;

    /**
     * The context the network receiver is registered with, so it is registered once per app.
     */
    private Context mReceiverContext;

    static AccountProcess getInstance() {
        if (_instance == null) {
            _instance = new AccountProcess();
        }
        return _instance;
    }

    void initialize(AccountConfig config) {
        Constants.init(CPSChannelConfig.getInstance().getPassportUrl());
        mAccountRequest = new AccountRequest(config);
    }

    void handleLogin(Activity activity, int loginType, AccountListener listener) {
        registerNetReceiver(activity);
        switch (loginType) {
            case FFType.TYPE_AUTO:
                // The user saved by the last login; without a session it is a guest login.
                FFUserInfo user = AccountRequest.readLocalUserInfo(activity);
                if (user != null && !TextUtils.isEmpty(user.getSessionKey())) {
                    mAccountRequest.doSessionKeyLogin(activity, user.getSessionKey(), user.getUserId(), listener);
                } else {
                    mAccountRequest.doLogin(activity, "", listener);
                }
                break;
            case FFType.TYPE_GUEST:
                FFUserInfo.setLoginType(loginType);
                mAccountRequest.doLogin(activity, "", listener);
                break;
            case FFType.TYPE_FACEBOOK:
            case FFType.TYPE_GOOGLE:
                FFUserInfo.setLoginType(loginType);
                // falls through: signIn answers a type it has no sign-in for with a failure
            default:
                signIn(activity, loginType, false, (code, msg, socialUser) -> {
                    if (code == 0) {
                        mAccountRequest.socialLoginExecute(activity, loginType, socialUser, listener);
                    } else if (listener != null) {
                        listener.onLoginFinish(code, msg, null);
                    }
                });
        }
    }

    /**
     * A social type signs the other account in (signing out first when isChangeAccount); any other
     * type gives a new guest account.
     */
    void switchAccount(Activity activity, int loginType, boolean isChangeAccount, GlobalAccountListener listener) {
        if (loginType != FFType.TYPE_FACEBOOK && loginType != FFType.TYPE_GOOGLE) {
            FFUserInfo.setLoginType(FFType.TYPE_GUEST);
            mAccountRequest.resetAccountExecute(activity, "", listener);
            return;
        }
        signIn(activity, loginType, isChangeAccount, (code, msg, socialUser) -> {
            if (code == 0) {
                FFUserInfo.setLoginType(loginType);
                mAccountRequest.switchAccountExecute(activity, loginType, socialUser, listener);
            } else if (listener != null) {
                listener.onSwitchAccountFinish(code, msg, null);
            }
        });
    }

    /**
     * Binds the signed-in social account to the current user; updateBind replaces the user's
     * earlier binding of that type.
     */
    void bindAccount(Activity activity, int socialType, boolean updateBind, GlobalAccountListener listener) {
        signIn(activity, socialType, false, (code, msg, socialUser) -> {
            if (code != 0) {
                if (listener != null) {
                    listener.onBindFinish(code, msg, null);
                }
            } else if (updateBind) {
                mAccountRequest.executeUpdateBind(activity, socialType, socialUser, listener);
            } else {
                mAccountRequest.bindAccountExecute(activity, socialType, socialUser, listener);
            }
        });
    }

    void unbindAccount(Activity activity, int socialType, GlobalAccountListener listener) {
        FFSocialUser socialUser = AccountRequest.getCurrentUserInfo().getBindInfo(socialType);
        if (socialUser == null) {
            // Bound through the login type only: the server finds the binding by type.
            socialUser = new FFSocialUser();
            socialUser.type = socialType;
        }
        mAccountRequest.unbindAccountExecute(activity, socialType, socialUser, listener);
    }

    /**
     * Logs in again after the server dropped the session (20014).
     */
    void autoLogin(Activity activity, AccountListener listener) {
        handleLogin(activity, 0, listener);
    }

    void queryHistoryOrders(Activity activity, int productType, OnHistoryOrdersListener listener) {
        mAccountRequest.doQueryHistoryOrders(activity, productType, listener);
    }

    /**
     * Facebook: a fresh login when changing account, else the current login if there is one.
     * Google Play: the helper's switch or login, with the configured sign-in token.
     * Any other type has no sign-in: it answers -1.
     */
    private void signIn(Activity activity, int socialType, boolean changeAccount, FFSocialAuthListener listener) {
        if (socialType == FFType.TYPE_FACEBOOK) {
            if (changeAccount) {
                CPSFacebookHelper.getInstance().logout();
            }
            CPSFacebookHelper.getInstance().acquireUserInfo(activity, listener);
        } else if (socialType != FFType.TYPE_GOOGLE) {
            listener.onAuthFinish(-1, "No sign-in for type " + socialType + ".", null);
        } else {
            String token = CPSChannelConfig.getInstance().getGooglePlaySignInToken();
            if (changeAccount) {
                CPSGoogleplayHelper.getInstance().switchAccount(activity, token, listener);
            } else {
                CPSGoogleplayHelper.getInstance().login(activity, token, listener);
            }
        }
    }

    /**
     * An offline login logs in again once the network is back (AccountRequest's listener).
     */
    private void registerNetReceiver(Activity activity) {
        Context context = activity.getApplicationContext();
        if (context != mReceiverContext) {
            context.registerReceiver(new FFNetUtils.NetWorkChangeReceiver(AccountRequest.mOnNetStateChangeListener),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mReceiverContext = context;
        }
    }
}
