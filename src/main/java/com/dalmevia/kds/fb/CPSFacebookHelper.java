/*
 * Runs Facebook sign-in and a profile fetch, reporting one result to a caller-supplied listener.
 * login and acquireUserInfo store the listener in the shared instance. login then launches
 * FBAccountActivity; acquireUserInfo instead goes straight to pickMe when a live token already
 * exists. pickMe asks the Graph "me" path for name, email and a sized picture asynchronously,
 * builds an FFSocialUser from the reply, and hands it to onLoginInCallBack. Because the listener
 * is a single field, a later call replaces a listener still waiting on an earlier result.
 */
package com.dalmevia.kds.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.social.FFSocialAuthListener;
import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.FFUtils;
import com.dalmevia.kds.core.utils.LogUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CPSFacebookHelper {

    private final static String TAG = "CPSFacebookHelper";

    /**
     * Lazily created shared instance; FBAccountActivity and the Graph callback reach the helper
     * through getInstance so they see the same stored listener.
     */
    private static CPSFacebookHelper _INSTANCE;

    public static CPSFacebookHelper getInstance() {
        if (_INSTANCE == null)
            _INSTANCE = new CPSFacebookHelper();
        return _INSTANCE;
    }

    /**
     * Listener for the pending request; it is set before every path that ends in
     * onLoginInCallBack, which calls it directly.
     */
    private FFSocialAuthListener _listener;

    public void login(Activity activity, FFSocialAuthListener listener) {
        _listener = listener;
        Intent intent = new Intent().setClass(activity, FBAccountActivity.class);
        activity.startActivity(intent);
        FFUtils.getSHA1(activity);
    }

    /**
     * When the current token is present and unexpired, the login screen is skipped and that token
     * is reused for the profile request; otherwise the full login flow runs and stores the
     * listener itself.
     */
    public void acquireUserInfo(Activity activity, FFSocialAuthListener listener) {
        if (isConnected()) {
            _listener = listener;
            pickMe(AccessToken.getCurrentAccessToken());
        } else {
            login(activity, listener);
        }
    }


    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Shared exit for every outcome: code 0 with a filled user on success, otherwise an error
     * code, a message and an empty FFSocialUser.
     */
    void onLoginInCallBack(int code, String msg, FFSocialUser user) {
        _listener.onAuthFinish(code, msg, user);
    }

    /**
     * A token counts as connected only when one exists and has not expired.
     */
    public boolean isConnected() {
        return (((AccessToken.getCurrentAccessToken() != null) && !AccessToken.getCurrentAccessToken().isExpired()) ? true : false);
    }

    /**
     * Avatar size passed as the width and height of the requested picture field.
     */
    private int avatarWidth = 50;
    private int avatarHeight = 50;

    void pickMe(final AccessToken mAccessToken) {
        LogUtil.d("FBLoginActivity_FacebookCallback_onSuccess", "");
        GraphRequest graphPathRequest = GraphRequest.newGraphPathRequest(mAccessToken, "me", null);
        HashSet<String> hashSet = new HashSet<>();
        // With the defaults the fields become e.g. "name,email,picture.width(50).height(50)",
        // though the HashSet fixes no order and the comma-joined list does not depend on one.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        hashSet.addAll(Arrays.asList("name", "email", String.format(Locale.ENGLISH, "picture.width(%d).height(%d)", avatarWidth, avatarHeight)));
        Bundle parameters = graphPathRequest.getParameters();
        parameters.putString("fields", TextUtils.join(",", hashSet));
        graphPathRequest.setParameters(parameters);
        graphPathRequest.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    LogUtil.d("FBLoginActivity_loginResult_onCompleted", "ERROR");
                    getInstance().onLoginInCallBack(response.getError().getErrorCode(), response.getError().getErrorMessage(), new FFSocialUser());
                } else {//没有啥异常的情况
                    LogUtil.d("FBLoginActivity_loginResult_onCompleted", "Success,json=" + response.getJSONObject());
                    try {
                        JSONObject jsonObject = response.getJSONObject();
                        String name = jsonObject.optString("name");
                        String email = jsonObject.optString("email");
                        String id = jsonObject.optString("id");
                        // The picture value is a nested object holding data.url. If picture is
                        // missing, optString gives an empty string, new JSONObject then throws,
                        // and the catch reports code 104.
                        JSONObject avatarJsonObject = new JSONObject(jsonObject.optString("picture"));
                        jsonObject = new JSONObject(avatarJsonObject.optString("data"));
                        String avatar = jsonObject.optString("url");

                        FFSocialUser user = new FFSocialUser();
                        user.avatar = avatar;
                        user.email = email;
                        user.name = name;
                        user.id = id;
                        // The token stored on the user is the one this request was made with.
                        user.token = mAccessToken.getToken();
                        user.type = FFType.TYPE_FACEBOOK;

                        getInstance().onLoginInCallBack(0, "sucess", user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getInstance().onLoginInCallBack(104, e.getMessage(), new FFSocialUser());
                    }
                }
            }
        });
        // executeAsync returns at once and onCompleted runs later, so callers learn the outcome
        // only through the listener.
        GraphRequestBatch graphRequestBatch = new GraphRequestBatch(graphPathRequest);
        graphRequestBatch.executeAsync();

    }

}
