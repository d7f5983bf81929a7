/*
 * Receives either the loaded native ad or a single failure from the ad loaders.
 */
package app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public interface AdListener {
  void onAdLoaded(UnifiedNativeAd ad);

  void onAdFailed();
}
