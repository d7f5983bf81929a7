package app.ads;

import app.prefs.RemoteConfig;

/**
 * The native ad of the relive_na_id units (loaded under RELIVE_ENABLE).
 */
public class DisconnectAdCache extends NativeAdCache {
  private static DisconnectAdCache instance;

  public static DisconnectAdCache getInstance() {
    if (instance == null) {
      instance = new DisconnectAdCache();
    }
    return instance;
  }

  private DisconnectAdCache() {
  }

  public void load(AdListener listener) {
    loadUnits(RemoteConfig.getReliveNaId(), "YOUR_RELIVE_AD_UNIT_ID", listener);
  }
}
