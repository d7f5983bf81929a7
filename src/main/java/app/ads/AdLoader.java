/*
 * Loads one native ad by trying the unit ids from RemoteConfig.getIpHiderNaAdId in order, moving
 * to the next id each time the SDK reports a failure. A single shared instance holds the last
 * loaded ad and a loading flag that callers can poll. The id iterator is handed through the
 * failure callbacks, so each loadAd call has one request in flight at a time, and the listener
 * hears once: with the ad, or with failure after the last id.
 */
package app.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.AdHelper;

import app.prefs.RemoteConfig;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class AdLoader {
  private static AdLoader instance;

  public static AdLoader getInstance() {
    if (instance == null) {
      instance = new AdLoader();
    }
    return instance;
  }

  private AdLoader() {
  }

  /**
   * Last ad delivered by the SDK; stays null until a load succeeds, and is reset by release or by
   * a load in which every id failed.
   */
  private UnifiedNativeAd nativeAd;

  public boolean loading;

  public UnifiedNativeAd getNativeAd() {
    return nativeAd;
  }

  /**
   * Call once the cached ad has been shown: it bumps the show counter through AdHelper and drops
   * the ad, so getNativeAd returns null until the next successful load.
   */
  public void release() {
    AdHelper.incrementShowCount();
    nativeAd = null;
  }

  public void loadAd(final AdListener listener) {
    // Stays true until one unit loads, every unit has failed or the list can't be read.
    loading = true;
    try {
      // The ordered set removes repeated ids while keeping the configured try order, so
      // ["a","b","a"] tries a, then b.
      LinkedHashSet<String> admobNativeList = new LinkedHashSet<>();
      JSONArray unitIds = new JSONArray(RemoteConfig.getIpHiderNaAdId());
      // The config default is "[]", so an empty list falls back to the single built-in id, and the
      // iterator below always has a first element.
      if (unitIds.length() <= 0) {
        unitIds.put(0, "YOUR_IP_HIDER_NATIVE_AD_UNIT_ID");
      }
      for (int i = 0; i < unitIds.length(); i++) {
        admobNativeList.add((String) unitIds.get(i));
      }
      Iterator<String> iterator = admobNativeList.iterator();
      if (iterator.hasNext()) {
        loadAdUnit(listener, iterator.next(), iterator);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      loading = false;
      if (listener != null) {
        listener.onAdFailed();
      }
    }

  }

  /**
   * Builds one SDK request for adunit with video starting muted; on failure the callback recurses
   * with the same iterator, so ids [a, b] try a, then b, then report failure. Clicks on the loaded
   * ad are counted through AdHelper.
   */
  private void loadAdUnit(final AdListener listener, String adunit, final Iterator<String> iterator) {
    com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(BaseApplication.getInstance(), adunit);
    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
      @Override
      public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        loading = false;
        nativeAd = ad;
        if (listener != null) {
          listener.onAdLoaded(ad);
        }
      }
    });
    VideoOptions.Builder videoOptions = new VideoOptions.Builder();
    videoOptions.setStartMuted(true);
    NativeAdOptions.Builder adOptions = new NativeAdOptions.Builder();
    adOptions.setVideoOptions(videoOptions.build());

    builder.withNativeAdOptions(adOptions.build());
    builder.withAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (iterator.hasNext()) {
          loadAdUnit(listener, iterator.next(), iterator);
        } else {
          loading = false;
          nativeAd = null;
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
    });
    builder.build().loadAd(new AdRequest.Builder().build());
  }
}
