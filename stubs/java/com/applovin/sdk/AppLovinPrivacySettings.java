// Stand-in for AppLovin's AppLovinPrivacySettings: keeps the consent it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent = false;

    public static void setHasUserConsent(final boolean consent, final Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(final Context context) {
        return hasUserConsent;
    }
}
