/*
 * Fetches a splash native ad by handing unit ids from RemoteConfig.getSplashId to AdManager one at
 * a time, falling back to the next id on each failure. Unlike AdLoader, it keeps no cached ad and
 * no loading flag. The listener is told only when an ad arrives, when the id list cannot be
 * parsed, or after the last id fails.
 */
package app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanteren.vpn.utils.AdHelper;
import com.lanteren.vpn.utils.AdManager;

import app.prefs.RemoteConfig;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashAdLoader {
  public void loadSplashAd(final AdListener listener) {
    try {
      // Duplicate ids are dropped while the configured order is kept; an empty list gets one
      // built-in id, so at least one request is always made.
      LinkedHashSet<String> admobNativeList = new LinkedHashSet<>();
      JSONArray unitIds = new JSONArray(RemoteConfig.getSplashId());
      if (unitIds.length() <= 0) {
        unitIds.put(0, "YOUR_SPLASH_AD_UNIT_ID");
      }
      for (int i = 0; i < unitIds.length(); i++) {
        admobNativeList.add((String) unitIds.get(i));
      }
      Iterator<String> iterator = admobNativeList.iterator();
      if (iterator.hasNext()) {
        loadSplashUnit(listener, iterator.next(), iterator);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onAdFailed();
      }
    }
  }

  /**
   * Each call issues one request for adunit; the failure callback recurses with the same iterator
   * until it is exhausted. Clicks on a loaded splash ad are counted through AdHelper.
   */
  private void loadSplashUnit(final AdListener listener, String adunit, final Iterator<String> iterator) {
    AdManager.getInstance().loadNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
      @Override
      public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        if (listener != null) {
          listener.onAdLoaded(ad);
        }
      }
    }, new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (iterator.hasNext()) {
          loadSplashUnit(listener, iterator.next(), iterator);
        } else {
          if (listener != null) {
            listener.onAdFailed();
          }
        }
      }

      @Override
      public void onAdClicked() {
        super.onAdClicked();
        AdHelper.incrementClickCount();
      }
    }, adunit);
  }
}
