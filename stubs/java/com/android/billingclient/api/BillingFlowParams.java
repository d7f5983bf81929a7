// Stand-in for BillingFlowParams of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient). No product can be
// bought through the stand-in client, so the product is not looked at.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
