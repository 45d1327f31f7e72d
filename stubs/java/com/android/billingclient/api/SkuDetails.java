// Stand-in for Google Play Billing's SkuDetails: only the product id.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(final String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
