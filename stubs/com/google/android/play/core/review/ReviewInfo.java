// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo: the opaque ticket a
// review request answers with.
package com.google.android.play.core.review;

/**
 * A ticket for one review flow.
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
