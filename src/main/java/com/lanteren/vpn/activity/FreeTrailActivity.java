/*
 * Prices a single monthly subscription product and hands it to the billing manager's purchase
 * flow. onCreate sets a remote flag, starts the billing connection, registers for EventBus
 * purchase events and links the policy text, then asks for the product's details. showPrice stores
 * the matching SkuDetails and fills the price texts. The enjoy button does nothing until that
 * product is stored, and a successful PurchaseEvent opens the success screen and closes this one.
 */
package com.lanteren.vpn.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanteren.vpn.base.BaseApplication;

import app.prefs.RemoteConfig;
import app.vpn.common.event.PurchaseEvent;

import free.vpn.unblock.proxy.hypernet.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
Offers the monthly subscription with its free trial and starts the purchase.
 */
public class FreeTrailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by showPrice when the details for month_0618 arrive. It stays null until then, and the
     * enjoy button does nothing while it is null.
     */
    private SkuDetails selectedProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_trail);
        RemoteConfig.putBoolean("FREE_TRAIL_NEW_USER", true);
        BaseApplication.getInstance().getBillingManager().startConnection();

        // Registered here and unregistered in onDestroy, matching the activity's lifetime.
        EventBus.getDefault().register(this);
        setupViews();
        queryProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(PurchaseEvent purchaseEvent) {
        // Response code 0 is Play Billing's OK code; any other code leaves this screen open.
        if (purchaseEvent.responseCode == 0) {
            startActivity(new Intent(this, VipSuccessActivity.class));
            finish();
        }
    }

    /**
     * Queries the subscription ("subs") details only if the billing manager reports billingReady
     * at this moment. Otherwise this screen requests nothing and the price texts stay unfilled.
     */
    private void queryProducts() {
        if (BaseApplication.getInstance().getBillingManager().billingReady) {
            List<String> skuList = new ArrayList<>();
            skuList.add("month_0618");
            BaseApplication.getInstance().getBillingManager().querySkuDetails("subs", skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    // Prices are shown only for a successful response with at least one item.
                    if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                        showPrice(skuDetailsList);
                    }
                }
            });
        }
    }

    private void setupViews() {
        findViewById(R.id.enjoy).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        TextView privacyView = findViewById(R.id.privacy);

        String pp = getString(R.string.policy_tips);
        SpannableString spannableString = new SpannableString(pp);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FreeTrailActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(true);
            }
        };
        // The span covers the whole string, so the entire policy text is one link.
        spannableString.setSpan(clickableSpan, 0, pp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String terms = getString(R.string.team_services);
        SpannableString ss = new SpannableString(terms);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FreeTrailActivity.this, PrivacyPolicyActivity.class);
                // The terms link passes type 2 and the policy link passes no extra, which lets
                // PrivacyPolicyActivity tell the two apart.
                intent.putExtra("type", 2);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FFFFFF"));
                ds.setUnderlineText(true);
            }
        };
        ss.setSpan(clickableSpan1, 0, terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The transparent highlight hides the tap background, and the LinkMovementMethod set below
        // is what makes the spans respond to taps.
        privacyView.setHighlightColor(Color.TRANSPARENT);
        // The links are appended after the view's existing text, giving: existing text, policy
        // link, ", and ", terms link.
        privacyView.append(" ");
        privacyView.append(spannableString);
        privacyView.append(", and ");
        privacyView.append(ss);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.enjoy) {
            if (selectedProduct != null) {
                BaseApplication.getInstance().getBillingManager().launchBillingFlow(this, selectedProduct);
            }
            return;
        }

        if (view.getId() == R.id.close) {
            finish();
        }
    }

    private void showPrice(List<SkuDetails> skuDetailsList) {
        String price = "";
        String period = "";
        String sub_detail = "";

        // The loop keeps the last entry whose sku is month_0618. If none matches, price and detail
        // stay empty and selectedProduct stays null.
        for (int i = 0; i < skuDetailsList.size(); i++) {
            if (skuDetailsList.get(i).getSku().equals("month_0618")) {
                price = skuDetailsList.get(i).getPrice();
                sub_detail = skuDetailsList.get(i).getOriginalPrice();
                period = skuDetailsList.get(i).getFreeTrialPeriod();
                selectedProduct = skuDetailsList.get(i);
            }
        }

        TextView priceView = findViewById(R.id.price);
        TextView enjoyTextView = findViewById(R.id.enjoy_text);
        priceView.setText(String.format(getString(R.string.free_trail_price_text), price));

        // A non-empty free trial period shows the fixed trial label; without one, the label is
        // formatted with the original price.
        if (!TextUtils.isEmpty(period)) {
            enjoyTextView.setText("TRY FREE 3-DAY TRIAL ");
        } else {
            enjoyTextView.setText(String.format(getString(R.string.free_trail_price), sub_detail));
        }
    }
}
