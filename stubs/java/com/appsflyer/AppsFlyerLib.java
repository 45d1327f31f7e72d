// Stand-in for AppsFlyer's AppsFlyerLib (no attribution or validation server here): tracking does
// nothing, and every purchase validation fails (unpaid).
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

/**
 * The failure reaches the listener during the validate call itself, unlike AppsFlyer's, which
 * answers after a server check.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(final boolean debugLog) {
    }

    public void startTracking(final Application application) {
    }

    public void registerValidatorListener(final Context context, final AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndTrackInAppPurchase(final Context context, final String publicKey, final String signature,
            final String purchaseData, final String price, final String currency,
            final HashMap<String, String> additionalParameters) {
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("no validation server");
        }
    }
}
