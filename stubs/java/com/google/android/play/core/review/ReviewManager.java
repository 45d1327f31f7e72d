// Stand-in for Play's in-app review ReviewManager (no Play Store here): the flow is requested and
// launched at once, and completes.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<ReviewInfo>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(final Activity activity, final ReviewInfo reviewInfo) {
        return new Task<Void>(null);
    }
}
