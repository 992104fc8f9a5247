package com.dalmevia.kds.core.data;

import android.app.Application;

import com.dalmevia.kds.core.FFPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App, device and player context shared by all requests. toJSON gives the common request fields.
 */
public class FFAppData {

    /**
     * The Google advertising id, filled by FFDevice.initializeGooglePlayAdId.
     */
    public static String gaid;

    private static String mGameId;
    private static String mSdkVersion;
    private static String mChannel;
    private static Application mApplication;
    private static FFPlayer mPlayer;

    public static void initData(String gameId, String sdkVersion, String channel) {
        mGameId = gameId;
        mSdkVersion = sdkVersion;
        mChannel = channel;
    }

    public static void onApplicationCreate(Application application) {
        mApplication = application;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static void setPlayer(FFPlayer player) {
        mPlayer = player;
    }

    /**
     * A new object on every call, so callers may add their own keys. Null values leave no key.
     */
    public static JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameId", mGameId);
            json.put("sdkVersion", mSdkVersion);
            json.put("channel", mChannel);
            json.put("gaid", gaid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
