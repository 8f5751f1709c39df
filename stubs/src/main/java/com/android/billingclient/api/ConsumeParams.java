// Stand-in for the Play Billing library's ConsumeParams (not served here): the token to consume.
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static class Builder {
        private String _purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            _purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // A missing token builds here as null, where the library's build throws.
            return new ConsumeParams(_purchaseToken);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
