// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of the sign-in stand-in. The sign-in screen ({@link GoogleSignInActivity}) returns
 * the account its extras name, or no data when cancelled. The last account signed in stays signed
 * in until signOut.
 */
public final class GoogleSignIn {
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN_CLIENT = "serverClientId";

    /** The account signed in on this device, or null. */
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Reads the sign-in screen's result: the account its extras name, or ApiException 12501 (cancelled). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(12501, "Sign-in cancelled"));
        }
        String id = data.getStringExtra(EXTRA_ID);
        String client = data.getStringExtra(EXTRA_ID_TOKEN_CLIENT);
        signedIn = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_EMAIL), Uri.parse("https://lh3.example/photo/" + id),
                client == null ? null : "idtoken." + client + "." + id);
        return Tasks.forResult(signedIn);
    }
}
