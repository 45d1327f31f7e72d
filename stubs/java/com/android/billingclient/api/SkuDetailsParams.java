// Stand-in for Google Play Billing's SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

/**
 * setType ignores its argument, whereas Play Billing keeps the type for the query.
 */
public class SkuDetailsParams {
    private final List<String> skusList;

    private SkuDetailsParams(final List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private List<String> skusList;

        public Builder setSkusList(final List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(final String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList);
        }
    }
}
