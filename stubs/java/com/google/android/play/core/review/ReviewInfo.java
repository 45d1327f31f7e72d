// Stand-in for Play's in-app review ReviewInfo.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
