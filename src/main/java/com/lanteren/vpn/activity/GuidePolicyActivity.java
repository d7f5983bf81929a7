/*
 * Shows the launch screen and then always hands off to HomeActivity exactly once. When the remote
 * flags and AdHelper allow it, a native splash ad is loaded while a timeout of
 * RemoteConfig.getSplashAdWaitTime() runs. Whichever comes first decides: the loaded ad, the load
 * failure, or the timeout. Otherwise the screen simply waits 3000 ms. Every route ends in
 * navigateToHome, whose navigated flag makes the later callers do nothing. The adLoaded, startTime
 * and skipCountingDown fields carry state from the ad callbacks to the timer, the failure path and
 * the back key.
 */
package com.lanteren.vpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdListener;
import app.ads.SplashAdLoader;
import app.prefs.RemoteConfig;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.AdHelper;

import free.vpn.unblock.proxy.hypernet.R;

public class GuidePolicyActivity extends BaseActivity {
    private RelativeLayout adLayout;
    private long startTime;
    /**
     * Set once an ad is shown, so the wait timeout does not cut the ad short.
     */
    private boolean adLoaded;
    /**
     * Guards navigateToHome so the timer, the ad callbacks, the skip button and the back key
     * together start HomeActivity only once.
     */
    private boolean navigated;
    /**
     * True while the skip countdown runs; the back key is ignored during that time.
     */
    private boolean skipCountingDown;

    @Override
    public void onBackPressed() {
        // super is never called, so back does nothing on the plain splash. It leaves only while a
        // shown ad is visible, no countdown is running and ad_can_back_splash (default true)
        // allows it.
        if (RemoteConfig.getBoolean("ad_can_back_splash",true) && adLayout != null && adLayout.getVisibility() == View.VISIBLE && !skipCountingDown) {
            navigateToHome();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_policy_ad);

        // All three must hold, including FREE_TRAIL_NEW_USER (default false), or no ad is
        // attempted.
        if (RemoteConfig.getBoolean("SPLASH_ENABLE",false) && AdHelper.shouldShowAd()  && RemoteConfig.getBoolean("FREE_TRAIL_NEW_USER",false)) {
            startSplashTimer();
        } else {
            // Without an ad the splash stays a fixed 3000 ms.
            findViewById(R.id.imageView3)
                    .postDelayed(this::navigateToHome, 3000);
        }
    }

    private void startSplashTimer() {
        startTime = System.currentTimeMillis();

        loadNativeAd();

        // 若在配置的时间内未展示广告，则直接进入首页
        findViewById(R.id.imageView3)
                .postDelayed(() -> {
                    // The timeout only navigates when no ad has been shown yet. A shown ad stays
                    // up until skip or back.
                    if (adLoaded) {
                        return;
                    }
                    navigateToHome();
                }, RemoteConfig.getSplashAdWaitTime());
    }

    private void loadNativeAd() {
        new SplashAdLoader()
                .loadSplashAd(new AdListener() {
                    @Override
                    public void onAdLoaded(UnifiedNativeAd ad) {
                        adLayout = findViewById(R.id.ad_layout);

                        // A missing container or a null ad is treated like a failure and goes
                        // straight on.
                        if (adLayout == null || ad == null) {
                            navigateToHome();
                            return;
                        }

                        // Counted only for ads that are actually displayed, after the null checks.
                        AdHelper.incrementShowCount();

                        adLoaded = true;

                        UnifiedNativeAdView adView = AdHelper.createAdView();
                        AdHelper.populateAdView(ad, adView);

                        adLayout.removeAllViews();
                        adLayout.addView(adView, new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        adLayout.setVisibility(View.VISIBLE);
                        adLayout.animate().alpha(1).setDuration(400).start();

                        TextView skip = adView.findViewById(R.id.skip_ad);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                navigateToHome();
                            }
                        });

                        // With the timer flag on, skip stays disabled until the countdown
                        // re-enables it.
                        if (RemoteConfig.getBoolean("SPLASH_NATIVE_AD_SHOW_TIMER",false)) {
                            skip.setEnabled(false);
                            skip.post(createSkipCountdown(skip));
                        }
                    }

                    @Override
                    public void onAdFailed() {
                        // Keeps the splash up at least 3000 ms in total. For example, a failure
                        // after 1200 ms waits another 1800 ms, and a failure after 3500 ms
                        // navigates at once.
                        long timeElapse = System.currentTimeMillis() - startTime;
                        if (timeElapse < 3000) {
                            findViewById(R.id.imageView3)
                                    .postDelayed(() -> navigateToHome(), 3000 - timeElapse);
                        } else {
                            navigateToHome();
                        }
                    }
                });
    }

    /**
     * synchronized together with the navigated flag turns every call after the first into a no-op.
     */
    private synchronized void navigateToHome() {
        if (navigated) return;

        navigated = true;
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private Runnable createSkipCountdown(TextView skip) {
        // The flag is raised when the countdown is built, before its first run, so back is blocked
        // right away.
        skipCountingDown = true;
        return new Runnable() {
            int count = 4;

            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                // count starts at 4, so the runs show 4, 3, 2 and 1 one second apart. On the fifth
                // run count is 0, the label resets, skip is enabled and no further run is posted.
                if (count > 0) {
                    skip.setText(String.format(getString(R.string.skip_ad_format), count));
                    skip.postDelayed(this, 1000);
                } else {
                    skipCountingDown = false;
                    skip.removeCallbacks(this);
                    skip.setText(BaseApplication.getInstance().getString(R.string.skip_ad));
                    skip.setEnabled(true);
                }
                count--;
            }
        };
    }
}
