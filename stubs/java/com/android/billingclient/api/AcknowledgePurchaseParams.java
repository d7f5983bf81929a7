// Stand-in for AcknowledgePurchaseParams of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient). The stand-in client
// holds no purchases, so the token is not looked at.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
