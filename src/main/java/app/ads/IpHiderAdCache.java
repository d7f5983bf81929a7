package app.ads;

import com.google.android.gms.ads.InterstitialAd;

import app.prefs.RemoteConfig;

/**
 * The interstitial of the ip_hider_in_ad_id units (loaded under iphiderin_enable), shown on the IP hider screen.
 */
public class IpHiderAdCache extends InterstitialLoader {
  private static IpHiderAdCache instance;

  public static IpHiderAdCache getInstance() {
    if (instance == null) {
      instance = new IpHiderAdCache();
    }
    return instance;
  }

  private IpHiderAdCache() {
  }

  public InterstitialAd interstitial;

  @Override
  void onLoaded(InterstitialAd ad) {
    interstitial = ad;
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getIpHiderInAdId(), "YOUR_IP_HIDER_INTERSTITIAL_AD_UNIT_ID", listener);
  }
}
