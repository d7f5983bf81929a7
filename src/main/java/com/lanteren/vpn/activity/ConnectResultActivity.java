/*
 * Runs a screen with a five-star rating row, an optional native ad inside the page and, when
 * remote config enables it, a full-screen ad on entry. onCreate binds the views, fills the in-page
 * ad and preloads further ads. It then either shows an entry ad or starts the star animation
 * directly; when an ad is shown, closing or skipping it starts the animation instead. animateStar
 * chains itself across the five stars and, 1400 ms after each automatic step, makes the stars
 * clickable, and onClick fills the stars up to the tapped one. finish shows a loaded back-press
 * interstitial once the activity closes.
 */
package com.lanteren.vpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.AdHelper;
import com.lanteren.vpn.utils.AnalyticsHelper;
import com.lanteren.vpn.utils.AppUtils;

import app.ads.BackAdManager;
import app.ads.ConnectedAdCache;
import app.ads.DisconnectAdCache;
import app.ads.InterstitialAdCache;
import app.ads.SplashAdCache;
import app.prefs.RemoteConfig;

import free.vpn.unblock.proxy.hypernet.R;

public class ConnectResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The five rating stars. They get no click listener until animateStar's delayed step installs
     * this activity as their listener.
     */
    private ImageView score1View, score2View, score3View, score4View, score5View;
    /**
     * Full-screen overlay that holds a native ad from showNativeAd; while it is visible, onKeyDown
     * intercepts the back key.
     */
    private RelativeLayout adLayout;
    /**
     * In-page container for the native ad placed by loadCachedAd.
     */
    private LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_con_succ);
        initViews();
        // When an ad is shown, the star animation waits until that ad is closed or skipped;
        // otherwise it starts at once.
        if (!showConnectedAd()) {
            animateStar(score1View, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        adLayout = findViewById(R.id.ad_layout);
        adContainer = findViewById(R.id.con_page_ad_layout);
        findViewById(R.id.close).setOnClickListener(this);
        bindStarViews();
        loadCachedAd();

        showBackAd();

        // Each preload runs only when its remote flag is on and AdHelper.shouldShowAd allows it.
        // The cached ads are what showConnectedAd and loadCachedAd can use when their caches hold
        // them.
        if (RemoteConfig.getBoolean("disconnected_enable", false)) {
            if (AdHelper.shouldShowAd()) {
                SplashAdCache.getInstance().load(null);
            }
        }

        if (RemoteConfig.getBoolean("RELIVE_ENABLE", false)) {
            if (AdHelper.shouldShowAd()) {
                DisconnectAdCache.getInstance().load(null);
            }
        }

        findViewById(R.id.ip_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectResultActivity.this, IpHiderActivity.class);
                startActivity(intent);

                AnalyticsHelper.logEvent("ip_success","type","result");
            }
        });


        findViewById(R.id.share_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://share.example/app";
                AppUtils.shareText(BaseApplication.getInstance(), url);
            }
        });
    }

    // Requests the back-press interstitial when it is enabled and none is held or loading yet.
    private void showBackAd() {
        if (RemoteConfig.getBoolean("con_page_back_enable", false) && AdHelper.shouldShowAd()
                && BackAdManager.getInstance().ad == null && !BackAdManager.getInstance().loading) {
            BackAdManager.getInstance().load(null);
        }
    }

    private void bindStarViews() {
        score1View = findViewById(R.id.iv_score1);
        score2View = findViewById(R.id.iv_score2);
        score3View = findViewById(R.id.iv_score3);
        score4View = findViewById(R.id.iv_score4);
        score5View = findViewById(R.id.iv_score5);
    }

    /**
     * Returns true only when an ad was actually put on screen. It requires CONNECTED_ENABLE and
     * the app in the foreground, then tries in order the connected interstitial, the splash native
     * ad and the disconnect native ad, and the first cache holding an ad wins.
     */
    private boolean showConnectedAd() {
        if (RemoteConfig.getBoolean("CONNECTED_ENABLE", false)) {
            // In the background nothing is shown, and the false result makes onCreate start the
            // stars.
            if (!BaseApplication.getInstance().lifecycleTracker.foreground) {
                return false;
            }
            if (ConnectedAdCache.getInstance().hasAd()) {
                final InterstitialAd ad = ConnectedAdCache.getInstance().getAd();
                // The listener is set before show, so that closing the interstitial starts the
                // star animation.
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        animateStar(score1View, false);
                    }
                });
                ad.show();
                return true;
            }
            if (SplashAdCache.getInstance().hasAd()) {
                return showNativeAd(SplashAdCache.getInstance().getAd());
            }
            if (DisconnectAdCache.getInstance().hasAd()) {
                return showNativeAd(DisconnectAdCache.getInstance().getAd());
            }
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        if (RemoteConfig.getBoolean("con_page_back_enable", false)) {
            if (BackAdManager.getInstance().ad != null && BackAdManager.getInstance().ad.isLoaded()) {
                BackAdManager.getInstance().ad.show();
                AdHelper.incrementShowCount();
                BackAdManager.getInstance().ad = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_score1) {
            score1View.setImageResource(R.drawable.vpn_star_yellow);
            score2View.setImageResource(R.drawable.vpn_star_grey);
            score3View.setImageResource(R.drawable.vpn_star_grey);
            score4View.setImageResource(R.drawable.vpn_star_grey);
            score5View.setImageResource(R.drawable.vpn_star_grey);

            animateStar(score1View, true);
            return;
        }

        if (id == R.id.iv_score2) {
            score1View.setImageResource(R.drawable.vpn_star_yellow);
            score2View.setImageResource(R.drawable.vpn_star_yellow);
            score3View.setImageResource(R.drawable.vpn_star_grey);
            score4View.setImageResource(R.drawable.vpn_star_grey);
            score5View.setImageResource(R.drawable.vpn_star_grey);

            animateStar(score2View, true);
            return;
        }

        if (id == R.id.iv_score3) {
            score1View.setImageResource(R.drawable.vpn_star_yellow);
            score2View.setImageResource(R.drawable.vpn_star_yellow);
            score3View.setImageResource(R.drawable.vpn_star_yellow);
            score4View.setImageResource(R.drawable.vpn_star_grey);
            score5View.setImageResource(R.drawable.vpn_star_grey);

            animateStar(score3View, true);
            return;
        }

        if (id == R.id.iv_score4) {
            score1View.setImageResource(R.drawable.vpn_star_yellow);
            score2View.setImageResource(R.drawable.vpn_star_yellow);
            score3View.setImageResource(R.drawable.vpn_star_yellow);
            score4View.setImageResource(R.drawable.vpn_star_yellow);
            score5View.setImageResource(R.drawable.vpn_star_grey);

            animateStar(score4View, true);
            return;
        }

        if (id == R.id.iv_score5) {
            score1View.setImageResource(R.drawable.vpn_star_yellow);
            score2View.setImageResource(R.drawable.vpn_star_yellow);
            score3View.setImageResource(R.drawable.vpn_star_yellow);
            score4View.setImageResource(R.drawable.vpn_star_yellow);
            score5View.setImageResource(R.drawable.vpn_star_yellow);

            animateStar(score5View, true);

            // Only a five-star tap records the fivestar flag and opens the store listing.
            RemoteConfig.putBoolean("fivestar", true);
            AppUtils.openStoreListing();
            return;
        }

        if (id == R.id.close) {
            finish();
            return;
        }
    }

    /**
     * True from the moment a skip countdown is created until it reaches zero; while it is true,
     * back does not dismiss the ad overlay.
     */
    private boolean skipAdRunning;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the native ad overlay is visible, the back key is always consumed. It dismisses
        // the overlay and starts the stars only when remote config allows it and no countdown is
        // running.
        if (keyCode == KeyEvent.KEYCODE_BACK && adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
            if (RemoteConfig.getAdCanBack() && !skipAdRunning) {
                animateStar(score1View, false);
                adLayout.setVisibility(View.GONE);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inflates the native layout, fills it and shows it in adLayout with a skip button that hides
     * the overlay and starts the stars. It returns false for a null ad or when any step throws,
     * and onCreate then starts the stars itself.
     */
    private boolean showNativeAd(UnifiedNativeAd nativeAd) {
        try {
            UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(this).inflate(R.layout.splash_nativead_layout, null);
            if (nativeAd != null) {
                AdHelper.populateAdView(nativeAd, adView);
                // Cleared first so a repeated call does not stack ad views.
                adLayout.removeAllViews();
                adLayout.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                final TextView skipView = adView.findViewById(R.id.skip_ad);
                skipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateStar(score1View, false);
                        adLayout.setVisibility(View.GONE);
                    }
                });

                adLayout.setVisibility(View.VISIBLE);
                adLayout.animate().alpha(1).setDuration(200).start();

                // With the timer flag on, the skip button starts disabled and the countdown
                // re-enables it.
                if (RemoteConfig.getBoolean("SPLASH_NATIVE_AD_SHOW_TIMER", false)) {
                    skipView.setEnabled(false);
                    skipView.post(createSkipCountdown(skipView));
                }

                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Sets skipAdRunning as soon as the runnable is created, before its first run. The runnable
     * ticks once a second: the runs with countdown 4, 3, 2 and 1 show that number. The fifth run,
     * about 4 s after the first, shows the plain skip text, enables the button and clears the flag
     * without reposting.
     */
    private Runnable createSkipCountdown(final TextView skipView) {
        skipAdRunning = true;
        return new Runnable() {

            int countdown = 4;

            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                if (countdown > 0) {
                    skipView.setText(String.format(BaseApplication.getInstance().getString(R.string.skip_ad_format), countdown));
                    skipView.postDelayed(this, 1000);
                } else {
                    skipAdRunning = false;
                    skipView.removeCallbacks(this);
                    skipView.setText(BaseApplication.getInstance().getString(R.string.skip_ad));
                    skipView.setEnabled(true);
                }

                countdown--;
            }
        };
    }

    /**
     * Fills the in-page container when con_page_enable is on, choosing in order: an
     * InterstitialAdCache ad not yet shown, then the splash native ad, then the disconnect native
     * ad. The first choice is marked shown right away, so its shown check skips it next time.
     */
    private void loadCachedAd() {
        if (RemoteConfig.getBoolean("con_page_enable", false)) {
            if (InterstitialAdCache.getInstance().getAd() != null && !InterstitialAdCache.getInstance().shown) {
                showAdInContainer(InterstitialAdCache.getInstance().getAd());
                InterstitialAdCache.getInstance().markShown();
            } else if (SplashAdCache.getInstance().hasAd()) {
                showAdInContainer(SplashAdCache.getInstance().getAd());
            } else if (DisconnectAdCache.getInstance().hasAd()) {
                UnifiedNativeAd nativeAd = DisconnectAdCache.getInstance().getAd();
                if (nativeAd != null)
                    showAdInContainer(nativeAd);
            }
        }
    }

    private void showAdInContainer(UnifiedNativeAd nativeAd) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.con_page_ad_layout, null);
        if (nativeAd != null) {
            AdHelper.populateAdView(nativeAd, adView);
            adContainer.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays star_show on one star and sets star 1 yellow at the start of every call. With
     * userAction false this is the automatic sequence: when star n's animation ends, star n+1 is
     * lit and animated, and after star 5 all five turn grey, which ends the chain. With userAction
     * true nothing follows.
     */
    public void animateStar(final ImageView star, final boolean userAction) {
        score1View.setImageResource(R.drawable.vpn_star_yellow);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.star_show);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int id = star.getId();
                if (!userAction) {
                    if (id == R.id.iv_score1) {
                        score2View.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(score2View, false);
                    } else if (id == R.id.iv_score2) {
                        score3View.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(score3View, false);
                    } else if (id == R.id.iv_score3) {
                        score4View.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(score4View, false);
                    } else if (id == R.id.iv_score4) {
                        score5View.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(score5View, false);
                    } else if (id == R.id.iv_score5) {
                        score1View.setImageResource(R.drawable.vpn_star_grey);
                        score2View.setImageResource(R.drawable.vpn_star_grey);
                        score3View.setImageResource(R.drawable.vpn_star_grey);
                        score4View.setImageResource(R.drawable.vpn_star_grey);
                        score5View.setImageResource(R.drawable.vpn_star_grey);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // 1400 ms after each automatic step the five click listeners are installed again, so
        // rating becomes possible shortly after the sequence starts; user-triggered calls skip
        // this.
        score1View.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userAction) {
                    score1View.setOnClickListener(ConnectResultActivity.this);
                    score2View.setOnClickListener(ConnectResultActivity.this);
                    score3View.setOnClickListener(ConnectResultActivity.this);
                    score4View.setOnClickListener(ConnectResultActivity.this);
                    score5View.setOnClickListener(ConnectResultActivity.this);
                }
            }
        }, 1400);
        star.startAnimation(animation);
    }
}
