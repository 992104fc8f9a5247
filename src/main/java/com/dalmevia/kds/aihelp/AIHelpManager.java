package com.dalmevia.kds.aihelp;

import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.global.util.ThreadPoolManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import services.HelpDesk;

/**
 * Polls the help desk for the player's unread support messages: at once, then every
 * POLL_PERIOD_SECONDS on ThreadPoolManager.SCHEDULED_EXECUTOR. One poll runs at a time; a new start
 * or stop ends the running one.
 */
public class AIHelpManager {
    private static final String TAG = "AIHelpManager";
    private static final long POLL_PERIOD_SECONDS = 60;

    /** Receives the unread count after each poll, on the polling thread. */
    public interface UnreadMessageListener {
        void onCallback(int unreadMessage);
    }

    private ScheduledFuture<?> mPolling;

    public synchronized void startPolling(final UnreadMessageListener listener) {
        stopPolling();
        mPolling = ThreadPoolManager.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            int unread = HelpDesk.fetchUnreadMessageCount();
            LogUtil.d(TAG, "unread messages: " + unread);
            listener.onCallback(unread);
        }, 0, POLL_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stopPolling() {
        if (mPolling != null) {
            mPolling.cancel(false);
            mPolling = null;
        }
    }
}
