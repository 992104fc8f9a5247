/*
 * Builds an untitled, non-cancelable dialog with a spinner above a message. The constructor lays
 * it out once, and show and close then only show or dismiss that same Dialog.
 */
package com.dalmevia.kds.antiaddict.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal spinner with a message, shown while the real-name check is on its way.
 */
public class LoadingDialog {
    Dialog mLoadingDialog;

    public LoadingDialog(Activity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        layout.addView(text);
        mLoadingDialog = new Dialog(activity);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot cancel it, so whoever opens it has to call close.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setContentView(layout);
    }

    public void show() {
        mLoadingDialog.show();
    }

    public void close() {
        mLoadingDialog.dismiss();
    }
}
