// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: logged events
// are kept in memory instead of being uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every logged event, oldest first, where a test or the host example can read it.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Every event logged so far, as (name, parameters). */
    public static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        events.add(Pair.create(name, copy));
        System.out.println("analytics event: " + name + " " + copy);
    }
}
