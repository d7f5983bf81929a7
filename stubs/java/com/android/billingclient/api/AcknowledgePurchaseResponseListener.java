// Stand-in for AcknowledgePurchaseResponseListener of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
