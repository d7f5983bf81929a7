/*
 * Creates one loader on first use. It walks the connected-page unit ids from RemoteConfig, or a
 * placeholder when that list is empty, and keeps the last interstitial handed to onLoaded for
 * getAd and hasAd to read.
 */
package app.ads;

import com.google.android.gms.ads.InterstitialAd;

import app.prefs.RemoteConfig;

/**
 * The interstitial of the connected_na_id units (loaded under CONNECTED_ENABLE), shown on the result page.
 */
public class ConnectedAdCache extends InterstitialLoader {
  private static ConnectedAdCache instance;

  public static ConnectedAdCache getInstance() {
    if (instance == null) {
      instance = new ConnectedAdCache();
    }
    return instance;
  }

  private ConnectedAdCache() {
  }

  private InterstitialAd ad;

  public InterstitialAd getAd() {
    return ad;
  }

  /**
   * Gives false both while nothing is kept and while the kept interstitial has not finished
   * loading.
   */
  public boolean hasAd() {
    return ad != null && ad.isLoaded();
  }

  @Override
  void onLoaded(InterstitialAd ad) {
    this.ad = ad;
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getConnectedNaId(), "YOUR_CONNECTED_AD_UNIT_ID", listener);
  }
}
