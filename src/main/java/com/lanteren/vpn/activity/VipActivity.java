/*
 * Subscription screen: it connects the shared billing manager, requests details for three
 * subscription products, and fills in the monthly and yearly prices from the reply. Tapping the
 * month or year card launches the purchase flow for that product once its details have arrived. A
 * PurchaseEvent with response code 0 opens the success screen and closes this one.
 */
package com.lanteren.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.vpn.common.event.PurchaseEvent;
import app.prefs.RemoteConfig;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanteren.vpn.base.BaseApplication;

import free.vpn.unblock.proxy.hypernet.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by updatePrices from the query reply and null until then. The purchase cards do nothing
     * while their product is null.
     */
    private SkuDetails monthlySku, yearlySku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // connect to billing client
        BaseApplication.getInstance().getBillingManager().startConnection();

        EventBus.getDefault().register(this);
        setupClickListeners();
        // Prices are requested only if the billing manager already reports billingReady at this
        // point. Otherwise no query runs, and both cards stay inactive.
        querySubscriptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(PurchaseEvent event) {
        // 0 is the billing library's OK code. Any other response keeps the user on this screen.
        if (event.responseCode == 0) {
            startActivity(new Intent(VipActivity.this, VipSuccessActivity.class));
            finish();
        }
    }

    private void setupClickListeners() {
        findViewById(R.id.month_layout).setOnClickListener(this);
        findViewById(R.id.year_layout).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    private void querySubscriptions() {
        if (BaseApplication.getInstance().getBillingManager().billingReady) {
            List<String> skuList = new ArrayList<>();
            skuList.add("month_0618");
            skuList.add("year_0618");
            skuList.add("year_1month_0618");
            BaseApplication.getInstance().getBillingManager().querySkuDetails("subs", skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    // Details are applied only for an OK result with a non-empty list.
                    if (billingResult.getResponseCode() == 0) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            updatePrices(skuDetailsList);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.month_layout) {
            if (monthlySku != null) {
                BaseApplication.getInstance().getBillingManager().launchBillingFlow(this, monthlySku);
            }
        } else if (v.getId() == R.id.year_layout) {
            if (yearlySku != null) {
                BaseApplication.getInstance().getBillingManager().launchBillingFlow(this, yearlySku);
            }
        } else if (v.getId() == R.id.close) {
            finish();
        }
    }

    /**
     * Picks each product out of the reply by its id. The monthly and yearly ones are kept for
     * purchase and supply price strings and micro-unit amounts, while the third only supplies the
     * price shown under the yearly offer. Ids that are absent leave their defaults: empty strings
     * and 0.
     */
    private void updatePrices(List<SkuDetails> skuList) {
        String monthPrice = "";
        long monthPricePrice = 0;
        String monthFormattedPrice = "";
        String monthFreeTrialPeriod = "";
        String yearPrice = "";
        long yearPricePrice = 0;
        String month1YearPrice = "";
        for (int i = 0; i < skuList.size(); i++) {
            if (skuList.get(i).getSku().equals("month_0618")) {
                monthlySku = skuList.get(i);
                monthPrice = skuList.get(i).getPrice();
                monthPricePrice = skuList.get(i).getPriceAmountMicros();
                monthFormattedPrice = skuList.get(i).getOriginalPrice();
                monthFreeTrialPeriod = skuList.get(i).getFreeTrialPeriod();
            } else if (skuList.get(i).getSku().equals("year_0618")) {
                yearlySku = skuList.get(i);
                yearPrice = skuList.get(i).getPrice();
                yearPricePrice = skuList.get(i).getPriceAmountMicros();
            } else if (skuList.get(i).getSku().equals("year_1month_0618")) {
                month1YearPrice = skuList.get(i).getPrice();
            }
        }

        TextView monthPriceTextView = findViewById(R.id.month_price);
        TextView monthTitle1TextView = findViewById(R.id.month_title_1);
        TextView monthTitle2TextView = findViewById(R.id.month_title_2);
        // With has_trail on, the month card shows the plain price in both texts. Otherwise the
        // card shows the original price, or Try Free when the product reports a free trial period.
        if (RemoteConfig.getBoolean("has_trail", false)) {
            monthPriceTextView.setText(String.format(getString(R.string.month_text_1_2), monthPrice));
            monthTitle1TextView.setText("Automatically renew");
            monthTitle2TextView.setText(String.format(getString(R.string.year_text_3), monthPrice));
        } else {
            monthTitle1TextView.setText(R.string.month_text_2);
            if (TextUtils.isEmpty(monthFreeTrialPeriod)) {
                monthPriceTextView.setText(String.format(getString(R.string.month_text_1), monthFormattedPrice));
            } else {
                monthPriceTextView.setText("Try Free");
            }

            monthTitle2TextView.setText(String.format(getString(R.string.month_text_3), monthPrice));
        }

        // The yearly card is filled only when at least two products came back.
        if (skuList.size() >= 2) {
            // Yearly price per month as a percentage of the monthly price, using integer division
            // on micro-unit amounts. For example, yearly 36,000,000 and monthly 6,000,000 give
            // 36,000,000 / 12 = 3,000,000, times 100 is 300,000,000, divided by 6,000,000 is 50,
            // so the label shows 100 - 50 = 50%. Fractions are truncated at each step.
            int yearYearDiscount = (int) ((yearPricePrice / 12) * 100 / monthPricePrice);

            TextView yearTitle1TextView = findViewById(R.id.year_title_1);
            TextView yearPriceTextView = findViewById(R.id.year_price);
            yearTitle1TextView.setText(String.format(getString(R.string.year_text_2), 100 - yearYearDiscount + "%"));
            yearPriceTextView.setText(yearPrice);
            TextView yearTitle2TextView = findViewById(R.id.year_title_2);
            yearTitle2TextView.setText(String.format(getString(R.string.year_text_3), month1YearPrice));
        }
    }
}
