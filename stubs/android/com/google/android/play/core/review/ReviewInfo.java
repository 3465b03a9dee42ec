// Stand-in for Play Core's ReviewInfo: the token of one granted review request.
package com.google.android.play.core.review;

public final class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
