// Stand-in for Google Play Billing's BillingClient (no Play Store here): it connects, knows every
// product it is asked about, and answers every purchase flow unpaid. Owned purchases are only
// those that a test's own call adds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(final PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(final Context context) {
        return new Builder();
    }

    /** For tests only: a purchase that the store will report as owned. */
    public static void addOwnedPurchase(final Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Calls back before returning, on the caller's thread. Google Play Billing reports setup
        // asynchronously, once its service connects.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // The listener hears the result inside this call, before OK is returned. The real client
        // shows the Play purchase screen and reports later.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken());
    }

    public Purchase.PurchasesResult queryPurchases(final String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(ownedPurchases));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(final PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
