/*
 * Activity that performs Google sign-in for CPSGoogleplayHelper. onCreate resolves the value for
 * requestIdToken (the helper's VALUE_TOKEN, else the channel config) and builds a sign-in client.
 * Then it either shows the chooser at once for "login", or signs out after 1 s and shows it for
 * any other type. The chooser result comes back in onActivityResult and is turned into an
 * FFSocialUser. It is sent through onLoginInCallBack with code 0, or with the API status code on
 * failure, and the activity finishes. Each onResume also tries a silent sign-in, which only
 * refreshes the players client and logs the player's name.
 */
package com.dalmevia.kds.gp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalmevia.kds.core.FFType;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.social.FFSocialUser;
import com.dalmevia.kds.core.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GpAccountActivity extends Activity {
    private static final String TAG = "GpAccountActivity";
    /**
     * Identifies the sign-in chooser's result in onActivityResult. Results with other request
     * codes are ignored.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Created with new by getInstance. CPSGoogleplayHelper.logout uses it to call onDisconnected.
     */
    private static GpAccountActivity _INSTANCE;

    /**
     * Built in onCreate. It stays null when onCreate returns early for a missing token, which
     * signInSilently checks for.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set by onConnected and cleared by onDisconnected.
     */
    private PlayersClient mPlayersClient;

    public static GpAccountActivity getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new GpAccountActivity();
        }
        return _INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "GpAccountActivity,onCreate");
        // The helper's value is tried first, then the channel config. If both are empty, code -1
        // and an empty user are reported and the activity finishes before any client is built.
        if (TextUtils.isEmpty(CPSGoogleplayHelper.VALUE_TOKEN)) {
            if (TextUtils.isEmpty(CPSChannelConfig.getInstance().getGooglePlaySignInToken())) {
                Log.e(TAG, "Google Play Sign-In Token is null or empty.");
                CPSGoogleplayHelper.getInstance().onLoginInCallBack(-1, "Google Play Sign-In Token is null or empty.", new FFSocialUser());
                finish();
                return;
            } else {
                // Copied into the helper so that later launches skip the config lookup.
                CPSGoogleplayHelper.VALUE_TOKEN = CPSChannelConfig.getInstance().getGooglePlaySignInToken();
            }
        }

        // Requests an ID token and email on top of the games scope, so that handleSignInResult can
        // read getIdToken and getEmail.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(CPSGoogleplayHelper.VALUE_TOKEN)
                        .requestEmail()
                        .build());

        String type = getIntent().getStringExtra("type");
        // If the type is missing or empty, nothing is started. The activity stays open, and only
        // the silent sign-in from onResume runs.
        if (!TextUtils.isEmpty(type)) {
            // "login" shows the chooser at once. Any other value, such as "logout" from
            // switchAccount, takes the delayed sign-out path.
            if (type.equals("login")) {
                startSignInIntent();
            } else {
                // 延时1s切换
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchAccount(GpAccountActivity.this);
                    }
                }, 1000);
            }
        }
    }

    private void startSignInIntent() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The chooser's result comes back to onActivityResult under REQUEST_CODE.
        startActivityForResult(signInIntent, REQUEST_CODE);
    }

    /**
     * Signs out with a client that has no token options. Whether sign-out succeeds or fails, it
     * clears the players client and then shows the chooser of mGoogleSignInClient, which does
     * carry the ID-token request.
     */
    public void switchAccount(Activity activity) {
        GoogleSignInClient client = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        client.signOut()
                .addOnCompleteListener(activity,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                boolean successful = task.isSuccessful();
                                LogUtil.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                                GpAccountActivity.this.onDisconnected();
                                startSignInIntent();
                            }
                        }
                );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // getSignedInAccountFromIntent returns an already completed task, so
            // handleSignInResult can read its result synchronously.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when sign-in failed or was cancelled, and its status code
            // becomes the callback code below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Starts an asynchronous player lookup whose result is only logged. The login callback
            // does not wait for it.
            onConnected(account);
            // Signed in successfully.
            String id = account.getId();
            Uri photoUrl = account.getPhotoUrl();
            String displayName = account.getDisplayName();
            LogUtil.d(TAG, "handleSignInResult,getId=" + id + ",getPhotoUrl=" + photoUrl + ",getDisplayName=" + displayName);
            // finish only schedules the close, so the rest of this method still runs and sends the
            // callback.
            finish();
            FFSocialUser user = new FFSocialUser();
            user.name = account.getDisplayName();
            // String.valueOf turns a null photo Uri into the text "null" rather than null.
            user.avatar = String.valueOf(account.getPhotoUrl());
            user.id = account.getId();
            user.email = account.getEmail();
            // Present because the client was built with requestIdToken.
            user.token = account.getIdToken();
            user.type = FFType.TYPE_GOOGLE;
            CPSGoogleplayHelper.getInstance().onLoginInCallBack(0, "success", user);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.d(TAG, "handleSignInResult:ApiException," + "failed code=" + e.getStatusCode() + ",message:" + e.getMessage());
            LogUtil.d(TAG, "handleSignInResult:ApiException," + "failed code=" + e.getStatusCode() + ",message:" + e.getMessage());
            finish();
            // On failure, an empty FFSocialUser is sent rather than null.
            CPSGoogleplayHelper.getInstance().onLoginInCallBack(e.getStatusCode(), e.getMessage(), new FFSocialUser());
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);
        // The player's display name is only logged. On failure it is logged as "???" after
        // handleException.
        mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                String displayName;
                if (task.isSuccessful()) {
                    displayName = task.getResult().getDisplayName();
                } else {
                    Exception e = task.getException();
                    GpAccountActivity.this.handleException(e, "There was an issue communicating with players.");
                    displayName = "???";
                }

                Log.d(TAG, "onComplete: displayName===" + displayName);
            }
        });
    }

    private void handleException(Exception e, String details) {
        // Stays 0 when e is not an ApiException, including when e is null.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // For example, a plain exception gives "There was an issue communicating with players.
        // (status 0). " followed by the exception's text.
        String message = String.format("%1$s (status %2$d). %3$s", details, status, e);
        Log.e(TAG, "handleException: message=" + message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Runs after onCreate and again each time the chooser closes, so a silent sign-in also
        // follows an interactive one.
        signInSilently();
    }

    private void signInSilently() {
        Log.d(TAG, "signInSilently()");
        // Null when onCreate returned early, in which case no silent sign-in is tried.
        if (mGoogleSignInClient == null) {
            return;
        }

        // Registering with the activity removes the listener when the activity stops, so late
        // results are not delivered after that.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            // A silent failure only clears the players client. Nothing is reported
                            // to CPSGoogleplayHelper.
                            onDisconnected();
                        }
                    }
                });
    }

    /**
     * Public so that CPSGoogleplayHelper.logout can call it. Clearing a client that is already
     * null does nothing.
     */
    public void onDisconnected() {

        Log.d(TAG, "onDisconnected()");
        if (mPlayersClient == null) {
            return;
        }
        mPlayersClient = null;
    }
}
