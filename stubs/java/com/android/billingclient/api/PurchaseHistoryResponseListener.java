// Stand-in for PurchaseHistoryResponseListener of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
