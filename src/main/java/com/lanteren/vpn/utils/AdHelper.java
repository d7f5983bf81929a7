/*
 * Helpers for native ads: inflating one of three layouts, filling it from a loaded ad, and
 * counting shows and clicks in RemoteConfig. shouldShowAd compares the counters raised by
 * incrementShowCount and incrementClickCount with limits also stored in RemoteConfig. The first
 * time that check refuses an ad, it also logs an analytics event.
 */
package com.lanteren.vpn.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lanteren.vpn.base.BaseApplication;

import app.prefs.RemoteConfig;

import free.vpn.unblock.proxy.hypernet.R;

public class AdHelper {

    /**
     * Expects a view from one of the layouts in createAdView. It must contain ad_headline,
     * ad_body, ad_call_to_action as a Button and ad_app_icon as an ImageView; ad_media is
     * optional.
     */
    public static void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view if the layout has one.
        if (adView.findViewById(R.id.ad_media) != null) {
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            adView.setMediaView(mediaView);
        }

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        // Populate the ad view with the ad assets.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            // A missing body or call to action is made INVISIBLE and keeps its space, while a
            // missing icon below is set to GONE and frees its space.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Bind the native ad to its view.
        adView.setNativeAd(nativeAd);

        nativeAd.getVideoController();
    }

    public static void incrementShowCount() {
        // A read, add one and write back of the persisted counter that shouldShowAd compares with
        // getAdShowCount.
        RemoteConfig.setAdShowCountCurrent(RemoteConfig.getAdShowCountCurrent() + 1);
    }

    public static void incrementClickCount() {
        RemoteConfig.setAdClickCountCurrent(RemoteConfig.getAdClickCountCurrent() + 1);
    }

    public static UnifiedNativeAdView createAdView() {
        // Values 1 and 2 select their own layouts, and any other value, such as 0 or 3, falls to
        // splash_nativead_layout3. Inflation uses the application context and no parent.
        if (RemoteConfig.getNativeAdLayout() == 1) {
            return (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.splash_nativead_layout, null);
        } else if (RemoteConfig.getNativeAdLayout() == 2) {
            return (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.splash_nativead_layout2, null);
        } else {
            return (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.splash_nativead_layout3, null);
        }
    }

    /**
     * 判断广告是否应该显示
     *
     * @return true 显示广告
     */
    public static boolean shouldShowAd() {
        boolean showAd = false;
        // Both limits must still have room. With a show limit of 10 and 10 shows so far, the
        // result is false even with no clicks.
        if (RemoteConfig.getAdShowCountCurrent() < RemoteConfig.getAdShowCount()
                && RemoteConfig.getAdClickCountCurrent() < RemoteConfig.getAdClickCount()) {
            showAd = true;
        }

        if (!showAd) {
            // IS_REPORT_AD_LIMITED stays stored once set, so abnormal_user with the current counts
            // is logged only on the first refusal, not on every call.
            if (!RemoteConfig.getBoolean("IS_REPORT_AD_LIMITED", false)) {
                Bundle bundle = new Bundle();
                bundle.putString("show", RemoteConfig.getAdShowCountCurrent() + "");
                bundle.putString("click", RemoteConfig.getAdClickCountCurrent() + "");
                AnalyticsHelper.logEvent("abnormal_user", bundle);
                RemoteConfig.putBoolean("IS_REPORT_AD_LIMITED", true);
            }
        }

        return showAd;
    }
}
