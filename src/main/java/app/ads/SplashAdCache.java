package app.ads;

import app.prefs.RemoteConfig;

/**
 * The native ad of the disconnected_na_id units (loaded under disconnected_enable).
 */
public class SplashAdCache extends NativeAdCache {
  private static SplashAdCache instance;

  public static SplashAdCache getInstance() {
    if (instance == null) {
      instance = new SplashAdCache();
    }
    return instance;
  }

  private SplashAdCache() {
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getDisconnectedNaId(), "YOUR_DISCONNECTED_AD_UNIT_ID", listener);
  }
}
