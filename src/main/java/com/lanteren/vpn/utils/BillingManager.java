/*
 * Wraps the Play billing client for subscriptions and mirrors purchase state into RemoteConfig
 * keys such as is_vip, vip_id, has_trail and is_3_day. Construction connects at once. When setup
 * succeeds, billingReady is set, current subscriptions are read and purchase history is checked
 * for an earlier month_0611 product. New purchases arrive in onPurchasesUpdated, which
 * acknowledges and records them and then posts a PurchaseEvent with the response code whatever the
 * outcome. Of each purchase list, only the first entry is used.
 */
package com.lanteren.vpn.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.vpn.common.event.PurchaseEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.prefs.RemoteConfig;

public class BillingManager implements PurchasesUpdatedListener {

    private final BillingClient billingClient;

    /**
     * Stays false until the setup callback reports OK, and is set false again if setup fails.
     */
    public boolean billingReady;
    /**
     * Acknowledgement results are received and ignored.
     */
    private AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {

        }
    };

    public BillingManager(Context ctx) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(ctx);
        billingClientBuilder.enablePendingPurchases();
        // Makes this object the receiver of onPurchasesUpdated for every purchase flow on this
        // client.
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
        startConnection();
    }

    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    // queryPurchases answers synchronously, but checkTrialEligibility answers
                    // later. So has_trail may still hold its earlier value when a purchase is
                    // recorded.
                    queryPurchases();
                    checkTrialEligibility();
                } else {
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
            @Nullable List<Purchase> purchases) {

        // Cancelled, failed or empty results skip the recording but still reach the event post
        // below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {

            acknowledgePurchase(purchases.get(0));

            RemoteConfig.putBoolean("is_vip", true);
            RemoteConfig.putBoolean("auto_renewal", purchases.get(0).isAutoRenewing());
            RemoteConfig.putString("vip_id", purchases.get(0).getSku());
            RemoteConfig.putLong("vip_time", purchases.get(0).getPurchaseTime());
            // is_3_day is true only when no earlier month_0611 purchase was found; for example, a
            // first-time subscriber gets true.
            if (RemoteConfig.getBoolean("has_trail", false)) {
                RemoteConfig.putBoolean("is_3_day", false);
            } else {
                RemoteConfig.putBoolean("is_3_day", true);
            }

            // vip_id was just written above, so the month_0618 fallback is not used here.
            AnalyticsHelper.logEvent("purchase_success", "mix",
                    AppUtils.getCountryCode() + "," + RemoteConfig.getString("vip_id", "month_0618"));

        }

        EventBus.getDefault().post(new PurchaseEvent(billingResult.getResponseCode()));
    }

    public void queryPurchases() {
        // A null result leaves every flag untouched.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result != null) {
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases != null && purchases.size() > 0) {
                try {
                    JSONObject obj = new JSONObject(purchases.get(0).getOriginalJson());
                    int purchaseState = obj.getInt("purchaseState");
                    // A purchaseState of 1 in the raw JSON counts as purchased, and any other
                    // value clears is_vip. If the JSON cannot be parsed, the catch falls through
                    // and the purchase is still recorded as VIP.
                    if (purchaseState != 1) {
                        RemoteConfig.putBoolean("is_vip", false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                acknowledgePurchase(purchases.get(0));
                RemoteConfig.putBoolean("is_vip", true);
                RemoteConfig.putBoolean("auto_renewal", purchases.get(0).isAutoRenewing());
                RemoteConfig.putString("vip_id", purchases.get(0).getSku());
                RemoteConfig.putLong("vip_time", purchases.get(0).getPurchaseTime());
            } else {
                RemoteConfig.putBoolean("is_vip", false);
            }
        }
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        SkuDetailsParams queryParams = params.build();
        billingClient.querySkuDetailsAsync(queryParams, skuDetailsResponseListener);
    }

    void acknowledgePurchase(Purchase purchase) {
        // Only purchased items not yet acknowledged are acknowledged, so pending ones wait and
        // repeat calls for the same purchase send nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
        }
    }

    public void checkTrialEligibility() {
        billingClient.queryPurchaseHistoryAsync("subs", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                    @Nullable List<PurchaseHistoryRecord> list) {
                // A record for month_0611 sets has_trail and stops the scan. An empty or null
                // history sets it false. A non-empty history with no match leaves the earlier
                // value.
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getSku().equals("month_0611")) {
                            RemoteConfig.putBoolean("has_trail", true);
                            return;
                        }
                    }
                } else {
                    RemoteConfig.putBoolean("has_trail", false);
                }
            }
        });
    }

    /**
     * The outcome is delivered later to onPurchasesUpdated, not returned here.
     */
    public void launchBillingFlow(Activity activity, SkuDetails params) {
        BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.newBuilder();
        billingParamsBuilder.setSkuDetails(params);
        BillingFlowParams billingParams = billingParamsBuilder.build();
        billingClient.launchBillingFlow(activity, billingParams);
    }
}
