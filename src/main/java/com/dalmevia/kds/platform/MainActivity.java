/*
 * A Unity player activity that stores itself in a static field and keeps the data URI string of
 * the intent that started it or later reached it.
 */
package com.dalmevia.kds.platform;

import android.content.Intent;
import android.os.Bundle;

import com.dalmevia.kds.core.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    public static MainActivity mainActivity;
    /**
     * The field is static, so the latest value outlives any single instance. onNewIntent
     * overwrites the value set in onCreate, and an intent with no data URI stores null.
     */
    private static String mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        if(getIntent() != null) {
            mData = mainActivity.getIntent().getDataString();
            Logger.i("onCreate data===" + mData);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mData = intent.getDataString();
        Logger.i("onNewIntent data===" + mData);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
