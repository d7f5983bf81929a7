/*
 * Shows the confirmation screen after a subscription purchase: onCreate inflates the layout, asks
 * the shared billing manager to query purchases, wires the two buttons, then renders an expiry
 * date. The date comes from values stored in RemoteConfig, not from the purchase query, and either
 * button simply closes the screen.
 */
package com.lanteren.vpn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.RemoteConfig;

import com.lanteren.vpn.base.BaseApplication;

import free.vpn.unblock.proxy.hypernet.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VipSuccessActivity extends AppCompatActivity implements View.OnClickListener {

    private void showExpiryDate() {
        Date vipDate = new Date(RemoteConfig.getLong("vip_time", System.currentTimeMillis()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(vipDate);
        // With no stored plan id the monthly branch runs; any id other than month_0618 or
        // year_0618 leaves the start date unchanged.
        String subType=RemoteConfig.getString("vip_id", "month_0618");
        if(subType.equals("month_0618")){
            if(RemoteConfig.getBoolean("is_3_day",false)){
                // Calendar is lenient by default, so overflowing fields roll over: Jan 30 plus 3
                // days becomes Feb 2, and Jan 31 plus one month normalizes into early March.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);
            }else {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            }
        }else if(RemoteConfig.getString("vip_id", "year_0618").equals("year_0618")) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        }
        Date newDate = calendar.getTime();
        DateFormat dateFormat = new SimpleDateFormat("MM / dd / yyyy");
        TextView date=findViewById(R.id.date);
        date.setText(dateFormat.format(newDate));
    }

    private void bindClickListeners() {
        findViewById(R.id.enjoy).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close || v.getId() == R.id.enjoy) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_success);
        BaseApplication.getInstance().getBillingManager().queryPurchases();
        bindClickListeners();
        showExpiryDate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
