package app.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanteren.vpn.base.BaseApplication;

import java.util.Iterator;

/**
 * Loads an interstitial from its unit list; the listener gets onAdLoaded(null), since the ad is
 * no native ad.
 */
abstract class InterstitialLoader extends UnitListLoader {

  abstract void onLoaded(InterstitialAd ad);

  @Override
  void loadUnit(final AdListener listener, String unit, final Iterator<String> iterator) {
    final InterstitialAd ad = new InterstitialAd(BaseApplication.getInstance());
    ad.setAdUnitId(unit);
    ad.setAdListener(new UnitAdListener(listener, iterator) {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        loading = false;
        onLoaded(ad);
        if (listener != null) {
          listener.onAdLoaded(null);
        }
      }
    });
    ad.loadAd(new AdRequest.Builder().build());
  }
}
