/*
 * Reports whether the active network is connected, and through NetWorkChangeReceiver passes each
 * connectivity broadcast to a listener as either connected or disconnected. Both paths use the
 * same active-network lookup, so they agree on what counts as online.
 */
package com.dalmevia.kds.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check, and a receiver that reports connectivity changes.
 */
public class FFNetUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give null, which every caller
        // treats as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells its listener whether the
     * device is connected after each change.
     */
    public static class NetWorkChangeReceiver extends BroadcastReceiver {

        public interface OnNetStateChangeListener {
            void onNetDisconnected();

            void onNetConnected(NetworkInfo info);
        }

        private OnNetStateChangeListener mListener;

        public NetWorkChangeReceiver(OnNetStateChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored, and so is every broadcast when the
            // receiver was built without a listener.
            if (mListener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            NetworkInfo info = activeNetwork(context);
            // A network counts as connected only when it is both active and connected; a network
            // that is still connecting reports onNetDisconnected.
            if (info != null && info.isConnected()) {
                mListener.onNetConnected(info);
            } else {
                mListener.onNetDisconnected();
            }
        }
    }
}
