/*
 * Downloads a JSON configuration on a background thread and copies its fields into RemoteConfig.
 * The rest of the app reads ad ids, ad limits, update info, timings and feature flags from there.
 * A failed request, whether by HTTP status or IOException, is retried once, and the last attempt's
 * outcome is logged as a requestcloud event. Parsing and storing also run on that thread.
 */
package com.lanteren.vpn.utils;

import android.text.TextUtils;

import com.lanteren.vpn.base.BaseApplication;

import app.prefs.RemoteConfig;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudConfigFetcher {
    public static final String CONFIG_URL = "https://config-server.example/cloudapi-1.0";

    /**
     * Returns at once. Each call starts its own thread with its own retry counter.
     */
    public void fetchCloudConfig() {
        Thread thread = new Thread() {

            // Counts retries made by this thread; it never exceeds one, so each fetch makes at
            // most two requests.
            private int retryCount;

            private void requestConfig(String url) {
                OkHttpClient okHttpClient = new OkHttpClient();
                Headers headers = new Headers.Builder().build();
                Request.Builder requestBuilder = new Request.Builder();
                // The URL passes through AppUtils.serverUrl, and both attempts use the same
                // CONFIG_URL.
                Request request = requestBuilder.url(AppUtils.serverUrl(url))
                        .headers(headers)
                        .build();

                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes the response, which is why only
                        // the failure branch closes it explicitly.
                        String cloudConfig = response.body().string();
                        applyConfig(cloudConfig);
                        AnalyticsHelper.logEvent("requestcloud", "mix",
                                AppUtils.getCountryCode() + ",null,true");
                    } else {
                        response.close();
                        // On the first failure, retryCount goes from 0 to 1 and the request
                        // repeats. On the second failure, 1 is not below 1, so only the false
                        // event is logged.
                        if (retryCount < 1) {
                            retryCount += 1;
                            requestConfig(CONFIG_URL);
                        } else {
                            AnalyticsHelper.logEvent("requestcloud", "mix",
                                    AppUtils.getCountryCode() + ",null,false");
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (retryCount < 1) {
                        retryCount += 1;
                        requestConfig(CONFIG_URL);
                    } else {
                        AnalyticsHelper.logEvent("requestcloud", "mix",
                                AppUtils.getCountryCode() + ",null,false");
                    }
                }
            }

            @Override
            public void run() {
                // The thread was created without a Runnable, so super.run() does nothing.
                super.run();
                requestConfig(CONFIG_URL);
            }
        };
        thread.start();
    }

    private void applyConfig(String cloudConfig) {
        // A null or empty body changes nothing.
        if (!TextUtils.isEmpty(cloudConfig)) {

            try {
                // A malformed body throws here, before any value is stored. The opt calls below
                // return their defaults instead of throwing for missing or mistyped keys.
                JSONObject json = new JSONObject(cloudConfig);
                // Scalar settings are always written: a missing key stores its default and
                // replaces any earlier value. For example, with no adShowCount, 10 is stored.
                RemoteConfig.putBoolean("in_china", json.optBoolean("inChina", true));
                RemoteConfig.putBoolean("is_force", json.optBoolean("force", false));
                RemoteConfig.putString("update_message", json.optString("updateMessage", ""));

                // A missing remoteVersion stores the installed version code, and a missing
                // updateUrl stores the package name.
                RemoteConfig.putInt("remote_version", json.optInt("remoteVersion",
                        AppUtils.getVersionCode(BaseApplication.getInstance())));

                RemoteConfig.putString("update_url", json.optString("updateUrl",
                        BaseApplication.getInstance().getPackageName()));

                RemoteConfig.setRetryCount(json.optInt("retryCount", 10));
                RemoteConfig.setConnectWaitTime(json.optInt("connectWaitTime", 25));
                RemoteConfig.putBoolean("SPLASH_NATIVE_AD_SHOW_TIMER", json.optBoolean("splashAdShowTimer", false));
                RemoteConfig.setConnectedAdWaitTime(json.optInt("connectedAdWaitTimeNew", 15000));
                RemoteConfig.setSplashAdWaitTime(json.optInt("splashAdWaitTimeNew", 8500));
                RemoteConfig.setAdShowCount(json.optInt("adShowCount", 10));
                RemoteConfig.setAdClickCount(json.optInt("adClickCount", 5));
                RemoteConfig.setAdmobId(json.optString("admobId", "ca-app-pub-0000000000000000~0000000000"));
                // Each id list is stored as JSON array text and only when present. A missing list,
                // or one that is not an array, keeps whatever was stored before.
                JSONArray splashIdsArray = json.optJSONArray("splashIds20200820");
                if (null != splashIdsArray) {
                    RemoteConfig.setSplashId(splashIdsArray.toString());
                }
                JSONArray reliveIdsArray = json.optJSONArray("reliveIds20200820");
                if (null != reliveIdsArray) {
                    RemoteConfig.setReliveNaId(reliveIdsArray.toString());
                }
                JSONArray connectedIdsArray = json.optJSONArray("connectedIds");
                if (null != connectedIdsArray) {
                    RemoteConfig.setConnectedNaId(connectedIdsArray.toString());
                }
                JSONArray conPageBackIdsArray = json.optJSONArray("conPageBackIds");
                if (null != conPageBackIdsArray) {
                    RemoteConfig.setConPageBackAdId(conPageBackIdsArray.toString());
                }
                JSONArray conPageIdsArray = json.optJSONArray("conPageIds");
                if (null != conPageIdsArray) {
                    RemoteConfig.setConPageAdId(conPageIdsArray.toString());
                }
                JSONArray disConnectIdsArray = json.optJSONArray("disConnectIds20200820");
                if (null != disConnectIdsArray) {
                    RemoteConfig.setDisconnectedNaId(disConnectIdsArray.toString());
                }
                JSONArray ipHiderInIdsArray = json.optJSONArray("ipHiderInIds");
                if (null != ipHiderInIdsArray) {
                    RemoteConfig.setIpHiderInAdId(ipHiderInIdsArray.toString());
                }
                JSONArray ipHiderNaIdsArray = json.optJSONArray("ipHiderNaIds");
                if (null != ipHiderNaIdsArray) {
                    RemoteConfig.setIpHiderNaAdId(ipHiderNaIdsArray.toString());
                }
                // Unlike the lists, homeId is a single string and is always written, falling back
                // to the default id.
                RemoteConfig.setHomeAdId(json.optString("homeId", "ca-app-pub-0000000000000000/0000000000"));
                RemoteConfig.setAdCanBack(json.optBoolean("adCanBack", false));
                RemoteConfig.setAllowProxySelf(json.optBoolean("allowProxySelf", true));

                // Every ad placement is off unless the config enables it, while the three
                // back-navigation flags below default to true.
                RemoteConfig.putBoolean("SPLASH_ENABLE", json.optBoolean("splashAdEnable", false));
                RemoteConfig.putBoolean("CONNECTED_ENABLE", json.optBoolean("connectedAdEnable", false));
                RemoteConfig.putBoolean("RELIVE_ENABLE", json.optBoolean("reliveAdEnable", false));
                RemoteConfig.putBoolean("con_page_back_enable", json.optBoolean("conPageBackAdEnable", false));
                RemoteConfig.putBoolean("con_page_enable", json.optBoolean("conPageAdEnable", false));
                RemoteConfig.putBoolean("home_enable", json.optBoolean("homeAdEnable", false));
                RemoteConfig.putBoolean("disconnected_enable", json.optBoolean("disConnectedAdEnable", false));
                RemoteConfig.putBoolean("iphiderin_enable", json.optBoolean("ipHiderInAdEnable", false));
                RemoteConfig.putBoolean("iphiderna_enable", json.optBoolean("ipHiderNaAdEnable", false));
                RemoteConfig.putBoolean("ad_can_back_splash", json.optBoolean("adCanBackSplash", true));
                RemoteConfig.putBoolean("AD_CAN_BACK_HOTSTAR", json.optBoolean("adCanBackHotStart", true));
                RemoteConfig.putBoolean("AD_CAN_BACK_DISCON", json.optBoolean("adCanBackDiscon", true));
                RemoteConfig.putInt("dis_time", json.optInt("disTime", 0));
                RemoteConfig.putBoolean("HOTSTART_NATIVE_AD_SHOW_TIMER_NEW", json.optBoolean("hotStartAdShowTimerNew", false));
                RemoteConfig.putBoolean("DISCON_NATIVE_AD_SHOW_TIMER_NEW", json.optBoolean("disConAdShowTimerNew", false));
                // The default of 1 makes AdHelper.createAdView inflate splash_nativead_layout.
                RemoteConfig.setNativeAdLayout(json.optInt("nativeAdLayout", 1));

            } catch (Exception e) {
                // An exception thrown partway through stops the remaining writes, and values
                // stored before it stay.
                e.printStackTrace();
            }

        }
    }
}
