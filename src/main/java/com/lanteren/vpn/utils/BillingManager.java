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

import app.vpn.common.prefs.RemoteConfig;

public class BillingManager implements PurchasesUpdatedListener {

    private final BillingClient billingClient;

    public boolean billingReady;
    private AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {

        }
    };

    public BillingManager(Context ctx) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(ctx);
        billingClientBuilder.b();
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.a();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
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

        if (billingResult.a() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {

            acknowledgePurchase(purchases.get(0));

            RemoteConfig.putBoolean("is_vip", true);
            RemoteConfig.putBoolean("auto_renewal", purchases.get(0).h());
            RemoteConfig.putString("vip_id", purchases.get(0).f());
            RemoteConfig.putLong("vip_time", purchases.get(0).c());
            if (RemoteConfig.getBoolean("has_trail", false)) {
                RemoteConfig.putBoolean("is_3_day", false);
            } else {
                RemoteConfig.putBoolean("is_3_day", true);
            }

            AnalyticsHelper.logEvent("purchase_success", "mix",
                    AppUtils.getCountryCode() + "," + RemoteConfig.getString("vip_id", "month_0618"));

        }

        EventBus.b().a(new PurchaseEvent(billingResult.a()));
    }

    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.a(BillingClient.SkuType.SUBS);
        if (result != null) {
            List<Purchase> purchases = result.a();
            if (purchases != null && purchases.size() > 0) {
                try {
                    JSONObject obj = new JSONObject(purchases.get(0).a());
                    int purchaseState = obj.getInt("purchaseState");
                    if (purchaseState != 1) {
                        RemoteConfig.putBoolean("is_vip", false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                acknowledgePurchase(purchases.get(0));
                RemoteConfig.putBoolean("is_vip", true);
                RemoteConfig.putBoolean("auto_renewal", purchases.get(0).h());
                RemoteConfig.putString("vip_id", purchases.get(0).f());
                RemoteConfig.putLong("vip_time", purchases.get(0).c());
            } else {
                RemoteConfig.putBoolean("is_vip", false);
            }
        }
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.d();
        params.setSkusList(skuList).setType(skuType);
        SkuDetailsParams queryParams = params.a();
        billingClient.querySkuDetailsAsync(queryParams, skuDetailsResponseListener);
    }

    void acknowledgePurchase(Purchase purchase) {
        if (purchase.b() == Purchase.PurchaseState.PURCHASED && !purchase.g()) {
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.b();
            acknowledgePurchaseParamsBuilder.a(purchase.d());
            AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.a();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
        }
    }

    public void checkTrialEligibility() {
        billingClient.queryPurchaseHistoryAsync("subs", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                    @Nullable List<PurchaseHistoryRecord> list) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).d().equals("month_0611")) {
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

    public void launchBillingFlow(Activity activity, SkuDetails params) {
        BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.j();
        billingParamsBuilder.setSkuDetails(params);
        BillingFlowParams billingParams = billingParamsBuilder.a();
        billingClient.launchBillingFlow(activity, billingParams);
    }
}
