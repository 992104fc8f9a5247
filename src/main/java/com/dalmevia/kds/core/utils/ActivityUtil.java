package com.dalmevia.kds.core.utils;

import android.app.Activity;

/**
 * Keeps the game Activity the SDK works against.
 */
public class ActivityUtil {

    private static final ActivityUtil INSTANCE = new ActivityUtil();

    private Activity mActivity;

    private ActivityUtil() {
    }

    public static ActivityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * debug is not kept here: LogUtil reads it from CPSChannelConfig.
     */
    public void Initialize(Activity activity, boolean debug) {
        mActivity = activity;
    }

    /**
     * Null until Initialize runs.
     */
    public Activity getAct() {
        return mActivity;
    }
}
