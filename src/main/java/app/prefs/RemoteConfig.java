/*
 * Stores remotely configured ad unit ids, counters, wait times and switches as typed entries in
 * the vpn_preference shared preferences. Each value sits behind a static getter with a built-in
 * default and a matching setter. The static app field must be set before any call, because every
 * accessor opens the preferences through it. Most ad unit getters default to "[]", the JSON array
 * text that the ad loaders parse and treat as an empty list.
 */
package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class RemoteConfig {
  /**
   * The Application whose context supplies the preferences; it is null until assigned, and every
   * accessor dereferences it.
   */
  public static Application app;

  public static void setConPageAdId(String conPageAdId) {
    putString("con_page_ad_id", conPageAdId);
  }

  /**
   * Returns a JSON array of unit ids as text; the default "[]" means no ids.
   */
  public static String getConPageAdId() {
    return getString("con_page_ad_id", "[]");
  }

  public static void setAdmobId(String admobId) {
    putString("admob_id", admobId);
  }

  /**
   * Unlike the unit-list getters, this one defaults to a bare placeholder string rather than a
   * JSON array.
   */
  public static String getAdmobId() {
    return getString("admob_id", "YOUR_ADMOB_APP_ID");
  }

  public static void setConPageBackAdId(String conPageBackAdId) {
    putString("con_page_back_ad_id", conPageBackAdId);
  }

  public static String getConPageBackAdId() {
    return getString("con_page_back_ad_id", "[]");
  }

  public static void setHomeAdId(String homeAdId) {
    putString("home_ad_id", homeAdId);
  }

  /**
   * The default here is also a plain string, not JSON array text, unlike getConnectedNaId and the
   * other list getters.
   */
  public static String getHomeAdId() {
    return getString("home_ad_id", "YOUR_HOME_AD_UNIT_ID");
  }

  public static void setConnectedNaId(String connectedNaId) {
    putString("connected_na_id", connectedNaId);
  }

  /**
   * The connected, disconnected, relive and ip-hider unit getters all default to "[]", so an unset
   * list reads as an empty JSON array.
   */
  public static String getConnectedNaId() {
    return getString("connected_na_id", "[]");
  }

  public static void setDisconnectedNaId(String disconnectedNaId) {
    putString("disconnected_na_id", disconnectedNaId);
  }

  public static String getDisconnectedNaId() {
    return getString("disconnected_na_id", "[]");
  }

  public static void setReliveNaId(String reliveNaId) {
    putString("relive_na_id", reliveNaId);
  }

  public static String getReliveNaId() {
    return getString("relive_na_id", "[]");
  }

  public static void setIpHiderInAdId(String ipHiderInAdId) {
    putString("ip_hider_in_ad_id", ipHiderInAdId);
  }

  public static String getIpHiderInAdId() {
    return getString("ip_hider_in_ad_id", "[]");
  }

  public static void setIpHiderNaAdId(String ipHiderNaAdId) {
    putString("ip_hider_na_ad_id", ipHiderNaAdId);
  }

  /**
   * Read by AdLoader; an empty array there falls back to that class's built-in unit id.
   */
  public static String getIpHiderNaAdId() {
    return getString("ip_hider_na_ad_id", "[]");
  }

  public static void setSplashId(String splashId) {
    putString("splash_id", splashId);
  }

  /**
   * Read by SplashAdLoader, which likewise substitutes a built-in id for an empty array.
   */
  public static String getSplashId() {
    return getString("splash_id", "[]");
  }

  public static void setAdClickCountCurrent(int adClickCountCurrent) {
    putInt("ad_click_count_current", adClickCountCurrent);
  }

  /**
   * Stored separately from ad_click_count, which defaults to 5; this value starts at 0 until set.
   */
  public static int getAdClickCountCurrent() {
    return getInt("ad_click_count_current", 0);
  }

  public static void setAdClickCount(int adClickCount) {
    putInt("ad_click_count", adClickCount);
  }

  public static int getAdClickCount() {
    return getInt("ad_click_count", 5);
  }

  public static void setAdShowCountCurrent(int adShowCountCurrent) {
    putInt("ad_show_count_current", adShowCountCurrent);
  }

  public static int getAdShowCountCurrent() {
    return getInt("ad_show_count_current", 0);
  }

  public static void setAdShowCount(int adShowCount) {
    putInt("ad_show_count", adShowCount);
  }

  public static int getAdShowCount() {
    return getInt("ad_show_count", 10);
  }

  public static void setConnectWaitTime(int connectWaitTime) {
    putInt("connect_wait_time", connectWaitTime);
  }

  public static int getConnectWaitTime() {
    return getInt("connect_wait_time", 25);
  }

  public static void setConnectedAdWaitTime(int connectedAdWaitTime) {
    putInt("connected_ad_wait_time", connectedAdWaitTime);
  }

  public static int getConnectedAdWaitTime() {
    return getInt("connected_ad_wait_time", 15000);
  }

  public static void setSplashAdWaitTime(int splashAdWaitTime) {
    putInt("splash_ad_wait_time", splashAdWaitTime);
  }

  public static int getSplashAdWaitTime() {
    return getInt("splash_ad_wait_time", 8500);
  }

  public static void setAdCanBack(boolean canBack) {
    putBoolean("ad_can_back", canBack);
  }

  public static boolean getAdCanBack() {
    return getBoolean("ad_can_back", false);
  }

  public static void setNativeAdLayout(int nativeAdLayout) {
    putInt("native_ad_layout", nativeAdLayout);
  }

  public static int getNativeAdLayout() {
    // Returns 1 until a layout value is stored; the setter accepts any int.
    return getInt("native_ad_layout", 1);
  }

  public static void setAllowProxySelf(boolean allowProxySelf) {
    RemoteConfig.putBoolean("allow_proxy_self", allowProxySelf);
  }

  /**
   * Defaults to true, so this switch stays on until false is stored.
   */
  public static boolean isAllowProxySelf() {
    return RemoteConfig.getBoolean("allow_proxy_self", true);
  }

  public static void setInitAppCount(int count) {
    putInt("init_app_count", count);
  }

  public static int getInitAppCount() {
    return getInt("init_app_count", 0);
  }

  public static void setRetryCount(int retryCount) {
    putInt("retry_count", retryCount);
  }

  public static int getRetryCount() {
    return getInt("retry_count", 10);
  }

  public static void setAdClearTime(long adClearTime) {
    RemoteConfig.putLong("ad_clear_time", adClearTime);
  }

  public static long getAdClearTime() {
    return RemoteConfig.getLong("ad_clear_time", 0);
  }

  /**
   * Each key must be read with the same type it was written with; SharedPreferences throws
   * ClassCastException when a key holds another type.
   */
  public static boolean getBoolean(String key, boolean default_value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    return prefs.getBoolean(key, default_value);
  }

  public static void putBoolean(String key, boolean value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    // commit writes before returning, and its boolean result is not checked here.
    prefs.edit().putBoolean(key, value).commit();
  }

  public static void putLong(String key, long value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    prefs.edit().putLong(key, value).commit();
  }

  public static long getLong(String key, long default_value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    return prefs.getLong(key, default_value);
  }

  public static int getInt(String key, int default_value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    return prefs.getInt(key, default_value);
  }

  public static void putInt(String key, int value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    prefs.edit().putInt(key, value).commit();
  }

  public static void putString(String key, String value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    prefs.edit().putString(key, value).commit();
  }

  public static String getString(String key, String default_value) {
    SharedPreferences prefs = app.getSharedPreferences("vpn_preference", Context.MODE_PRIVATE);
    // default_value is returned only when the key is absent; a stored empty string comes back as
    // is.
    return prefs.getString(key, default_value);
  }
}
