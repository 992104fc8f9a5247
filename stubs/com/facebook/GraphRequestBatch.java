// Stand-in for the Facebook SDK's com.facebook.GraphRequestBatch.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Requests sent together; their callbacks run on the main looper.
 */
public class GraphRequestBatch {
    private final GraphRequest[] requests;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = requests;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GraphRequest request : requests) {
                request.run();
            }
        });
    }
}
