// Stand-in for Play Core's ReviewManager: grants a review request and completes the review flow
// successfully, as the real service does whether or not the review card was shown (the app is
// never told); the flow is recorded to the log (tag "PlayReview").
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

public class ReviewManager {

    private static final String TAG = "PlayReview";

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "review request granted for " + context.getPackageName());
        return Tasks.forResult(new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "review flow shown over " + activity.getLocalClassName() + " for " + reviewInfo.packageName);
        return Tasks.forResult(null);
    }
}
