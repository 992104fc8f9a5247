package com.dalmevia.kds.aihelp;

import android.app.Activity;

import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import services.HelpDesk;

/**
 * The help desk as Unity uses it: set up from the AIHelp section of the init JSON, the help screen
 * opened with Unity's JSON {"entranceId","welcomeMessage"}, the player's user info
 * {"userId","userName"} and push token kept or reset, and the unread count polled.
 */
public class FFAIHelpWrapper {
    private static final String TAG = "FFAIHelpWrapper";
    private static FFAIHelpWrapper _INSTANCE;

    private final AIHelpManager mManager = new AIHelpManager();

    public static FFAIHelpWrapper getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new FFAIHelpWrapper();
        }
        return _INSTANCE;
    }

    /** A new init ends the polling of an earlier one. */
    public void init(Activity context) {
        mManager.stopPolling();
        CPSChannelConfig config = CPSChannelConfig.getInstance();
        boolean ready = HelpDesk.init(config.getAIHelp_AppKey(), config.getAIHelp_Domain(), config.getAIHelp_AppId());
        LogUtil.d(TAG, "init help desk: " + ready);
    }

    public void show(String json) {
        JSONObject object = parse(json);
        HelpDesk.show(ActivityUtil.getInstance().getAct(), object.optString("entranceId"), object.optString("welcomeMessage"));
    }

    public void updateUserInfo(String json) {
        JSONObject object = parse(json);
        HelpDesk.updateUserInfo(object.optString("userId"), object.optString("userName"));
    }

    public void setPushToken(String token) {
        HelpDesk.setPushToken(token);
    }

    public void resetUserInfo() {
        HelpDesk.resetUserInfo();
    }

    public void startUnreadMessageCountPolling(AIHelpManager.UnreadMessageListener listener) {
        mManager.startPolling(listener);
    }

    /** Unity's JSON; unreadable text counts as empty. */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad json: " + json);
            return new JSONObject();
        }
    }
}
