/*
 * Sends the account requests of the SDK as synchronous JSON POSTs: guest, session-key, social and
 * email login, email registration, account reset, switch, bind, update-bind, unbind and
 * history-order queries. Each request method builds a body from FFAppData.toJSON() plus game and
 * device identifiers and runs the blocking call as a task on ThreadPoolManager.SINGLE_EXECUTOR. A
 * non-empty reply goes to parseResponse with an operation number: 1 guest login, 2 session key, 3
 * social login, 4 reset, 5 switch, 6 bind, 7 update bind, 8 unbind, 9 email. mHandler decodes that
 * reply, saves the user to the "com.puzzle.sdk.account" preferences under the login type, sets the
 * static currentUserInfo and login flags, and calls the listener method matching the operation. An
 * empty reply, or no network, leads to offline login or reset, or to a failure callback; offline
 * login keeps its activity and listener in static fields so mOnNetStateChangeListener can log in
 * again once the network returns.
 */
package com.dalmevia.kds.global.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.account.AccountListener;
import com.dalmevia.kds.core.account.FFUserInfo;
import com.dalmevia.kds.core.account.GlobalAccountListener;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.core.listener.OnHistoryOrdersListener;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.FFDevice;
import com.dalmevia.kds.core.utils.FFNetUtils;
import com.dalmevia.kds.core.utils.FFUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.core.utils.Logger;
import com.dalmevia.kds.core.utils.OkHttpUtils;
import com.dalmevia.kds.core.utils.Utils;
import com.dalmevia.kds.fb.CPSFacebookHelper;
import com.dalmevia.kds.global.AccountConfig;
import com.dalmevia.kds.global.util.FFMessage;
import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.dalmevia.kds.gp.CPSGoogleplayHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest {

    private static final String TAG = "AccountRequest";

    /**
     * Reply messages are built as "(env) text"; for example, env "test" gives "(test) Login
     * successful !". If no reply has carried "env" yet, String.format prints the null as "(null)
     * ...".
     */
    private final String FORMAT_MESSAGE_INFO = "(%s) %s";
    // Request keys whose values the email request logs mask.
    private static final String CREDENTIALS = "\"(password|code|sessionKey|accessToken)\":\"[^\"]*\"";
    /**
     * The two Message.what values that mHandler handles. PARSE_RESPONSE carries the operation
     * number in arg1 and the raw reply string in obj; OFFLINE_LOGIN carries nothing, because it
     * reads mActivity and accountListener.
     */
    private final int PARSE_RESPONSE = 0;
    private final int OFFLINE_LOGIN = 1;

    // Login type the next saved user info is stored under; reset to 1 after saving
    private int login_type = FFType.TYPE_GUEST;

    /**
     * The user of the process, shared by every instance. It is set by a parsed success reply, by
     * offline login or by offline reset. When no base data is passed it is read for clientUuid and
     * sessionKey by buildSocialDataForRequest, and always by buildEmailForRequest and
     * doQueryHistoryOrders, so those need it set first.
     */
    private static FFUserInfo currentUserInfo;

    /**
     * Supplies the gameId sent in most requests and the offline switch that decides between
     * offline login or reset and a 10000 failure.
     */
    private final AccountConfig mAccountConfig;

    /**
     * Set to true by parseResponseData whenever server data is parsed, including a partial parse
     * after a JSON error.
     */
    private static boolean isLogin;
    /**
     * True after an offline login or reset and false after any parsed server reply. The network
     * listener below logs in again only while this is true.
     */
    private static boolean isOfflineLogin;

    /**
     * The activity mHandler works with. parseResponse and handleOfflineLogin fill it only when it
     * is null, so it keeps the first activity it got; doLogin overwrites it each time.
     */
    private Activity mActivity;
    /**
     * Static copies kept by offline login and reset, so the static network listener can repeat the
     * login with the same activity and callback.
     */
    private static Activity offlineActivity;

    /**
     * Overwritten by each parseResponse and handleOfflineLogin before the message is posted. The
     * handler reads this field when it runs, not a listener captured at send time.
     */
    private AccountListener accountListener;
    private static AccountListener offlineAccountListener;

    /**
     * Social user and bind type of the latest social call. Success handling reads them for
     * operations 3, 5 and 6, and failure handling reads them for every social operation.
     */
    private FFSocialUser mSocialUser;
    private int mSocialType;

    /**
     * Result code and message of the latest reply, kept only until the API cost report and then
     * cleared. The local Message variables named msg in parseResponse and handleOfflineLogin hide
     * this field inside those methods.
     */
    private String ret_code;
    private String msg;

    /**
     * Server environment label taken from the latest reply that had an "env" key. It is kept
     * across replies and shown in every formatted message.
     */
    private String env;

    /**
     * Package-private, so only code in this package creates the requester. mHandler is created
     * with it on the same thread.
     */
    AccountRequest(AccountConfig config) {
        mAccountConfig = config;
    }

    /**
     * Logs in with a saved session key and user id, and answers through the handler as operation
     * 2. Without network, or on an empty reply, it goes to offline login.
     */
    void doSessionKeyLogin(final Activity activity, final String sessionKey, final String userId, final AccountListener listener) {
        LogUtil.d(TAG, "doSessionKeyLogin");
        //检查网络，如果无网，走离线登录。
        if (!FFNetUtils.isNetworkAvailable(activity)) {
            Logger.i("Network not available, doSessionKeyLogin.");
            handleOfflineLogin(activity, listener);
            return;
        }

        // Network I/O runs as a task on the executor, not in the caller. The lambda captures
        // activity, sessionKey, userId and listener.
        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {
                jsonObject.put("gameId", mAccountConfig.getGameId());
                jsonObject.put("deviceId", FFDevice.getDeviceInstallId(activity));
                jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
                jsonObject.put("clientUuid", FFUtils.getDeviceUUID(activity));
                // The login type saved by the last saveLocalUserInfo is sent as payload. The
                // reply's payload then sets login_type, so the user is stored under the type the
                // server returns.
                SharedPreferences pref = activity.getSharedPreferences("com.puzzle.sdk.account",
                        Context.MODE_PRIVATE);
                int type = pref.getInt("type", FFType.TYPE_GUEST);
                jsonObject.put("payload", String.valueOf(type));
                jsonObject.put("sessionKey", sessionKey);
                jsonObject.put("userId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reports to BI that server verification of a session-key login has started, before
            // the request is sent.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_serververify,
                    CpsAccount.BI_SUB_EVENT_login,
                    CpsAccount.BI_CPS_SOURCE,
                    CpsAccount.BI_PASSPORT_action_session, "",
                    "", "", "", "1.0.60");
            String requestJsonString = jsonObject.toString();

            Logger.i("FFAccount session key login requestJsonString=" + requestJsonString);

            String responseJsonString = OkHttpUtils.syncPostRequest(
                    Constants.sessionKeyLoginUrl, jsonObject);
            Logger.i("FFAccount session key login response=" + responseJsonString);
            // TextUtils.isEmpty treats a null reply (no connection) and an empty one alike; both
            // are handled as offline.
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 2,responseJsonString, listener);
            } else {
                handleOfflineLogin(activity, listener);
            }
        });
    }

    /**
     * Guest or device login, handled as operation 1. Unlike the session-key path, it stores the
     * activity and listener before checking the network, so the handler can use them even on the
     * offline route.
     */
    void doLogin(final Activity activity, final String deviceId, final AccountListener listener) {

        this.mActivity = activity;
        this.accountListener = listener;

        //检查网络，如果无网，走离线登录。
        if (!FFNetUtils.isNetworkAvailable(activity)) {
            Logger.i("Network not available. doLogin");
            handleOfflineLogin(activity, listener);
            return;
        }

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {
                jsonObject.put("gameId", mAccountConfig.getGameId());
                // A deviceId passed by the caller takes priority; null or empty falls back to the
                // install id of the device.
                if (!TextUtils.isEmpty(deviceId)) {
                    jsonObject.put("deviceId", deviceId);
                } else {
                    jsonObject.put("deviceId", FFDevice.getDeviceInstallId(activity));
                }
                jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
                jsonObject.put("clientUuid", FFUtils.getDeviceUUID(activity));
                // Guest login always asks for payload "1", which the reply's payload then becomes
                // login_type.
                jsonObject.put("payload",String.valueOf(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount login requestJsonString=" + requestJsonString);
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_serververify,
                    CpsAccount.BI_SUB_EVENT_login,
                    CpsAccount.BI_CPS_SOURCE,
                    CpsAccount.BI_PASSPORT_action_guest, "",
                    "", "", "", "1.0.60");
            String responseJsonString;
            // The channel's auto-bind setting picks one of two login endpoints; the body is the
            // same for both.
            if (CPSChannelConfig.getInstance().isAutoBind()) {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountLoginUrl, jsonObject);
            } else {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountLoginNotAutoBindUrl, jsonObject);
            }

            Logger.i("FFAccount login response=" + responseJsonString);
            LogUtil.d(TAG, "doLogin response = " + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 1,responseJsonString, listener);
            } else {
                handleOfflineLogin(activity, listener);
            }
        });
    }

    /**
     * Logs in with a social account (operation 3). There is no network check here. An empty reply
     * is treated as code 10000, and for operation 3 that leads to offline login. socialUser must
     * not be null, because the first log line reads its avatar.
     */
    void socialLoginExecute(final Activity activity, final int socialType, FFSocialUser socialUser, final AccountListener listener) {

        LogUtil.d(TAG, "socialLoginExecute,socialType = " + socialType + socialUser.avatar);

        mSocialUser = socialUser;
        mSocialType = socialType;

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {

            // Base fields go into the body as-is. The clientUuid is FFUtils.getNewDeviceUUID()
            // here, not the stored getDeviceUUID used by guest login.
            Map<String, String> baseData = new HashMap<>();
            baseData.put("gameId", mAccountConfig.getGameId());
            baseData.put("deviceId", FFDevice.getDeviceInstallId(activity));
            baseData.put("clientUuid", FFUtils.getNewDeviceUUID());

            JSONObject jsonObject = buildSocialDataForRequest(mSocialType, mSocialUser, baseData);

            String requestJsonString = jsonObject.toString();
            LogUtil.d(TAG, "socialLoginExecute,socialLogin requestJsonString=" + requestJsonString);
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_serververify,
                    CpsAccount.BI_SUB_EVENT_login,
                    CpsAccount.BI_CPS_SOURCE,
                    String.valueOf(socialType), "",
                    "", "", "", "1.0.60");
            String responseJsonString;
            if (CPSChannelConfig.getInstance().isAutoBind()) {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountSocialLoginUrl, jsonObject);
            } else {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountSocialLoginNotAutoBindUrl, jsonObject);
            }

            LogUtil.d(TAG, "socialLoginExecute,socialLogin response=" + (TextUtils.isEmpty(responseJsonString) ? "null" : responseJsonString));
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 3,responseJsonString, listener);
            } else {
                // needRetry true logs out of the social SDK for mSocialType before the failure
                // handling.
                handleRelateSocialOperateFailed(activity, 3, 10000, "Social login request, http connect error !", mSocialUser, true, mSocialType, listener);
            }

        });
    }

    /**
     * Asks the server for a new account (operation 4). With no network, or an empty reply,
     * handleOfflineReset answers directly on the current thread instead of through mHandler.
     */
    void resetAccountExecute(final Activity activity, final String clientUUid, final GlobalAccountListener listener) {

        if (!FFNetUtils.isNetworkAvailable(activity)) {
            Logger.i("Network not available.");
            handleOfflineReset(activity, clientUUid, listener);
            return;
        }

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {
                jsonObject.put("gameId", mAccountConfig.getGameId());
                jsonObject.put("deviceId", FFDevice.getDeviceInstallId(activity));
                jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
                jsonObject.put("payload", String.valueOf(1));
                // An empty clientUUid makes a new device UUID; a given one is sent unchanged.
                if (TextUtils.isEmpty(clientUUid)) {
                    jsonObject.put("clientUuid", FFUtils.getNewDeviceUUID());
                } else {
                    jsonObject.put("clientUuid", clientUUid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount resetAccount requestJsonString=" + requestJsonString);
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountNewAccountUrl, jsonObject);
            Logger.i("FFAccount resetAccount response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 4,responseJsonString, listener);
            } else {
                handleOfflineReset(activity, clientUUid, listener);
            }
        });
    }

    /**
     * Switches to the account behind a social login. It posts to the same endpoints as social
     * login, but the result goes through operation 5, so the listener gets onSwitchAccountFinish
     * instead of onLoginFinish.
     */
    void switchAccountExecute(final Activity activity, int socialType, FFSocialUser socialUser, final GlobalAccountListener listener) {

        mSocialUser = socialUser;
        mSocialType = socialType;

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {

            Map<String, String> baseData = new HashMap<>();
            baseData.put("gameId", mAccountConfig.getGameId());
            baseData.put("deviceId", FFDevice.getDeviceInstallId(activity));
            baseData.put("clientUuid", FFUtils.getNewDeviceUUID());

            JSONObject jsonObject = buildSocialDataForRequest(socialType, socialUser, baseData);

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount switchAccount requestJsonString=" + requestJsonString);
            String responseJsonString;
            if (CPSChannelConfig.getInstance().isAutoBind()) {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountSocialLoginUrl, jsonObject);
            } else {
                responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountSocialLoginNotAutoBindUrl, jsonObject);
            }

            Logger.i("FFAccount switchAccount response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 5,responseJsonString, listener);
            } else {
                handleRelateSocialOperateFailed(activity, 5, 10000, "Switch account request, http connect error !", socialUser, true, socialType, listener);
            }
        });
    }

    /**
     * Binds a social account to the current user (operation 6). With null base data,
     * buildSocialDataForRequest takes clientUuid and sessionKey from currentUserInfo, so a user
     * must already be logged in.
     */
    void bindAccountExecute(final Activity activity, int socialType, FFSocialUser socialUser, final GlobalAccountListener listener) {
        mSocialUser = socialUser;
        mSocialType = socialType;

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = buildSocialDataForRequest(socialType, socialUser, null);

            String requestJsonString = jsonObject.toString();
            LogUtil.d(TAG, "FFAccount bindAccount requestJsonString=" + requestJsonString);
            // The BI start event carries the current user's ids. getCurrentUserInfo creates an
            // empty user if none exists.
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_serververify,
                    CpsAccount.BI_SUB_EVENT_auth_bind,
                    CpsAccount.BI_CPS_SOURCE,
                    String.valueOf(socialType), "",
                    "", getCurrentUserInfo() == null ? "" : getCurrentUserInfo().getUserId(),
                    getCurrentUserInfo() == null ? "" : getCurrentUserInfo().getClientId(), "1.0.60");
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountBindUrl, jsonObject);
            LogUtil.d(TAG, "FFAccount bindAccount response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 6,responseJsonString, listener);
            } else {
                handleRelateSocialOperateFailed(activity, 6, 10000, "Bind account request, http connect error !", socialUser, true, socialType, listener);
            }
        });
    }

    /**
     * Replaces an existing binding (operation 7). A reply goes through the update-bind success
     * branch. An empty reply is reported as a bind failure (6), so in both cases the listener
     * receives onBindFinish.
     */
    void executeUpdateBind(final Activity activity, int socialType, FFSocialUser socialUser, final GlobalAccountListener listener) {

        mSocialUser = socialUser;
        mSocialType = socialType;

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = buildSocialDataForRequest(socialType, socialUser, null);

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount updateBind requestJsonString=" + requestJsonString);
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountUpdateBindUrl, jsonObject);

            Logger.i("FFAccount updateBind response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 7,responseJsonString, listener);
            } else {
                handleRelateSocialOperateFailed(activity, 6, 10000, "Update bind request, http connect error !", socialUser, true, socialType, listener);
            }
        });
    }

    /**
     * Removes a social binding (operation 8). Its transport failure passes needRetry false, so no
     * social SDK logout happens on that path.
     */
    void unbindAccountExecute(final Activity activity, int socialType, FFSocialUser socialUser, final GlobalAccountListener listener) {
        LogUtil.d(TAG, "unbindAccountExecute");
        mSocialUser = socialUser;
        mSocialType = socialType;

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = buildSocialDataForRequest(socialType, socialUser, null);

            String requestJsonString = jsonObject.toString();
            LogUtil.d(TAG, "FFAccount unbindAccount requestJsonString=" + requestJsonString);
            BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_serververify,
                    CpsAccount.BI_SUB_EVENT_auth_unbind,
                    CpsAccount.BI_CPS_SOURCE,
                    String.valueOf(socialType), "",
                    "", getCurrentUserInfo() == null ? "" : getCurrentUserInfo().getUserId(),
                    getCurrentUserInfo() == null ? "" : getCurrentUserInfo().getClientId(), "1.0.60");
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountUnbindUrl, jsonObject);
            LogUtil.d(TAG, "FFAccount unbindAccount response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 8,responseJsonString, listener);
            } else {
                handleRelateSocialOperateFailed(activity, 8, 10000, "Unbind account request, http connect error !", socialUser, false, socialType, listener);
            }
        });
    }

    /**
     * Registers an email account with a verification code, handled as operation 9 on success. An
     * empty reply calls onLoginFinish(-1, ...) directly on the executor thread, not through
     * mHandler.
     */
    void doEmailRegister(final Activity activity, final String recvKey, final String password, final String code, final AccountListener listener) {
        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {

                jsonObject.put("bindType", FFType.TYPE_EMAIL);
                jsonObject.put("bindKey", recvKey);
                // The password is sent as Utils.md5 of the plain text. Both register and login
                // hash the same way, so the values match on the server.
                jsonObject.put("password", Utils.md5(password));
                jsonObject.put("code", code);
                jsonObject.put("gameId", mAccountConfig.getGameId());
                jsonObject.put("clientUuid", FFUtils.getDeviceUUID(activity));
                jsonObject.put("payload", String.valueOf(FFType.TYPE_EMAIL));

                JSONObject bindMailData = new JSONObject();
                bindMailData.put("email", recvKey);
                bindMailData.put("id", recvKey);
                bindMailData.put("name", "");
                bindMailData.put("avatar", "");
                jsonObject.put("bindInfo", bindMailData);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String requestJsonString = jsonObject.toString();
            // maskCredentials hides password, code, sessionKey and accessToken values before
            // logging; the reply is logged unmasked.
            Logger.i("FFAccount emailLogin requestJsonString=" + maskCredentials(requestJsonString));
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.emailRegisterUrl, jsonObject);
            Logger.i("FFAccount emailLogin response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 9,responseJsonString, listener);
            } else {
                if (listener != null) {
                    listener.onLoginFinish(-1, "null response!", null);
                }
            }
        });
    }

    /**
     * Logs in with email and password. switchAccount true routes the reply as operation 5
     * (onSwitchAccountFinish), false as operation 9 (onLoginFinish). An empty reply leads to
     * offline login in either case.
     */
    void doEmailLogin(final Activity activity, final String recvKey, final String password, final boolean switchAccount, final GlobalAccountListener listener) {

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {
                jsonObject.put("clientUuid", FFUtils.getDeviceUUID(activity));
                jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
                jsonObject.put("payload", String.valueOf(FFType.TYPE_EMAIL));
                jsonObject.put("bindType", FFType.TYPE_EMAIL);
                jsonObject.put("bindKey", recvKey);
                jsonObject.put("password", Utils.md5(password));
                jsonObject.put("gameId", mAccountConfig.getGameId());

                JSONObject bindMailData = new JSONObject();
                bindMailData.put("email", recvKey);
                bindMailData.put("id", recvKey);
                bindMailData.put("name", "");
                bindMailData.put("avatar", "");
                jsonObject.put("bindInfo", bindMailData);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount emailLogin requestJsonString=" + maskCredentials(requestJsonString));
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.emailLoginUrl, jsonObject);
            Logger.i("FFAccount emailLogin response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                if (switchAccount) {
                    parseResponse(activity, 5,responseJsonString, listener);
                } else {
                    parseResponse(activity, 9,responseJsonString, listener);
                }
            } else {
                handleOfflineLogin(activity, listener);
            }
        });
    }

    /**
     * Binds an email to the logged-in user through the same bind endpoint as social binds, handled
     * as operation 6. userInfo must be an FFUserInfo: it is cast both when the body is built and
     * on an empty reply. On that empty-reply path the listener is called without a null check.
     */
    void bindEmailExecute(final Activity activity, Object userInfo, final String recvKey, final String password, final String code, final GlobalAccountListener listener) {

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = buildEmailForRequest(userInfo, recvKey, password, code);

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount bindAccount requestJsonString=" + maskCredentials(requestJsonString));
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.accountBindUrl, jsonObject);

            Logger.i("FFAccount bindAccount response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                parseResponse(activity, 6,responseJsonString, listener);
            } else {
                listener.onBindFinish(-1, "Bind failed. ", (FFUserInfo) userInfo);
            }
        });
    }

    /**
     * 解析Json数据
     *
     * @param responseJsonString json数据
     * @param listener           回调监听
     */
    private void parseResponse(final Activity activity, final int type,final String responseJsonString, final AccountListener listener) {
        // Keeps an activity already stored by doLogin, so the handler and its preference reads use
        // the first activity seen.
        if (this.mActivity == null) {
            this.mActivity = activity;
        }

        this.accountListener = listener;

        // The reply and operation number travel in the Message, so mHandler handles them on its
        // own Looper thread, not on the executor thread that received them.
        Message msg = new Message();
        msg.what = PARSE_RESPONSE;
        msg.arg1 = type;
        msg.obj = responseJsonString;
        mHandler.sendMessage(msg);
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so that
     * thread must have a Looper and all callbacks below run on it. Returning false leaves the
     * message to Handler's default handling.
     */
    private final Handler mHandler= new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // If either the activity or the listener is missing, the message is dropped and no
            // callback or report is made.
            if (mActivity == null || accountListener == null) {
                return false;
            }
            switch (message.what) {

                case OFFLINE_LOGIN:
                    // With offline mode on, the saved user, or a new one holding only the device
                    // UUID, becomes currentUserInfo, and the listener gets code 20000 with it. The
                    // static offline fields are filled so the network listener can log in again
                    // later.
                    if (mAccountConfig.isOfflineEnable()) {
                        Logger.i("FFAccount login offlineMode.");
                        isOfflineLogin = true;
                        offlineActivity = mActivity;
                        offlineAccountListener = accountListener;
                        currentUserInfo = readLocalUserInfo(offlineActivity);
                        // No saved user for the saved type: a new user with the device UUID is
                        // saved, under login_type as it stands at that moment.
                        if (currentUserInfo == null) {
                            currentUserInfo = new FFUserInfo();
                            currentUserInfo.setClientId(FFUtils.getDeviceUUID(offlineActivity));
                            saveLocalUserInfo(offlineActivity, currentUserInfo);
                        }
                        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                                CpsAccount.BI_SUB_EVENT_login,
                                CpsAccount.BI_CPS_SOURCE,
                                CpsAccount.BI_PASSPORT_action_network, "20000",
                                "Offline login successful" + (FFNetUtils.isNetworkAvailable(offlineActivity) ? "" : ":Net is not available"),
                                currentUserInfo.getUserId(),
                                currentUserInfo.getClientId(), "1.0.60");


                        if (accountListener != null) {
                            accountListener.onLoginFinish(20000, "Offline login successful !", currentUserInfo);
                        }
                    } else {
                        BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                                CpsAccount.BI_SUB_EVENT_login,
                                CpsAccount.BI_CPS_SOURCE,
                                CpsAccount.BI_PASSPORT_action_network, "10000",
                                "http connect error" + (FFNetUtils.isNetworkAvailable(mActivity) ? "" : ":Net is not available"),
                                "",
                                "", "1.0.60");
                        if (accountListener != null) {
                            accountListener.onLoginFinish(10000, "Account login request, http connect error !", null);
                        }
                    }
                    break;

                case PARSE_RESPONSE:
                    int type = message.arg1;
                    String responseJsonString = (String) message.obj;
                    LogUtil.d(TAG, "parseResponse,result = " + responseJsonString);
                    try {
                        JSONObject jsonObject = new JSONObject(responseJsonString);
                        // optInt returns 0 when "code" is missing, so a reply without a code takes
                        // the success branch.
                        int responseCode = jsonObject.optInt("code");
                        String payload = jsonObject.optString("payload");
                        if (type == 8) {
                            // An unbind's payload is the unbound type: the user keeps its login type unless that one was unbound.
                            int loginType = mActivity.getSharedPreferences("com.puzzle.sdk.account", Context.MODE_PRIVATE).getInt("type", FFType.TYPE_GUEST);
                            // For example, with saved type 2: payload "2" stores the result under
                            // the guest type, while payload "5" keeps type 2.
                            login_type = String.valueOf(loginType).equals(payload) ? FFType.TYPE_GUEST : loginType;
                        } else if (!TextUtils.isEmpty(payload)) {
                            // Any other operation takes the returned payload as the storage type
                            // for the next save. The payload must be a decimal integer string,
                            // because Integer.parseInt throws NumberFormatException, which the
                            // JSONException catch below does not handle.
                            login_type = Integer.parseInt(payload);
                        }
                        // env is only replaced when the key is present, so an older label stays
                        // for replies without it.
                        if (jsonObject.has("env")) {
                            env = jsonObject.optString("env");
                        }
                        // Codes 0 and 20021 both parse "data" as the user and take the success
                        // callbacks.
                        if (responseCode == 0 || responseCode == 20021) {
                            String data = jsonObject.optString("data");
                            LogUtil.d(TAG, "parseResponse,data = " + data);
                            handleOperateSuccess(mActivity, data,type, accountListener);
                        } else if (responseCode == 20014) {
                            FFUserInfo userInfo = readLocalUserInfo(mActivity);
                            if (userInfo != null) {
                                userInfo.setSessionKey("");
                                saveLocalUserInfo(mActivity, userInfo);
                            }
                            AccountProcess.getInstance().autoLogin(mActivity, accountListener);
                        } else {
                            handleOperateFailed(mActivity,type, responseCode, accountListener);
                        }
                        // The code and message are recorded after the callbacks, for the API cost
                        // report below.
                        ret_code = String.valueOf(responseCode);
                        msg = jsonObject.optString("msg");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        msg = "JSONException: Cause=" + exception.getCause() + ", Message=" + exception.getMessage();
                        handleOperateFailed(mActivity,type, 20011, accountListener);
                    }
                    // The report mixes this reply's code and message with the URL, HTTP status and
                    // cost that OkHttpUtils keeps statically from its last request. The next four
                    // lines clear those values so a later report does not reuse them.
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportApiCost(OkHttpUtils.url, OkHttpUtils.http_status,
                            ret_code,
                            msg,
                            OkHttpUtils.cost,
                            "1.0.60");
                    OkHttpUtils.http_status = null;
                    OkHttpUtils.cost = null;
                    ret_code = null;
                    msg = null;
                    break;
            }
            return false;
        }
    });

    /**
     * 业务处理成功情况
     */
    private void handleOperateSuccess(Activity activity,String data,int type,final AccountListener listener) {

        // Only social login, switch and bind pass mSocialUser, so for the matching bind type the
        // device's profile data overrides what the server returned.
        if (type == 3 || type == 5 || type == 6) {
            currentUserInfo = parseResponseData(activity,data,mSocialUser);
        } else {
            currentUserInfo = parseResponseData(activity,data,null);
        }

        switch (type) {
            case 1:
                if (listener != null) {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_login,
                            CpsAccount.BI_CPS_SOURCE,
                            String.valueOf(type), "0", "sucess",
                            currentUserInfo.getUserId(),
                            currentUserInfo.getClientId(), "1.0.60");
                    listener.onLoginFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Login successful !"), currentUserInfo);
                }
                break;
            case 2:
                if (listener != null) {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_login,
                            CpsAccount.BI_CPS_SOURCE,
                            String.valueOf(type), "0", "sucess",
                            currentUserInfo.getUserId(),
                            currentUserInfo.getClientId(), "1.0.60");
                    listener.onLoginFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Session Login successful !"), currentUserInfo);
                }
                break;
            case 3:
                if (listener != null) {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_login,
                            CpsAccount.BI_CPS_SOURCE,
                            String.valueOf(type), "0", "sucess",
                            currentUserInfo.getUserId(),
                            currentUserInfo.getClientId(), "1.0.60");
                    listener.onLoginFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Social Login successful !"), currentUserInfo);
                }
                break;
            // A reset listener must be a GlobalAccountListener; the cast fails at run time
            // otherwise.
            case 4:
                if (listener != null) {
                    ((GlobalAccountListener) listener).onResetFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Reset account successful !"), currentUserInfo);
                }
                break;
            case 5:
                if (listener != null) {
                    listener.onSwitchAccountFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Switch account successful !"), currentUserInfo);
                }
                break;
            case 6:
                if (listener != null) {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_auth_bind,
                            CpsAccount.BI_CPS_SOURCE,
                            String.valueOf(type), "0", "sucess",
                            currentUserInfo.getUserId(),
                            currentUserInfo.getClientId(), "1.0.60");
                    ((GlobalAccountListener) listener).onBindFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Bind account successful !"), currentUserInfo);
                }
                break;
            case 7:
                if (listener != null) {
                    ((GlobalAccountListener) listener).onBindFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Update bind successful !"), currentUserInfo);
                }
                break;
            case 8:
                // Any successful unbind also logs out of the Facebook helper, whatever type was
                // unbound.
                CPSFacebookHelper.getInstance().logout();
                if (listener != null) {
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_auth_unbind,
                            CpsAccount.BI_CPS_SOURCE,
                            String.valueOf(type), "0", "sucess",
                            currentUserInfo.getUserId(),
                            currentUserInfo.getClientId(), "1.0.60");
                    ((GlobalAccountListener) listener).onUnbindFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Unbind account successful !"), currentUserInfo);
                }
                break;
            case 9:
                if (listener != null) {
                    listener.onLoginFinish(0, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, "Email Login successful !"), currentUserInfo);
                }
                break;
        }
    }

    /**
     * 业务处理失败
     */
    private void handleOperateFailed(Activity activity,int type,int code,final AccountListener listener) {

        if (listener == null) {
            return;
        }

        switch (type) {
            // Guest and session-key login failures report to BI and return the code with a null
            // user.
            case 1:
            case 2:
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                        CpsAccount.BI_SUB_EVENT_login,
                        CpsAccount.BI_CPS_SOURCE,
                        CpsAccount.BI_PASSPORT_action_serververify, String.valueOf(code),
                        FFMessage.getErrorMsg(activity, code),
                        "",
                        "", "1.0.60");
                listener.onLoginFinish(code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), null);
                break;
            case 3:
                handleRelateSocialOperateFailed(activity,3, code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), mSocialUser, true, mSocialType, listener);
                break;
            case 4:
                ((GlobalAccountListener) listener).onResetFinish(code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), null);
                break;
            case 5:
                handleRelateSocialOperateFailed(activity,5, code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), mSocialUser, true, mSocialType, listener);
                break;
            // Bind and update-bind failures share one path (6), so both end in onBindFinish.
            case 6:
            case 7:
                handleRelateSocialOperateFailed(activity,6, code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), mSocialUser, true, mSocialType, listener);
                break;
            case 8:
                // An unbind failure with code 20019 logs out of Facebook. needRetry false keeps
                // the generic social logout from running.
                if (code == 20019) {
                    CPSFacebookHelper.getInstance().logout();
                }
                handleRelateSocialOperateFailed(activity,8, code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), mSocialUser, false, mSocialType, listener);
                break;
            case 9:
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                        CpsAccount.BI_SUB_EVENT_login,
                        CpsAccount.BI_CPS_SOURCE,
                        CpsAccount.BI_PASSPORT_action_serververify, String.valueOf(code),
                        FFMessage.getErrorMsg(activity, code),
                        "",
                        "", "1.0.60");
                listener.onLoginFinish(code, String.format(Locale.ENGLISH, FORMAT_MESSAGE_INFO, env, FFMessage.getErrorMsg(activity, code)), null);
                break;
        }
    }

    /**
     * 格式化当前用户并判断社交账号是否与当前一致
     */
    private FFUserInfo parseResponseData(Context context, String jsonString, FFSocialUser socialUser) {
        LogUtil.d(TAG, "parseResponseData,jsonString = " + jsonString);
        FFUserInfo user = new FFUserInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            user.setUserId(jsonObject.optString("userId"));
            user.setSessionKey(jsonObject.optString("sessionKey"));
            user.setUserIdCreateTs(jsonObject.has("createTimeMs") ? jsonObject.optLong("createTimeMs") : 0);
            user.setClientId(jsonObject.optString("clientUuid"));
            user.setNew(jsonObject.has("new") ? jsonObject.optBoolean("new") : false);

            FFUserInfo.FFGameParams gameParams = new FFUserInfo.FFGameParams();
            gameParams.setHost(jsonObject.has("serverHost") ? jsonObject.optString("serverHost") : "");
            gameParams.setPort(jsonObject.has("serverPort") ? jsonObject.optString("serverPort") : "");
            gameParams.setStatus(jsonObject.has("serverStatus") ? jsonObject.optInt("serverStatus") : 0);
            user.setGameParams(gameParams);

            // The clientUuid from the server is handed to FFUtils.setDeviceUuid; an empty one is
            // passed on as "".
            FFUtils.setDeviceUuid(context, user.getClientId());

            JSONArray bindInfos = jsonObject.optJSONArray("bindInfos");
            if (bindInfos != null && bindInfos.length() > 0) {

                for (int i = 0; i < bindInfos.length(); i++) {
                    // Each entry is parsed again from its string form. Every entry must contain a
                    // "bindData" object: optJSONObject returns null otherwise, and the
                    // NullPointerException that follows is not a JSONException.
                    JSONObject bindInfoObj = new JSONObject(bindInfos.get(i).toString());
                    int bindType = bindInfoObj.optInt("bindType");
                    JSONObject bindDataObj = bindInfoObj.optJSONObject("bindData");

                    FFSocialUser socialUserInfo = new FFSocialUser();
                    socialUserInfo.id = bindDataObj.optString("id");
                    socialUserInfo.name = bindDataObj.optString("name");
                    socialUserInfo.email = bindDataObj.optString("email");
                    socialUserInfo.avatar = bindDataObj.optString("avatar");

                    // For the bind type just used on this device, name, email and avatar come from
                    // the local social user rather than the server.
                    if (socialUser != null && bindType == socialUser.type) {
                        socialUserInfo.name = socialUser.name;
                        socialUserInfo.email = socialUser.email;
                        socialUserInfo.avatar = socialUser.avatar;
                    }

                    // When a social user is given, its token is copied into every binding, not
                    // only the matching one.
                    if (socialUser != null) {
                        socialUserInfo.token = socialUser.token;
                    }
                    user.setBindInfo(bindType, socialUserInfo);
                }
            } else {
                LogUtil.e(TAG, "parseResponseData,Current user not bound facebook !");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "parseResponseData,JSONException ");
        }
        // Saved under the current login_type, which this call then resets to guest.
        saveLocalUserInfo(context,user);
        isLogin = true;
        isOfflineLogin = false;
        return user;
    }

    /**
     * Builds a user holding only the userId from "fpid" and the clientUuid; a parse error returns
     * an empty user.
     */
    private FFUserInfo parseBindResponse(String jsonString) {
        FFUserInfo user = new FFUserInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            user.setUserId(jsonObject.optString("fpid"));
            user.setClientId(jsonObject.optString("clientUuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Never returns null: a missing user is replaced by an empty FFUserInfo, which is then also
     * stored as currentUserInfo.
     */
    static FFUserInfo getCurrentUserInfo() {
        if (currentUserInfo == null) {
            currentUserInfo = new FFUserInfo();
        }
        return currentUserInfo;
    }

    /**
     * Gives the saved user, or an unsaved one carrying only the device UUID. Unlike offline login,
     * it neither saves it nor sets currentUserInfo.
     */
    static FFUserInfo getOfflineUser(Context context) {
        FFUserInfo user = readLocalUserInfo(context);
        if (user == null){
            user = new FFUserInfo();
            user.setClientId(FFUtils.getDeviceUUID(context));
        }
        return user;
    }

    public static boolean isLogin() {
        return isLogin;
    }

    /**
     * 与社交外部接口所关联接口失败时处理
     */
    private void handleRelateSocialOperateFailed(Activity activity,final int operateName, final int code, final String msg, final FFSocialUser socialUser, boolean needRetry, int type, final Object listener) {
        if (needRetry) {
            switch (type) {
                case FFType.TYPE_FACEBOOK: {
                    CPSFacebookHelper.getInstance().logout();
                }
                break;
                case FFType.TYPE_GOOGLE: {
                    CPSGoogleplayHelper.getInstance().logout(activity);
                }
                break;
            }
        }
        if (listener != null) {
            FFUserInfo userInfo = new FFUserInfo();
            userInfo.setBindInfo(type, socialUser);
            switch (operateName) {
                case 3://社交账户登录: offline only when the server was not reached
                    if (code == 10000) {
                        this.handleOfflineLogin(activity,(AccountListener) listener);
                    } else {
                        ((AccountListener) listener).onLoginFinish(code, msg, null);
                    }
                    break;
                case 5://切换账号
                    ((GlobalAccountListener) listener).onSwitchAccountFinish(code, msg, userInfo);
                    break;
                case 6://绑定账号
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_auth_bind,
                            CpsAccount.BI_CPS_SOURCE,
                            CpsAccount.BI_PASSPORT_state_serververify, String.valueOf(code),
                            msg,
                            getCurrentUserInfo() != null ? getCurrentUserInfo().getUserId() : "",
                            getCurrentUserInfo() != null ? getCurrentUserInfo().getClientId() : "", "1.0.60");
                    ((GlobalAccountListener) listener).onBindFinish(code, msg, userInfo);
                    break;
                case 8://解绑账号
                    BiReportUtil.getInstance().getmBiReportDataListener().OnReportPassport(CpsAccount.BI_PASSPORT_state_finish,
                            CpsAccount.BI_SUB_EVENT_auth_unbind,
                            CpsAccount.BI_CPS_SOURCE,
                            CpsAccount.BI_PASSPORT_state_serververify, String.valueOf(code),
                            msg,
                            getCurrentUserInfo() != null ? getCurrentUserInfo().getUserId() : "",
                            getCurrentUserInfo() != null ? getCurrentUserInfo().getClientId() : "", "1.0.60");
                    ((GlobalAccountListener) listener).onUnbindFinish(code, msg, userInfo);
                    break;
            }
        }

    }

    /**
     * Posts OFFLINE_LOGIN, so offline login always completes on the handler thread, after any
     * earlier posted replies. It updates the activity and listener the same way parseResponse
     * does.
     */
    public void handleOfflineLogin(Activity activity, AccountListener listener) {
        if (this.mActivity == null) {
            this.mActivity = activity;
        }

        this.accountListener = listener;

        Message msg = new Message();
        msg.what = OFFLINE_LOGIN;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the calling thread. With offline mode on, it replaces currentUserInfo with a fresh
     * user (a new device UUID when clientUuid is empty), saves it and answers 20000. Otherwise it
     * answers 10000 with a null user.
     */
    private void handleOfflineReset(Activity activity,String clientUuid, final GlobalAccountListener listener) {

        if (mAccountConfig.isOfflineEnable()) {
            Logger.i("FFAccount reset offlineMode.");
            isOfflineLogin = true;
            offlineActivity = activity;
            offlineAccountListener = listener;

            currentUserInfo = new FFUserInfo();
            if (TextUtils.isEmpty(clientUuid)) {
                currentUserInfo.setClientId(FFUtils.refreshDeviceUUID(activity));
            } else {
                currentUserInfo.setClientId(clientUuid);
            }

            saveLocalUserInfo(activity, currentUserInfo);
            if (listener != null) {
                listener.onResetFinish(20000, "Offline reset account successful !", currentUserInfo);
            }
        } else {
            if (listener != null) {
                listener.onResetFinish(10000, "Account reset request, http connect error !", null);
            }
        }
    }

    /**
     * Reads the saved login type, sets it as FFUserInfo's static login type, then loads the user
     * JSON stored under that type's number; for example, type 3 is read from key "3". It returns
     * null when nothing is stored or Gson fails.
     */
    public static FFUserInfo readLocalUserInfo(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences("com.puzzle.sdk.account", Context.MODE_PRIVATE);
        int loginType = pref.getInt("type", FFType.TYPE_GUEST);
        FFUserInfo.setLoginType(loginType);
        String json = pref.getString(String.valueOf(loginType), null);
        FFUserInfo userInfo = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                userInfo = new Gson().fromJson(json, FFUserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    /**
     * Writes "type" and the user's JSON under key String.valueOf(login_type), then resets
     * login_type to guest, so a reply's payload applies to one save only. For example, after
     * payload "3" it writes type=3 and "3"=json, and the next save without a payload goes to the
     * guest key. apply() updates memory at once and writes to disk in the background.
     */
    private void saveLocalUserInfo(Context context, FFUserInfo userInfo) {
        try {
            LogUtil.d(TAG, "saveLocalUserInfo before" + (TextUtils.isEmpty(userInfo.getSessionKey()) ? "" : "***"));
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("com.puzzle.sdk.account", Context.MODE_PRIVATE).edit();
            editor.putInt("type", login_type);
            editor.putString(String.valueOf(login_type), new Gson().toJson(userInfo));
            editor.apply();
            login_type = FFType.TYPE_GUEST;
            LogUtil.d(TAG, "saveLocalUserInfo after" + (TextUtils.isEmpty(userInfo.getSessionKey()) ? "" : "***"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body for social requests. Given base data is copied in as-is; with null base data the body
     * uses currentUserInfo's clientUuid and sessionKey and the gameId, so currentUserInfo must be
     * set. socialUser must not be null. The type is sent twice: as the payload string and as the
     * integer bindType.
     */
    private JSONObject buildSocialDataForRequest(int type, FFSocialUser socialUser, Map<String, String> baseData) {
        JSONObject jsonObject = FFAppData.toJSON();
        try {
            if (baseData != null) {
                for (Map.Entry<String, String> entry : baseData.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } else {
                jsonObject.put("clientUuid", currentUserInfo.getClientId());
                jsonObject.put("sessionKey", currentUserInfo.getSessionKey());
                jsonObject.put("gameId", mAccountConfig.getGameId());
            }

            jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
            jsonObject.put("payload",String.valueOf(type));
            jsonObject.put("bindType",type);
            jsonObject.put("accessToken", socialUser.token);
            LogUtil.d(TAG, "accessToken = " + (TextUtils.isEmpty(socialUser.token) ? "" : "***"));
            // Only Twitter binds send the extra token secret.
            if (type == FFType.TYPE_TWITTER) {
                jsonObject.put("tokenSecret", socialUser.tokenSecret);
            }

            JSONObject bindData = new JSONObject();
            bindData.put("id", socialUser.id);
            bindData.put("name", socialUser.name);
            bindData.put("email", socialUser.email);
            bindData.put("avatar", socialUser.avatar);
            jsonObject.put("bindData", bindData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Queries paid orders of one product type. Unlike the login paths, the reply is parsed on the
     * executor thread, and the listener is called there with 0 and the orders, the server code and
     * its msg, 20011 on bad JSON, or 10000 when offline or the reply is empty.
     */
    void doQueryHistoryOrders(final Activity activity, final int type, final OnHistoryOrdersListener listener) {
        if (!FFNetUtils.isNetworkAvailable(activity)) {
            Logger.i("Network not available.");
            if (listener != null) {
                listener.onHistoryOrders(10000, "Query history orders request, http connect error !", null);
            }
            return;
        }

        ThreadPoolManager.SINGLE_EXECUTOR.execute(() -> {
            JSONObject jsonObject = FFAppData.toJSON();
            try {
                jsonObject.put("gameId", mAccountConfig.getGameId());
                jsonObject.put("deviceId", FFDevice.getDeviceInstallId(activity));
                jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
                // With currentUserInfo still null, the NullPointerException is caught by the broad
                // catch below, and the body is sent without sessionKey and productType.
                jsonObject.put("sessionKey", currentUserInfo.getSessionKey());
                jsonObject.put("productType", type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String requestJsonString = jsonObject.toString();
            Logger.i("FFAccount query history orders requestJsonString=" + requestJsonString);
            String responseJsonString = OkHttpUtils.syncPostRequest(Constants.historyPaidUrl, jsonObject);
            Logger.i("FFAccount query history orders response=" + responseJsonString);
            if (!TextUtils.isEmpty(responseJsonString)) {
                try {
                    jsonObject = new JSONObject(responseJsonString);
                    int responseCode = jsonObject.optInt("code");
                    if (responseCode == 0) {
                        String data = jsonObject.optString("data");
                        List<FFOrder> orders = parseHistoryOrdersResponse(data);
                        if (listener != null) {
                            listener.onHistoryOrders(0, "Query history orders successful !", orders);
                        }
                    } else {
                        if (listener != null) {
                            listener.onHistoryOrders(responseCode, jsonObject.optString("msg"), null);
                        }
                    }
                    ret_code = String.valueOf(responseCode);
                    msg = jsonObject.optString("msg");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    msg = "JSONException: Cause=" + exception.getCause() + ", Message=" + exception.getMessage();
                    if (listener != null) {
                        listener.onHistoryOrders(20011, "parse data exception !", null);
                    }
                }
                // Clears the shared status and cost of this request so the next report from
                // mHandler does not pick them up; no API cost report is made here.
                OkHttpUtils.http_status = null;
                OkHttpUtils.cost = null;
                ret_code = null;
                msg = null;
            } else {
                if (listener != null) {
                    listener.onHistoryOrders(10000, "Query history orders request, http connect error !", null);
                }
            }
        });
    }

    /**
     * Maps "payInfos" to FFOrder objects, skipping entries that are not objects. It returns null
     * when the key is missing or not an array. The list exists before the loop, so an exception
     * mid-list returns the orders read so far: with three entries and an empty "amount" in the
     * second, Float.parseFloat throws and only the first order is returned.
     */
    private List<FFOrder> parseHistoryOrdersResponse(String jsonString) {
        List<FFOrder> orders = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("payInfos")) {
                JSONArray payInfos = jsonObject.optJSONArray("payInfos");
                if (payInfos != null) {
                    int count = payInfos.length();
                    orders = new ArrayList<FFOrder>(count);
                    for (int i = 0; i < count; i++) {
                        JSONObject payInfo = payInfos.optJSONObject(i);
                        if (payInfo != null) {
                            FFOrder order = new FFOrder();
                            order.setOrderId(payInfo.optString("order_id"));
                            order.setProductId(payInfo.optString("product_id"));
                            order.setTransactionId(payInfo.optString("transaction_id"));
                            order.setPayload(payInfo.optString("payload"));
                            order.setAmount(Float.parseFloat(payInfo.optString("amount")));
                            order.setCurrency(payInfo.optString("currency"));
                            orders.add(order);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orders;
    }
    /** The request JSON with the values of the CREDENTIALS keys masked, for the logs. */
    private static String maskCredentials(String requestJsonString) {
        // Each match keeps its key and replaces the value; for example {"password":"abc","x":1}
        // becomes {"password":"***","x":1}.
        return requestJsonString.replaceAll(CREDENTIALS, "\"$1\":\"***\"");
    }

    /**
     * Body for binding an email. clientUuid and sessionKey come from currentUserInfo, while
     * accessToken is the session key of the userInfo passed in. Unlike the social requests, the
     * profile goes under "bindInfo", not "bindData". userInfo must be an FFUserInfo; a
     * ClassCastException is not caught here.
     */
    private JSONObject buildEmailForRequest(Object userInfo,String recvKey,String password,String code) {
        JSONObject jsonObject = FFAppData.toJSON();
        try {
            jsonObject.put("clientUuid", currentUserInfo.getClientId());
            jsonObject.put("sessionKey", currentUserInfo.getSessionKey());
            jsonObject.put("deviceUuid", FFDevice.getUniquePseudoID());
            jsonObject.put("payload", String.valueOf(FFType.TYPE_EMAIL));
            jsonObject.put("bindType", FFType.TYPE_EMAIL);
            jsonObject.put("msgType", SMSType.BIND_EMAIL.getType());
            jsonObject.put("code", code);
            jsonObject.put("password", Utils.md5(password));
            jsonObject.put("accessToken", ((FFUserInfo) userInfo).getSessionKey());

            JSONObject bindMailData = new JSONObject();
            bindMailData.put("id", recvKey);
            bindMailData.put("name", "");
            bindMailData.put("email", recvKey);
            bindMailData.put("avatar", "");
            jsonObject.put("bindInfo", bindMailData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 监听网络变化，SDK自动重连
     */
    static FFNetUtils.NetWorkChangeReceiver.OnNetStateChangeListener mOnNetStateChangeListener = new FFNetUtils.NetWorkChangeReceiver.OnNetStateChangeListener() {
        @Override
        public void onNetDisconnected() {
            Logger.i("Network disconnected !");
        }

        @Override
        public void onNetConnected(NetworkInfo info) {
            Logger.i("Network connected !");
            if (isOfflineLogin) {
                AccountProcess.getInstance().handleLogin(offlineActivity,0,offlineAccountListener);
            }
        }
    };



}
