// Stand-in for SkuDetails of the Play Billing library: the real library needs the
// Play Store's billing service, which is not rebuilt here (see BillingClient).
// A product's details as its JSON describes them (the stand-in client reads them from
// billing_catalogue.json).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getOriginalPrice() {
        return json.optString("original_price");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getSku() {
        return json.optString("productId");
    }
}
