// Stand-in for AppLovin's AppLovinSdk (no ad network here): initialisation completes on the main
// looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * getInstance ignores its context, and the mediation provider it stores is never read here.
 */
public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(final Context context) {
        return instance;
    }

    public static void initializeSdk(final Context context, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public void setMediationProvider(final String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }
}
