package app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanteren.vpn.utils.AdHelper;

import app.prefs.RemoteConfig;

/**
 * The con-page native ad of the con_page_ad_id units (loaded under con_page_enable).
 */
public class InterstitialAdCache extends NativeAdCache {
  private static InterstitialAdCache instance;

  public static InterstitialAdCache getInstance() {
    if (instance == null) {
      instance = new InterstitialAdCache();
    }
    return instance;
  }

  private InterstitialAdCache() {
  }

  public boolean shown;

  /**
   * Counts the ad as shown and drops it, so the next connection loads a new one.
   */
  public void markShown() {
    shown = true;
    ad = null;
    AdHelper.incrementShowCount();
  }

  @Override
  void onLoaded(UnifiedNativeAd ad) {
    super.onLoaded(ad);
    shown = false;
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getConPageAdId(), "YOUR_CON_PAGE_AD_UNIT_ID", listener);
  }
}
