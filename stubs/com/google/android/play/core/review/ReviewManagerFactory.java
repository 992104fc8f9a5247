// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory (in-app review):
// only create.
package com.google.android.play.core.review;

import android.content.Context;

/**
 * Makes the review manager.
 */
public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
