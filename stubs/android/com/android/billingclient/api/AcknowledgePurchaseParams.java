// Stand-in for Play Billing's AcknowledgePurchaseParams: the purchase to acknowledge, by its token.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds even with no token; Play Billing throws IllegalArgumentException here.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
