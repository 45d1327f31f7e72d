// Stand-in for AppLovin MAX's MaxInterstitialAd (no ad network here): it serves blank ads. A load
// completes on the main looper; showing uses up the loaded ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd implements MaxAd {
    private final String adUnitId;
    MaxAdListener listener;
    private boolean ready = false;

    public MaxInterstitialAd(final String adUnitId, final Activity activity) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(final MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ready = true;
                listener.onAdLoaded(MaxInterstitialAd.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Both callbacks fire inside this call, but in AppLovin hiding waits until the user closes the
     * ad.
     */
    public void showAd() {
        ready = false;
        listener.onAdDisplayed(this);
        onShown();
        listener.onAdHidden(this);
    }

    /** What happens between display and hiding, beyond the display itself. */
    void onShown() {
    }
}
