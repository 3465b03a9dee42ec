// Stand-in for Play Billing's ConsumeParams: the purchase to consume, by its token.
package com.android.billingclient.api;

public class ConsumeParams {

    private String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * build returns the builder's single object, so later setTokens change it; Play Billing
         * builds a new one.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
