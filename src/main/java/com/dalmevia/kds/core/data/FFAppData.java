package com.dalmevia.kds.core.data;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dalmevia.kds.core.FFPlayer;
import com.dalmevia.kds.core.utils.AppUtil;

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

    private static String sGameId;
    private static String sSdkVersion;
    private static String sChannel;
    private static Application sApplication;
    private static FFPlayer sPlayer;

    public static void initData(String gameId, String sdkVersion, String channel) {
        sGameId = gameId;
        sSdkVersion = sdkVersion;
        sChannel = channel;
    }

    public static void onApplicationCreate(Application application) {
        sApplication = application;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static void setPlayer(FFPlayer player) {
        sPlayer = player;
    }

    /**
     * A new object on every call, so callers may add their own keys. Null values leave no key.
     */
    public static JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameId", sGameId);
            json.put("sdkVersion", sSdkVersion);
            json.put("channel", sChannel);
            Context context = sApplication;
            if (context != null) {
                json.put("packageName", context.getPackageName());
                json.put("appVersion", AppUtil.getVersionCode(context));
                json.put("language", AppUtil.getLanguage(context));
                json.put("country", AppUtil.getCountry(context));
            }
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("gaid", gaid);
            if (sPlayer != null) {
                json.put("playerId", sPlayer.getPlayerId());
                json.put("serverId", sPlayer.getServerId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
