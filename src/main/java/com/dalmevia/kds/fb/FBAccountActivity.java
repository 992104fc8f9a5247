/*
 * Short-lived activity that shows the SDK login screen and routes its outcome to
 * CPSFacebookHelper. onCreate registers a callback, initializes the SDK if needed and starts a
 * read-permission login. The result comes back through onActivityResult, which must pass it to
 * mCallbackManager for the callback to fire. Every branch finishes the activity first, then either
 * requests the profile or reports a failure code.
 */
package com.dalmevia.kds.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.LogUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class FBAccountActivity extends Activity {

    private CallbackManager mCallbackManager;

    private int avatarWidth = 50;
    private int avatarHeight = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before registerCallback so the same manager receives the results forwarded from
        // onActivityResult.
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {

                finish();
                // Success is not reported here; pickMe fetches the profile fields and reports
                // through the helper's listener later.
                CPSFacebookHelper.getInstance().pickMe(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                finish();

                LogUtil.d("FBLoginActivity_FacebookCallback_onCancel", "");
                // Cancellation reports code 102 with a localized message; errors below use 103
                // with the exception message.
                CPSFacebookHelper.getInstance().onLoginInCallBack(102, FBAccountActivity.this.getString(R.string.u1sw_fbaccount_usercancle), new FFSocialUser());
            }

            @Override
            public void onError(FacebookException error) {
                finish();
                LogUtil.d("FBLoginActivity_FacebookCallback_onError", error.getMessage());
                CPSFacebookHelper.getInstance().onLoginInCallBack(103, error.getMessage(), new FFSocialUser());
            }
        });
        boolean isInitialized = FacebookSdk.isInitialized();
        LogUtil.d("FacebookLoginImpl_FacebookSdk", "isInitialized=" + isInitialized);

        // Initialization is done before the login call so that the call runs against an
        // initialized SDK.
        if (!isInitialized) {
            FacebookSdk.fullyInitialize();
        }
        List<String> permissionsList = Arrays.asList("public_profile");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionsList);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("onActivityResult", "");
        // Without this forwarding the registered callback never receives the login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
