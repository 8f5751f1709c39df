// Stand-in for the Play Billing library's SkuDetailsParams (not served here).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    public static class Builder {
        private Builder() {
        }

        public Builder setType(String skuType) {
            // The type is dropped, as is the list; the params carry nothing.
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
