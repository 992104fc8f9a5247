/*
 * Opens the system notification-settings page for this app and reports back when the user returns.
 * A lifecycle callback is registered on the application before the page starts. It notes when the
 * calling activity is paused, and on that activity's next resume it unregisters itself and calls
 * onClose.
 */
package com.dalmevia.kds.firebase.pushsdk.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens the app's notification settings, where the user turns notifications on before API 33.
 */
public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * Told when the settings screen opens and when the user comes back from it.
     */
    public interface onSettingListener {
        void onOpen();

        void onClose();
    }

    /**
     * Starts the settings screen over the activity; onClose comes when the activity resumes.
     */
    public static void OpenNotificationSetting(final Activity activity, final onSettingListener listener) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        final Application application = activity.getApplication();
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            private boolean covered;

            @Override
            public void onActivityPaused(Activity a) {
                // Only a pause of the calling activity sets the flag, and once set it stays set; a
                // resume that follows no pause does not count as a return.
                covered |= a == activity;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity && covered) {
                    // Unregistering before onClose means onClose fires at most once per call.
                    application.unregisterActivityLifecycleCallbacks(this);
                    listener.onClose();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // If the activity is destroyed before it resumes, the callback is removed and
                // onClose never comes.
                if (a == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        application.registerActivityLifecycleCallbacks(callbacks);
        // The callback is registered before startActivity so that it sees the pause the settings
        // page causes.
        try {
            activity.startActivity(intent);
            listener.onOpen();
        } catch (ActivityNotFoundException e) {
            // When no settings screen exists, neither onOpen nor onClose is called, and the
            // callback is removed so it does not stay registered.
            application.unregisterActivityLifecycleCallbacks(callbacks);
            Log.e(TAG, "No notification settings screen", e);
        }
    }
}
