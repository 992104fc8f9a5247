// Stand-in for the Facebook SDK's com.facebook.login.LoginManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

/**
 * Logs the device's stand-in Facebook user in and out, through the login screen
 * {@link FacebookActivity}: RESULT_OK with the user in its extras logs in, RESULT_CANCELED cancels.
 */
public class LoginManager {
    static final int REQUEST_CODE = 64206;

    /** The one Facebook user on the stand-in device. */
    static final String DEVICE_USER_ID = "100000000000001";
    static final String DEVICE_USER_NAME = "Facebook Player";
    static final String DEVICE_USER_EMAIL = "facebook.player@mail.example";

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
                callback.onError(new FacebookException("Login failed: no user in the result."));
            } else {
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), data.getStringExtra("id"),
                        data.getStringExtra("name"), data.getStringExtra("email"));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /** Starts the login screen for the device user (the permissions are not checked). */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("id", DEVICE_USER_ID)
                .putExtra("name", DEVICE_USER_NAME)
                .putExtra("email", DEVICE_USER_EMAIL);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
