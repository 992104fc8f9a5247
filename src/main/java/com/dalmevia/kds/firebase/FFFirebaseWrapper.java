package com.dalmevia.kds.firebase;

import android.app.Activity;

import com.dalmevia.kds.firebase.event.FFFireBaseEvent;
import com.dalmevia.kds.firebase.pushsdk.FFFireBasePush;
import com.dalmevia.kds.firebase.pushsdk.listener.OnNoticeListener;

/**
 * One entry to Firebase for CpsSdk: push (FFFireBasePush) and analytics (FFFireBaseEvent).
 */
public class FFFirebaseWrapper {

    private static FFFirebaseWrapper instance;

    public static FFFirebaseWrapper getInstance() {
        if (instance == null)
            instance = new FFFirebaseWrapper();
        return instance;
    }

    /**
     * Inits push and analytics against the activity, then asks for the notification permission
     * (once per install).
     */
    public void init(Activity activity) {
        FFFireBasePush.getInstance().init(activity);
        FFFireBasePush.getInstance().requestNotificationPermission();
        FFFireBaseEvent.getInstance().init(activity);
    }

    public void setNoticeListener(OnNoticeListener listener) {
        FFFireBasePush.getInstance().setNoticeListener(listener);
    }

    /**
     * "" until the token has arrived.
     */
    public String getPushToken() {
        return FFFireBasePush.getInstance().getPushToken();
    }

    public void setTopicEvent(boolean subscribe, String topic) {
        FFFireBasePush.getInstance().setTopicEvent(subscribe, topic);
    }

    public void TrackEvent(String eventName, String json) {
        FFFireBaseEvent.getInstance().TrackEvent(eventName, json);
    }
}
