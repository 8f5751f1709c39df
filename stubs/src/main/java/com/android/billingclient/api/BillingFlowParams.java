// Stand-in for the Play Billing library's BillingFlowParams (not served here).
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            // Keeps nothing, so the params carry no product.
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
