package com.dalmevia.kds.core.utils;

import android.app.Activity;

/**
 * Keeps the game Activity the SDK works against, and the debug flag.
 */
public class ActivityUtil {

    private static final ActivityUtil INSTANCE = new ActivityUtil();

    private Activity mActivity;
    private boolean mDebug;

    private ActivityUtil() {
    }

    public static ActivityUtil getInstance() {
        return INSTANCE;
    }

    public void Initialize(Activity activity, boolean debug) {
        mActivity = activity;
        mDebug = debug;
    }

    /**
     * Null until Initialize runs.
     */
    public Activity getAct() {
        return mActivity;
    }

    public boolean isDebug() {
        return mDebug;
    }
}
