// Stand-in for Play's in-app review ReviewManagerFactory.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(final Context context) {
        return new ReviewManager();
    }
}
