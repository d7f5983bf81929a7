/*
 * Reads one flag from the launching intent, uses it to pick both the title and the body strings of
 * the policy layout, and wires the back view to finish the activity.
 */
package com.lanteren.vpn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanteren.vpn.base.BaseActivity;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * The privacy policy, or the terms of service when the extra "type" is 2.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The default of 1 makes a missing extra show the privacy policy; only the exact value 2
        // switches, and any other number also falls back to the policy.
        boolean terms = getIntent().getIntExtra("type", 1) == 2;
        ((TextView) findViewById(R.id.policy_title)).setText(terms ? R.string.terms_title : R.string.privacy_policy_title);
        ((TextView) findViewById(R.id.policy_text)).setText(terms ? R.string.terms_text : R.string.privacy_policy_text);

        findViewById(R.id.policy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
