package app.ads;

import com.lanteren.vpn.utils.AdHelper;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Walks a JSON list of ad unit ids as AdLoader does: one unit at a time, in list order, the next
 * after a failure; the listener hears of the first load or of the last failure.
 */
abstract class UnitListLoader {
  public boolean loading;

  void loadUnits(String unitIds, String placeholder, AdListener listener) {
    loading = true;
    try {
      // The set drops repeated ids but keeps their order.
      LinkedHashSet<String> units = new LinkedHashSet<>();
      JSONArray list = new JSONArray(unitIds);
      // An empty remote list still makes one request, with the placeholder unit.
      if (list.length() <= 0) {
        list.put(0, placeholder);
      }
      for (int i = 0; i < list.length(); i++) {
        units.add((String) list.get(i));
      }
      Iterator<String> iterator = units.iterator();
      if (iterator.hasNext()) {
        loadUnit(listener, iterator.next(), iterator);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      loading = false;
      if (listener != null) {
        listener.onAdFailed();
      }
    }
  }

  abstract void loadUnit(AdListener listener, String unit, Iterator<String> iterator);

  /**
   * A unit failed: tries the next one, or tells the listener when none is left.
   */
  void unitFailed(AdListener listener, Iterator<String> iterator) {
    if (iterator.hasNext()) {
      loadUnit(listener, iterator.next(), iterator);
    } else {
      loading = false;
      if (listener != null) {
        listener.onAdFailed();
      }
    }
  }

  /**
   * The SDK listener of one unit: a failure moves on to the next unit, and clicks are counted.
   */
  class UnitAdListener extends com.google.android.gms.ads.AdListener {
    private final AdListener listener;
    private final Iterator<String> iterator;

    UnitAdListener(AdListener listener, Iterator<String> iterator) {
      this.listener = listener;
      this.iterator = iterator;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      super.onAdFailedToLoad(errorCode);
      unitFailed(listener, iterator);
    }

    @Override
    public void onAdClicked() {
      super.onAdClicked();
      AdHelper.incrementClickCount();
    }
  }
}
