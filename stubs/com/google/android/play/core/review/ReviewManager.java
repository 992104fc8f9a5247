// Stand-in for Play Core's com.google.android.play.core.review.ReviewManager (in-app review): asks
// for a review ticket and runs the review flow, both answering gms Tasks. There is no Play Store
// here to show a review card, so the flow completes at once; a test's own call can make the next
// request fail, as Play does when it can't offer a review.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Requests a ReviewInfo for the app and launches the review flow with it.
 */
public class ReviewManager {
    private static Exception nextRequestError;

    ReviewManager() {
    }

    /** Makes the next requestReviewFlow, from any manager, fail with error (a test's call). */
    public static synchronized void failNextRequest(Exception error) {
        nextRequestError = error;
    }

    private static synchronized Exception takeRequestError() {
        Exception error = nextRequestError;
        nextRequestError = null;
        return error;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Exception error = takeRequestError();
        if (error != null) {
            return Tasks.forException(error);
        }
        return Tasks.forResult(new ReviewInfo());
    }

    /** Completes once the flow is over; like Play, it tells nothing of what the player did. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
