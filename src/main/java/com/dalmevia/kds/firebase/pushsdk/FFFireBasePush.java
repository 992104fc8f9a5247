/*
 * Sets up Firebase Cloud Messaging for the app through one shared instance. init stores the
 * Activity in a static field and, if a FirebaseApp exists, posts a token fetch to the main thread.
 * The token arrives later in FCMToken, and MyFirebaseMessagingService also writes that field when
 * the token is refreshed. requestNotificationPermission asks the user only while the
 * "ff_permission" preference is empty. setTopicEvent needs init to have supplied the Activity
 * first. mListener is read by OtherFirebaseMessagingService to pass on the title and body of
 * incoming notifications.
 */
package com.dalmevia.kds.firebase.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalmevia.kds.core.sp.SharePreferenceHelper;
import com.dalmevia.kds.firebase.pushsdk.Utils.NotificationUtil;
import com.dalmevia.kds.firebase.pushsdk.listener.OnNoticeListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * FCM
 */
public class FFFireBasePush {

    private static String TAG = "FFFireBasePush";

    private static FFFireBasePush instance;

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static FFFireBasePush getInstance() {
        if (instance == null)
            instance = new FFFireBasePush();
        return instance;
    }

    // fcm token
    public String FCMToken = "";

    // activity
    private static Activity mActivity;

    // run in mainThread
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public void init(Activity mActivity) {
        // mActivity is static, so each init call replaces the Activity for every user of this
        // class.
        this.mActivity = mActivity;
        Log.d(TAG, "isFirebaseInitialized: " + isFirebaseInitialized(mActivity));
        // Without a FirebaseApp, no token is fetched and FCMToken stays "".
        if (!isFirebaseInitialized(mActivity)) return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setFCMToken();
            }
        });
    }

    // requestPermission
    private static String requestPermission = "";

    public void requestNotificationPermission () {
        if (mActivity == null)return;
        // Once a value has been stored, later calls do nothing, whatever the user answered the
        // first time.
        if (TextUtils.isEmpty(getRequestPermission())) {
            // From Android 13 (TIRAMISU), POST_NOTIFICATIONS is a runtime permission and is
            // requested through XXPermissions. Older versions have no such permission, so
            // NotificationUtil opens the notification settings instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                XXPermissions.with(mActivity)
                        .permission("android.permission.POST_NOTIFICATIONS")
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // all is false when only some of the requested permissions were
                                // granted; this callback only logs the outcome.
                                if (!all) {
                                    Log.e(TAG, "onGranted: 获取部分权限成功，但部分权限未正常授予");
                                } else {
                                    Log.d(TAG, "onGranted: 获取权限成功");
                                }
                            }
                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                if (never) {
                                    Log.e(TAG,"被永久拒绝授权，请手动授予权限" + permissions.toString());
                                } else {
                                    Log.e(TAG,"获取权限失败");
                                }
                            }
                        });
            }else{
                NotificationUtil.OpenNotificationSetting(mActivity, new NotificationUtil.onSettingListener() {
                    @Override
                    public void onOpen() {
                        Log.d(TAG,"===NotificationSetting onOpen");
                    }
                    @Override
                    public void onClose() {
                        Log.d(TAG,"===NotificationSetting onClose");
                    }
                });
            }
            // Recorded as soon as the request has been started, before the user answers, so a
            // denial also counts as asked.
            setRequestPermission("true");
        }
    }

    private void setFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the previous FCMToken value is kept.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.e(TAG, "token===" + token);
                        FCMToken = token;
                    }
                });
    }

    public String getPushToken() {
        // Returns "" until the token callback or onNewToken has filled the field.
        return FCMToken;
    }

    /**
     * Read by OtherFirebaseMessagingService; while it is null, received notices are not passed on.
     */
    public OnNoticeListener mListener;

    public void setNoticeListener(OnNoticeListener listener) {
        this.mListener = listener;
    }

    /**
     * set topic
     * @param isSubscribe
     * @param topicName
     */
    public void setTopicEvent(boolean isSubscribe, String topicName){
        // A null or empty topic, a missing Activity (init not yet called) or a missing FirebaseApp
        // all make this return silently.
        if (topicName == null || "".equals(topicName)) return;
        if (mActivity == null){ return; }
        if (!isFirebaseInitialized(mActivity)) return;
        if(isSubscribe){
            FCMSubscribe(topicName, mActivity);
        }else{
            FCMUnsubscribe(topicName, mActivity);
        }
    }

    /**
     * Returns before the subscription finishes; the result is only logged, so callers never learn
     * whether it succeeded.
     */
    public void FCMSubscribe(String topicName, Context context) {
        //订阅主题
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "unsubscribe Complete";
                        if (!task.isSuccessful()) {
                            msg = "unsubscribe failed: ret=" + task.getException().getMessage();
                        }
                        Log.d(TAG, msg);
                    }
                });
    }

    /**
     * Also asynchronous, and its outcome is only logged.
     */
    public void FCMUnsubscribe(String topicName, Context context) {
        //取消订阅主题
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Subscribed to weather topic";
                        if (!task.isSuccessful()) {
                            msg = "Failed to subscribe to weather topic";
                        }
                        Log.d(TAG, msg);
                    }
                });
    }

    /**
     * run in main thread
     * @param runnable
     */
    public void runOnMainThread(Runnable runnable) {
        // The handler is created with the instance, so post is the usual path; it defers the
        // Runnable even when the caller is already on the main thread.
        if (mainThreadHandler != null) {
            mainThreadHandler.post(runnable);
        } else {
            if (mActivity != null) {
                mActivity.runOnUiThread(runnable);
            }
        }
    }

    public static String getRequestPermission() {
        // A non-empty stored preference takes priority; otherwise the in-memory value is returned,
        // which starts as "".
        if (!TextUtils.isEmpty(SharePreferenceHelper.getString("ff_permission", ""))) {
            requestPermission = SharePreferenceHelper.getString("ff_permission", "");
        }
        return requestPermission;
    }

    public static void setRequestPermission(String requestPermission) {
        FFFireBasePush.requestPermission = requestPermission;
        // Written to preferences so that the "already asked" gate still holds after the app
        // restarts.
        SharePreferenceHelper.setString("ff_permission", requestPermission);
    }

    public static boolean isFirebaseInitialized(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }
}
