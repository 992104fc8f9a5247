/*
 * Bridges the SDK to the Google sign-in screen. login and switchAccount save VALUE_TOKEN and the
 * caller's listener in this singleton, then start GpAccountActivity with a "type" extra of "login"
 * or "logout". The activity reads VALUE_TOKEN and reports back through onLoginInCallBack, which
 * forwards the result to the saved listener. logout signs out directly and notifies the
 * GpAccountActivity singleton. requestReview runs the Play in-app review flow and reports to a
 * review listener.
 */
package com.dalmevia.kds.gp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dalmevia.kds.core.listener.IReviewListener;
import com.dalmevia.kds.core.social.FFSocialAuthListener;
import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class CPSGoogleplayHelper {
    /**
     * Shared with GpAccountActivity, which passes it to requestIdToken. When it is empty, the
     * activity falls back to the channel config value and writes that value back here.
     */
    public static String VALUE_TOKEN = "";

    private static CPSGoogleplayHelper _INSTANCE;

    private static final String TAG = "CPSGoogleplayHelper";

    public static CPSGoogleplayHelper getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new CPSGoogleplayHelper();
        }
        return _INSTANCE;
    }

    /**
     * Only the latest caller's listener is kept. A new login or switchAccount replaces it before
     * an earlier result arrives.
     */
    private FFSocialAuthListener _listener;

    public void login(Activity activity, String token, FFSocialAuthListener listener) {
        if (!TextUtils.isEmpty(token)) {
            LogUtil.e(TAG, "token = " + token);
        }

        // Stored even when empty, so that the activity uses its channel config fallback.
        VALUE_TOKEN = token;
        _listener = listener;

        Intent _intent = new Intent();
        _intent.setClass(activity, GpAccountActivity.class);
        _intent.putExtra("type", "login");
        // The sign-in result arrives later through onLoginInCallBack, not from this call.
        activity.startActivity(_intent);
    }

    /**
     * Package-private, so only classes in this package, such as GpAccountActivity, can report
     * results. With no saved listener, the result is dropped.
     */
    void onLoginInCallBack(int code, String message, FFSocialUser user) {
        if (_listener != null) {
            _listener.onAuthFinish(code, message, user);
        }
    }

    public void logout(Activity activity) {
        GoogleSignInClient client = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        client.signOut()
                .addOnCompleteListener(activity,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                boolean successful = task.isSuccessful();
                                LogUtil.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                                // Called whether or not the sign-out succeeded. It is called on
                                // the object that GpAccountActivity.getInstance returns.
                                GpAccountActivity.getInstance().onDisconnected();
                            }
                        }
                );
    }

    /**
     * Differs from login in the "logout" extra and in skipping the token log. For this extra, the
     * activity waits 1 s, signs out and then shows the chooser.
     */
    public void switchAccount(Activity activity, String token, FFSocialAuthListener listener) {
        VALUE_TOKEN = token;
        this._listener = listener;
        Intent _intent = new Intent();
        _intent.setClass(activity, GpAccountActivity.class);
        _intent.putExtra("type", "logout");
        activity.startActivity(_intent);
    }

    public void requestReview(final IReviewListener listener) {
        LogUtil.d(TAG, "requestReview");
        // The current activity from ActivityUtil is used both to create the manager and to launch
        // the flow.
        ReviewManager manager = ReviewManagerFactory.create(ActivityUtil.getInstance().getAct());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                LogUtil.d(TAG, "requestReview isSuccess");
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(ActivityUtil.getInstance().getAct(), reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished; report completion regardless of the result.
                    LogUtil.d(TAG, "requestReview isSuccess task1");
                    if (listener != null) {
                        // Always true here, even though the review flow's own outcome is unknown
                        // to this code.
                        listener.OnReviewCompleteListener(true);
                    }
                });
            } else {
                // false is sent only when fetching the ReviewInfo fails.
                LogUtil.d(TAG, "requestReview not Success");
                if (listener != null) {
                    listener.OnReviewCompleteListener(false);
                }
            }
        });
    }
}
