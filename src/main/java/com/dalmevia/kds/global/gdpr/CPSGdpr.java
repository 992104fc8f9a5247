package com.dalmevia.kds.global.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.dalmevia.kds.core.base.ICallback;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.unity.R;

/**
 * The privacy-consent dialog. Agree answers callback(true) and disagree callback(false); the
 * dialog can't be dismissed without one of the two. The choice is kept as purpose one of
 * IABTCF_PurposeConsents in the default shared preferences, where readConsentChoices reads it.
 */
public class CPSGdpr {
    private static final String TAG = "CPSGdpr";
    private static CPSGdpr _INSTANCE;

    public static CPSGdpr getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new CPSGdpr();
        }
        return _INSTANCE;
    }

    public void showGdpr(final ICallback<Boolean> callback) {
        final Activity activity = ActivityUtil.getInstance().getAct();
        // Dialogs must be built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.gdpr_title)
                        .setMessage(R.string.gdpr_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.gdpr_agree, (dialog, which) -> {
                            LogUtil.d(TAG, "gdpr agree");
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "1").apply();
                            callback.callback(true);
                        })
                        .setNegativeButton(R.string.gdpr_disagree, (dialog, which) -> {
                            LogUtil.d(TAG, "gdpr disagree");
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "0").apply();
                            callback.callback(false);
                        })
                        .show();
            }
        });
    }
}
