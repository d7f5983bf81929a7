/*
 * Keeps one lazily created instance whose construction initializes the mobile ads SDK with the app
 * id stored in RemoteConfig. Native ads are loaded per ad unit with video starting muted. Results
 * reach the caller only through the two listeners passed in.
 */
package com.lanteren.vpn.utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanteren.vpn.base.BaseApplication;

import app.prefs.RemoteConfig;

public class AdManager {
    private static AdManager instance;

    private AdManager() {
        initAds();
    }

    public static AdManager getInstance() {
        if (instance == null) {
            // The instance is kept afterwards, so initAds runs once and uses the admob id stored
            // at that moment.
            instance = new AdManager();
        }
        return instance;
    }

    private void initAds() {
        MobileAds.initialize(BaseApplication.getInstance(), RemoteConfig.getAdmobId());
    }

    public void loadNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onUnifiedNativeAdLoadedListener, AdListener adListener, String unitId) {
        AdLoader.Builder builder = new AdLoader.Builder(BaseApplication.getInstance(), unitId);
        builder.forUnifiedNativeAd(onUnifiedNativeAdLoadedListener);
        VideoOptions.Builder videoOptions = new VideoOptions.Builder();
        videoOptions.setStartMuted(true);
        NativeAdOptions.Builder adOptions = new NativeAdOptions.Builder();
        adOptions.setVideoOptions(videoOptions.build());
        builder.withNativeAdOptions(adOptions.build());
        builder.withAdListener(adListener);
        // Each call builds a new AdLoader and sends one request with default settings.
        builder.build().loadAd(new AdRequest.Builder().build());
    }
}
