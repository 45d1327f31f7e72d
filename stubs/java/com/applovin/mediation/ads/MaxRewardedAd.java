// Stand-in for AppLovin MAX's MaxRewardedAd (no ad network here): one per ad unit id; a blank ad
// like the interstitial's, watched to the end, so the user is rewarded.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxInterstitialAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<String, MaxRewardedAd>();

    private MaxRewardedAd(final String adUnitId, final Activity activity) {
        super(adUnitId, activity);
    }

    public static MaxRewardedAd getInstance(final String adUnitId, final Activity activity) {
        if (!instances.containsKey(adUnitId)) {
            instances.put(adUnitId, new MaxRewardedAd(adUnitId, activity));
        }
        return instances.get(adUnitId);
    }

    /**
     * Every show rewards the user here, but AppLovin rewards only when the video is watched to the
     * end.
     */
    @Override
    void onShown() {
        MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
        rewardedListener.onRewardedVideoStarted(this);
        rewardedListener.onRewardedVideoCompleted(this);
        rewardedListener.onUserRewarded(this, new MaxReward() {
        });
    }
}
