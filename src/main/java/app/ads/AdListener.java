package app.ads;

import com.google.android.gms.ads.formats.g_2;

/**
 * Each load tries every listed ad unit before giving up.
 */
public interface AdListener {
  void onAdLoaded(g_2 ad);

  /**
   * Called only after every listed ad unit has failed to load.
   */
  void onAdFailed();
}
