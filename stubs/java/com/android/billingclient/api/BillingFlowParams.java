// Stand-in for Google Play Billing's BillingFlowParams: a flow needs the product's details.
package com.android.billingclient.api;

/**
 * The built params drop the SkuDetails, unlike Play Billing's, which carry them.
 */
public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(final SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            return new BillingFlowParams();
        }
    }
}
