// Stand-in for Play Core's ReviewManagerFactory, which no registry here serves: its manager grants every
// review flow, and the flow completes at once without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                // The activity and reviewInfo are ignored; no review dialog is ever shown.
                return new Task<>(null);
            }
        };
    }
}
