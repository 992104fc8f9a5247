// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs the device's stand-in Google account in and out.
 */
public class GoogleSignInClient {
    /** The one Google account on the stand-in device. */
    static final String DEVICE_ACCOUNT_ID = "108000000000000000001";
    static final String DEVICE_ACCOUNT_NAME = "Play Player";
    static final String DEVICE_ACCOUNT_EMAIL = "play.player@gmail.example";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** The sign-in screen's intent, with the device account chosen in its extras. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(activity, GoogleSignInActivity.class)
                .putExtra(GoogleSignIn.EXTRA_ID, DEVICE_ACCOUNT_ID)
                .putExtra(GoogleSignIn.EXTRA_NAME, DEVICE_ACCOUNT_NAME)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN_CLIENT, options.serverClientId);
        return options.email ? intent.putExtra(GoogleSignIn.EXTRA_EMAIL, DEVICE_ACCOUNT_EMAIL) : intent;
    }

    /** The account already signed in, or ApiException 4 (sign-in required). */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.signedIn == null) {
            return Tasks.forException(new ApiException(4, "Sign-in required"));
        }
        return Tasks.forResult(GoogleSignIn.signedIn);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
