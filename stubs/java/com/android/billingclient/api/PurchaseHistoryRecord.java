// Stand-in for PurchaseHistoryRecord of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient).
// A past purchase as its JSON describes it; the stand-in client has no history, so it never makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
