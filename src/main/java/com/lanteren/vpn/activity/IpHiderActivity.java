/*
 * Shows the device's network location: its own address details always, and, while the VPN is
 * connected, the details of the address seen through the tunnel plus a map of where each is
 * placed. Interstitial and native ads appear alongside when their remote-config flags are on.
 * onCreate shows or preloads the interstitial, then sets up the WebView and buttons, fills the
 * address panels, and loads the native ad last. initWebView has to run before loadIpInfo because
 * loadIpInfo loads map pages into webView. Location data comes as JSON strings held by the
 * IpLocator singleton. The tunnelled one is fetched asynchronously and applied on the UI thread
 * through webView.post.
 */
package com.lanteren.vpn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdListener;
import app.ads.AdLoader;
import app.ads.IpHiderAdCache;
import app.prefs.RemoteConfig;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.AdHelper;
import com.lanteren.vpn.utils.IpLocator;
import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IpHiderActivity extends BaseActivity {
    /**
     * Parsed JSON for the device's own address and for the address seen through the VPN. Each is
     * replaced on every parse and read only inside the code that just set it.
     */
    private JSONObject ipInfo, remoteIpInfo;
    private WebView webView;

    /**
     * Runs only when the iphiderna_enable flag is on. A native ad already cached by AdLoader is
     * shown at once. Otherwise a load starts and the ad is shown from onAdLoaded, while a failed
     * load leaves the ad area empty.
     */
    private void loadNativeAd() {
        // native ad
        if (RemoteConfig.getBoolean("iphiderna_enable", false)) {
            if (AdLoader.getInstance().getNativeAd() == null) {
                AdLoader.getInstance().loadAd(new AdListener() {
                    @Override
                    public void onAdLoaded(UnifiedNativeAd ad) {
                        displayNativeAd();
                    }

                    @Override
                    public void onAdFailed() {
                    }
                });
            } else {
                displayNativeAd();
            }
        }
    }

    /**
     * Fills the first panel (ip1, latitude1 and the rest) from IpLocator's public-address JSON,
     * whose query field is shown as the address. When disconnected, the map shows that location.
     * When connected, the map is left for the tunnelled address, which is fetched next and fills
     * the second panel. An empty JSON string shows nothing. Because each panel's updates share one
     * try block, a missing key stops the remaining fields from being set, while fields set earlier
     * keep their new text.
     */
    private void loadIpInfo() {
        if (!VpnManager.getInstance().isConnected()) {
            if (!TextUtils.isEmpty(IpLocator.getInstance().publicIp)) {
                try {
                    ipInfo = new JSONObject(IpLocator.getInstance().publicIp);
                    double lat = ipInfo.getDouble("lat");
                    double lon = ipInfo.getDouble("lon");
                    // The coordinates become a map search query: lat 48.85 and lon 2.35 give
                    // query=48.85,2.35.
                    webView.loadUrl("https://www.google.com/maps/search/?api=1&query=" + lat + "," + lon);

                    ((TextView) findViewById(R.id.ip1)).setText(ipInfo.getString("query"));
                    ((TextView) findViewById(R.id.latitude1)).setText(lat + "");
                    ((TextView) findViewById(R.id.longitude1)).setText(lon + "");
                    ((TextView) findViewById(R.id.country1)).setText(ipInfo.getString("country"));
                    ((TextView) findViewById(R.id.region1)).setText(ipInfo.getString("regionName"));
                    ((TextView) findViewById(R.id.city1)).setText(ipInfo.getString("city"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!TextUtils.isEmpty(IpLocator.getInstance().publicIp)) {
                try {
                    ipInfo = new JSONObject(IpLocator.getInstance().publicIp);
                    double lat = ipInfo.getDouble("lat");
                    double lon = ipInfo.getDouble("lon");

                    ((TextView) findViewById(R.id.ip1)).setText(ipInfo.getString("query"));
                    ((TextView) findViewById(R.id.latitude1)).setText(lat + "");
                    ((TextView) findViewById(R.id.longitude1)).setText(lon + "");
                    ((TextView) findViewById(R.id.country1)).setText(ipInfo.getString("country"));
                    ((TextView) findViewById(R.id.region1)).setText(ipInfo.getString("regionName"));
                    ((TextView) findViewById(R.id.city1)).setText(ipInfo.getString("city"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The callback carries no data, so the result is read afterwards from IpLocator's
                // vpnIp field.
                IpLocator.getInstance().fetchVpnIp(new IpLocator.IpInfoListener() {
                    @Override
                    public void onFinish() {
                        // Posting through the WebView runs the update on the UI thread, where the
                        // text views and the WebView must be touched.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty vpnIp after the fetch leaves the second panel and the
                                // map unchanged.
                                if (!TextUtils.isEmpty(IpLocator.getInstance().vpnIp)) {
                                    try {
                                        remoteIpInfo = new JSONObject(IpLocator.getInstance().vpnIp);
                                        double lat1 = remoteIpInfo.getDouble("lat");
                                        double lon1 = remoteIpInfo.getDouble("lon");
                                        webView.loadUrl("https://www.google.com/maps/search/?api=1&query=" + lat1 + "," + lon1);

                                        ((TextView) findViewById(R.id.ip2)).setText(remoteIpInfo.getString("query"));
                                        ((TextView) findViewById(R.id.latitude2)).setText(lat1 + "");
                                        ((TextView) findViewById(R.id.longitude2)).setText(lon1 + "");
                                        ((TextView) findViewById(R.id.country2)).setText(remoteIpInfo.getString("country"));
                                        ((TextView) findViewById(R.id.region2)).setText(remoteIpInfo.getString("regionName"));
                                        ((TextView) findViewById(R.id.city2)).setText(remoteIpInfo.getString("city"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // While connected, the hide button is removed even if no address data was available.
            findViewById(R.id.hide_button).setVisibility(View.GONE);
        }
    }

    /**
     * Configures the map WebView, then wires the back button to close the screen and the hide
     * button to open the home screen.
     */
    private void initWebView() {
        webView = findViewById(R.id.ip_web_view);
        // 设置参数
        WebSettings webSettings = webView.getSettings();
        // 是否自适应屏幕
        webSettings.setUseWideViewPort(true);
        // A wide viewport with overview mode fits the whole map page to the width of the view.
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDisplayZoomControls(false);
        // 缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置默认编码
        webSettings.setDefaultTextEncodingName("utf-8");
        // This later call replaces the LOAD_CACHE_ELSE_NETWORK mode set above, so the effective
        // mode is LOAD_NO_CACHE and map pages come from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);

        // With a client set, links followed inside the page load in this WebView rather than being
        // handed to another app.
        webView.setWebViewClient(new IpWebViewClient());

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.hide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the home screen with the extra auto set to 1, then closes this screen so
                // back does not return here.
                Intent intent = new Intent(IpHiderActivity.this, HomeActivity.class);
                intent.putExtra("auto", 1);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Reads the cached native ad into the layout first, then calls release() on the loader.
     */
    private void displayNativeAd() {
        addAdView(AdLoader.getInstance().getNativeAd());
        // load new na ad
        AdLoader.getInstance().release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_hider_activity);

        // interstitial ad
        if (RemoteConfig.getBoolean("iphiderin_enable", false)) {
            // With the iphiderin_enable flag on, a missing or not-yet-loaded interstitial only
            // starts a load, so it can show on a later visit. A ready one is shown, cleared so the
            // same ad is not shown twice, and a replacement load is started.
            if (IpHiderAdCache.getInstance().interstitial == null || !IpHiderAdCache.getInstance().interstitial.isLoaded()) {
                IpHiderAdCache.getInstance().load(null);
            } else {
                IpHiderAdCache.getInstance().interstitial.show();
                IpHiderAdCache.getInstance().interstitial = null;
                IpHiderAdCache.getInstance().load(null);
            }
        }

        initWebView();
        loadIpInfo();
        loadNativeAd();
    }

    /**
     * Each override only delegates to WebViewClient, so page loading behaves as with the default
     * client.
     */
    class IpWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Inflates the ad layout with the application context. It is populated and attached under
     * ad_layout at full width only when ad is non-null, so a null ad adds nothing.
     */
    private void addAdView(UnifiedNativeAd ad) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.ip_hider_na_ad_layout, null);
        if (ad != null) {
            AdHelper.populateAdView(ad, adView);

            RelativeLayout adLayout = findViewById(R.id.ad_layout);
            adLayout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
