package app.ads;

import com.google.android.gms.ads.InterstitialAd;

import app.prefs.RemoteConfig;

/**
 * The interstitial of the con_page_back_ad_id units (loaded under con_page_back_enable), shown when the result page closes.
 */
public class BackAdManager extends InterstitialLoader {
  private static BackAdManager instance;

  public static BackAdManager getInstance() {
    if (instance == null) {
      instance = new BackAdManager();
    }
    return instance;
  }

  private BackAdManager() {
  }

  public InterstitialAd ad;

  @Override
  void onLoaded(InterstitialAd ad) {
    this.ad = ad;
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getConPageBackAdId(), "YOUR_CON_PAGE_BACK_AD_UNIT_ID", listener);
  }
}
