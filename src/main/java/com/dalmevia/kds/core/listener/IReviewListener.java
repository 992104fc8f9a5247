package com.dalmevia.kds.core.listener;

/**
 * In-app review result: true when the review flow finished, false when it could not start.
 */
public interface IReviewListener {

    void OnReviewCompleteListener(boolean isclick);
}
