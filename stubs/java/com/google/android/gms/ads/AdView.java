// Stand-in for the banner AdView of Google Mobile Ads (not served by Maven Central): a unit id of the
// real form fills it with a plain banner naming its unit and tells onAdLoaded; any other id fails
// with ERROR_CODE_NO_FILL. Callbacks come on the main looper; a tap on the banner is a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener != null && getChildCount() > 0) {
                adListener.onAdClicked();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            if (!MobileAds.fills(adUnitId)) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
                return;
            }
            TextView banner = new TextView(getContext());
            banner.setText("Ad: " + adUnitId);
            banner.setGravity(Gravity.CENTER);
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(banner, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        // Banners here do not refresh, so there is nothing to pause or resume.
    }

    public void resume() {
    }

    // Drops the banner and its listener, so a load still under way fills nothing.
    public void destroy() {
        adListener = null;
        adUnitId = null;
        removeAllViews();
    }
}
