/*
 * The two outcomes FeedbackPage reports: a sent text, or a closed page.
 */
package com.netease.mpay.oversea;

/** Result of the feedback page. */
public interface FeedbackCallback {
    void onSuccess();

    void onFailure();
}
