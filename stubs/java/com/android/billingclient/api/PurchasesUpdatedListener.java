// Stand-in for PurchasesUpdatedListener of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
