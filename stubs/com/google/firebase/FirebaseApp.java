// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common): the default app that
// the library starts by itself when the process starts.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * The default Firebase app of the process. It exists from the start, as after the library's
 * automatic start, and works against the process's application.
 */
public class FirebaseApp {

    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    /** The started apps: the default one. */
    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT);
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
