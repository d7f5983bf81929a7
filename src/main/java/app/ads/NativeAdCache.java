/*
 * Keeps the native ad that AdManager delivers for a unit of the list walked by UnitListLoader. On
 * success, loading is cleared and the ad is stored through the overridable onLoaded before the
 * caller's listener gets it.
 */
package app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanteren.vpn.utils.AdManager;

import java.util.Iterator;

/**
 * Keeps the last native ad loaded from its unit list.
 */
abstract class NativeAdCache extends UnitListLoader {
  UnifiedNativeAd ad;

  public UnifiedNativeAd getAd() {
    return ad;
  }

  public boolean hasAd() {
    return ad != null;
  }

  void onLoaded(UnifiedNativeAd ad) {
    this.ad = ad;
  }

  @Override
  void loadUnit(final AdListener listener, String unit, final Iterator<String> iterator) {
    // A failed unit reaches the UnitAdListener, which tries the next unit.
    AdManager.getInstance().loadNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
      @Override
      public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        loading = false;
        onLoaded(ad);
        if (listener != null) {
          listener.onAdLoaded(ad);
        }
      }
    }, new UnitAdListener(listener, iterator), unit);
  }
}
