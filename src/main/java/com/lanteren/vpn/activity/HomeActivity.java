/*
 * Drives the main VPN screen: the connect control, the current server, a side drawer, a
 * server-list bottom sheet, a home banner and one full-screen overlay (reliveAdLayout) for native
 * ads. VpnManager reports connection changes through the VpnListener callbacks, which switch
 * colours, open the result page and arm or cancel the timed auto-disconnect on handler.
 * ConnectView calls onConnectRequested, which checks the region flag and the network before asking
 * VpnManager to connect. AdsPlaceholder events posted on EventBus fill the overlay, and
 * skipCountingDown blocks back from closing it while its skip countdown runs. onCreate must run
 * initViews before initState, because initState may call onConnected, which uses the views.
 */
package com.lanteren.vpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ads.ConnectedAdCache;
import app.ads.DisconnectAdCache;
import app.ads.InterstitialAdCache;
import app.ads.IpHiderAdCache;
import app.ads.SplashAdCache;
import app.prefs.RemoteConfig;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.utils.AdHelper;
import com.lanteren.vpn.utils.AnalyticsHelper;
import com.lanteren.vpn.utils.AppUtils;
import com.lanteren.vpn.utils.FlagUtil;
import com.lanteren.vpn.utils.AdsPlaceholder;
import com.lanteren.vpn.utils.ServerEntry;
import com.lanteren.vpn.utils.VpnManager;
import com.lanteren.vpn.view.ConnectFailDialog;
import com.lanteren.vpn.view.ConnectView;
import com.lanteren.vpn.view.NetworkNoticeDialog;
import com.lanteren.vpn.view.RegionNoticeDialog;
import com.lanteren.vpn.view.UpdateDialog;

import free.vpn.unblock.proxy.hypernet.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity implements View.OnClickListener, VpnManager.VpnListener, ConnectView.ConnectViewListener {

    private ConnectView connectView;

    private TextView regionName;
    private ImageView regionIcon;

    private DrawerLayout drawerLayout;

    private RelativeLayout homeAdLayout;
    private AdView adView;

    private RelativeLayout reliveAdLayout;

    private RegionNoticeDialog regionNoticeDialog;
    private ConnectFailDialog connectFailDialog;
    private UpdateDialog updateDialog;
    private NetworkNoticeDialog networkNoticeDialog;
    private BottomSheetBehavior bottomSheet;

    private TextView serverListView;

    /**
     * The width is the screen width in pixels minus the value of AppUtils.dpToPx for 40, divided
     * by density to get dp. For example, 1080 px at density 3 with a 120 px inset gives 320 dp for
     * the anchored adaptive size.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels - AppUtils.dpToPx(BaseApplication.getInstance(), 40);
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Lazily creates one UpdateDialog and reuses it on later resumes.
     */
    private UpdateDialog getUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new UpdateDialog(this);
        }
        return updateDialog;
    }

    /**
     * Set in onDestroy; read only below API 17, where Activity.isDestroyed does not exist.
     */
    private boolean destroyed = false;

    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        } else {
            return destroyed;
        }
    }

    private void initState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setTransparentStatusBar(this);
        }

        // When already connected at startup, the connected theme is applied without the result
        // page. The ad preloads, the banner reload and the auto-disconnect timer in onConnected
        // still run.
        if (VpnManager.getInstance().isConnected()) {
            onConnected(false);
        }

        updateServerInfo();
    }

    private void loadHomeBanner() {
        // Called both at startup and after each connection. Any earlier AdView is destroyed first
        // so only one is live.
        if (RemoteConfig.getBoolean("home_enable", false) && AdHelper.shouldShowAd()) {
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdUnitId(RemoteConfig.getHomeAdId());
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is added only on a successful load and replaces whatever the
                    // layout held.
                    homeAdLayout.removeAllViews();
                    homeAdLayout.addView(adView);
                }
            });
            AdSize adSize = createAdSize();
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
    }

    private void initViews() {
        connectView = findViewById(R.id.connect_view);
        // HomeActivity receives the ConnectView callbacks such as onConnectRequested and onRetry.
        connectView.listener = this;

        homeAdLayout = findViewById(R.id.home_ad_layout);
        loadHomeBanner();

        reliveAdLayout = findViewById(R.id.ad_layout);

        findViewById(R.id.main_conn_group).setOnClickListener(this);

        regionName = findViewById(R.id.main_conn_region_name);
        regionIcon = findViewById(R.id.main_conn_region_icon);

        drawerLayout = findViewById(R.id.main_drawer);

        findViewById(R.id.setting).setOnClickListener(this);

        RelativeLayout navigationView = findViewById(R.id.navigation_view);
        navigationView.setOnClickListener(this);
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The drawer panel is sized to the full display width.
        params.width = wm.getDefaultDisplay().getWidth();
        navigationView.setLayoutParams(params);

        findViewById(R.id.privacy).setOnClickListener(this);
        findViewById(R.id.teams).setOnClickListener(this);
        findViewById(R.id.vip).setOnClickListener(this);
        findViewById(R.id.ip).setOnClickListener(this);

        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.apps).setOnClickListener(this);

        TextView version = findViewById(R.id.version);
        version.setText(AppUtils.getVersionName(this));


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        serverListView = findViewById(R.id.server_list);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // The sheet peeks at half the display height.
        bottomSheet.setPeekHeight(wm.getDefaultDisplay().getHeight() / 2);

        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {

            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                // The server list fades in with the slide offset. The banner is shown only at
                // offset exactly 0 and hidden at any other offset.
                serverListView.setAlpha(v);
                if (v == 0) {
                    homeAdLayout.setAlpha(1);
                } else {
                    homeAdLayout.setAlpha(0);
                }
            }
        });

        // Both drawables must be AnimationDrawable or these casts throw.
        ImageView right = connectView.findViewById(R.id.right);
        ((AnimationDrawable) right.getDrawable()).start();

        ImageView left = connectView.findViewById(R.id.left);
        ((AnimationDrawable) left.getDrawable()).start();
    }

    private void showConnectedTheme() {
        connectView.showConnected();
        findViewById(R.id.main).setBackgroundColor(getResources().getColor(R.color.color_52BE70));
        findViewById(R.id.bottom_sheet).setBackgroundColor(getResources().getColor(R.color.color_52BE70));
    }

    private void launchConnectResult() {
        Intent intent = new Intent(HomeActivity.this, ConnectResultActivity.class);
        startActivity(intent);
        showConnectedTheme();
    }

    private void updateServerInfo() {
        ServerEntry entry = VpnManager.getInstance().getServer();
        // With no server yet, the default name and icon are shown.
        if (entry != null) {
            if (entry.name.equals(getString(R.string.server_name_default))) {
                entry.name = getString(R.string.server_name_default);

                regionIcon.setImageResource(R.drawable.icon_default);
            } else {
                // Any other server shows the flag chosen by its country code.
                Drawable icon = FlagUtil.getFlagDrawable(getApplicationContext(), entry.countryCode);
                regionIcon.setImageDrawable(icon);
            }
            regionName.setText(entry.name);
        } else {
            regionName.setText(getString(R.string.server_name_default));

            regionIcon.setImageResource(R.drawable.icon_default);
        }
    }

    @Override
    public void onServerChanged() {
        // A manual server switch cancels any pending timed disconnect before reconnecting.
        handler.removeCallbacks(disconnectTask);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // in_china defaults to true, so the region notice appears only when config sets it false
        // and the locale is Chinese. The network check runs only when the region check passes.
        if (!RemoteConfig.getBoolean("in_china", true) && AppUtils.isChineseLocale()) {
            // 中国用户访问提示
            if (regionNoticeDialog == null) {
                regionNoticeDialog = new RegionNoticeDialog(this);
            }
            if (!regionNoticeDialog.isShowing()) {
                regionNoticeDialog.show();
            }
        } else if (!AppUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            // 无网络提示
            if (networkNoticeDialog == null) {
                networkNoticeDialog = new NetworkNoticeDialog(this);
            }
            networkNoticeDialog.show();

        } else {
            // Only after both checks pass is a connection to the new server started.
            VpnManager.getInstance().prepareAndConnect(this);
            connectView.setCheckOnlyUI(true);
            updateServerInfo();
        }
    }

    @Override
    public void onError() {
        connectView.showDisconnected();
        findViewById(R.id.main).setBackgroundColor(getResources().getColor(R.color.main_color));
        findViewById(R.id.bottom_sheet).setBackgroundColor(getResources().getColor(R.color.main_color));
    }

    @Override
    public void onReconnectRequest() {
        // Stops with true, the same call the timed disconnect makes.
        VpnManager.getInstance().stop(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1002 is handled here: RESULT_OK goes on to connect, anything else shows the
        // failure dialog and resets the control. Other codes go to super.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                VpnManager.getInstance().connect();
            } else {
                if (connectFailDialog == null) {
                    connectFailDialog = new ConnectFailDialog(this);
                }

                connectFailDialog.show();
                connectView.showDisconnected();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_conn_group: {
                startActivity(new Intent(this, ServerListActivity.class));
                break;
            }
            case R.id.apps: {
                startActivity(new Intent(this, AppUsingVpnActivity.class));
                break;
            }
            case R.id.setting: {
                drawerLayout.openDrawer(Gravity.START);
                break;
            }
            case R.id.vip: {
                // The is_vip flag picks the purchase page or the success page.
                if (!RemoteConfig.getBoolean("is_vip", false)) {
                    startActivity(new Intent(this, VipActivity.class));
                } else {
                    Intent it = new Intent(this, VipSuccessActivity.class);
                    startActivity(it);
                }
                break;
            }
            case R.id.ip: {
                Intent it = new Intent(this, IpHiderActivity.class);
                startActivity(it);
                AnalyticsHelper.logEvent("ip_success", "type", "home");
                break;
            }
            case R.id.privacy: {
                Intent it = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(it);
                break;
            }
            case R.id.teams: {
                // Same page as privacy, with extra type 2 to select the other document.
                Intent it = new Intent(this, PrivacyPolicyActivity.class);
                it.putExtra("type", 2);
                startActivity(it);
                break;
            }
            case R.id.share: {
                String shareUrl = "https://share.example/app";
                AppUtils.shareText(BaseApplication.getInstance(), shareUrl);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The free-trial page is started only when both flags are false. Home still builds its own
        // layout underneath.
        if (!RemoteConfig.getBoolean("FREE_TRAIL_NEW_USER",false) && !RemoteConfig.getBoolean("has_trail", false)) {
            Intent it = new Intent(this, FreeTrailActivity.class);
            startActivity(it);
        }
        setContentView(R.layout.activity_home);

        // Needed for onReliveAdShow; it is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);

        // The listener is set before initState, so a state already reported as connected reaches
        // onConnected.
        VpnManager.getInstance().setListener(this);
        initViews();
        initState();

        // Preloads the caches that the overlay and IP-hider pages read later.
        if (RemoteConfig.getBoolean("RELIVE_ENABLE", false) && AdHelper.shouldShowAd()) {
            DisconnectAdCache.getInstance().load(null);
        }

        if (RemoteConfig.getBoolean("iphiderin_enable", false) && AdHelper.shouldShowAd()) {
            IpHiderAdCache.getInstance().load(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Unregisters so EventBus does not keep calling a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A visible overlay always consumes back. It closes only when AD_CAN_BACK_HOTSTAR
            // allows it and no skip countdown is running.
            if (reliveAdLayout != null && reliveAdLayout.getVisibility() == View.VISIBLE) {
                if (RemoteConfig.getBoolean("AD_CAN_BACK_HOTSTAR",true) && !skipCountingDown) {
                    reliveAdLayout.setVisibility(View.GONE);
                }
                return true;
            }

            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }

            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }

            // As the last resort, back sends the task to the background instead of finishing, so
            // the activity and its VPN listener stay alive.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent extra auto equal to 1 starts a connection without a tap.
        if (intent.getIntExtra("auto", 0) == 1) {
            connectView.autoConnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RemoteConfig.getBoolean("home_enable", false)) {
            if (adView != null) {
                adView.pause();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReliveAdShow(AdsPlaceholder event) {
        // Re-inflates relive_layout each time. showReliveAd depends on this to find
        // ad_layout_second.
        reliveAdLayout.removeAllViews();
        reliveAdLayout.addView(LayoutInflater.from(this).inflate(R.layout.relive_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Order of ad sources for this overlay: an unshown interstitial (then marked shown), then
        // the splash cache, then the disconnect cache. At most one ad is used.
        if (InterstitialAdCache.getInstance().getAd() != null && !InterstitialAdCache.getInstance().shown) {
            UnifiedNativeAd ad = InterstitialAdCache.getInstance().getAd();
            if (ad != null) {
                showReliveAd(ad);
                InterstitialAdCache.getInstance().markShown();
            }
        } else if (SplashAdCache.getInstance().hasAd()){
            UnifiedNativeAd ad = SplashAdCache.getInstance().getAd();
            if (ad != null) {
                showReliveAd(ad);
            }
        } else if (DisconnectAdCache.getInstance().hasAd()){
            UnifiedNativeAd ad = DisconnectAdCache.getInstance().getAd();
            if (ad != null) {
                showReliveAd(ad);
            }
        }

        // The disconnect cache is refilled after each event, whether or not its ad was used.
        if (AdHelper.shouldShowAd()) {
            DisconnectAdCache.getInstance().load(null);
        }
    }

    /**
     * Shared by every countdown in this activity. The newest countdown's state decides whether
     * back may close the overlay.
     */
    private boolean skipCountingDown = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (RemoteConfig.getBoolean("home_enable", false)) {
            if (adView != null) {
                adView.resume();
            }
        }

        int verCode = AppUtils.getVersionCode(BaseApplication.getInstance());
        // The default is the installed code, so a missing key never prompts. For example, version
        // 10 with remote_version 12 prompts.
        int remoteVer = RemoteConfig.getInt("remote_version", verCode);
        if (verCode < remoteVer) {
            boolean isForce = RemoteConfig.getBoolean("is_force", false);

            // A forced update shows the dialog on every resume.
            if (isForce) {
                UpdateDialog updateDialog = getUpdateDialog();
                updateDialog.show();
            } else {
                long last = RemoteConfig.getLong("update_dialog_show_time", 0L);
                long now = System.currentTimeMillis();
                // A voluntary update shows at most once per 86,400,000 ms (24 hours), measured
                // from the stored update_dialog_show_time.
                if (now - last >= 24 * 60 * 60 * 1000) {
                    UpdateDialog updateDialog = getUpdateDialog();
                    updateDialog.show();
                    RemoteConfig.putLong("update_dialog_show_time", now);
                }
            }
        }
    }

    @Override
    public void onConnected(boolean showAd) {
        // showAd is true for a fresh connection and false when restoring state from initState.
        if (showAd) {
            if (!RemoteConfig.getBoolean("CONNECTED_ENABLE", false) || !AdHelper.shouldShowAd()) {

                launchConnectResult();
            } else if (ConnectedAdCache.getInstance().hasAd()) {
                launchConnectResult();
            } else {
                ConnectedAdCache.getInstance().load(new app.ads.AdListener() {
                    @Override
                    public void onAdLoaded(UnifiedNativeAd ad) {
                        launchConnectResult();
                    }

                    @Override
                    public void onAdFailed() {
                        launchConnectResult();
                    }
                });
            }
        } else {
            showConnectedTheme();
        }


        //加载插屏广告
        if (RemoteConfig.getBoolean("con_page_enable", false) && AdHelper.shouldShowAd()) {
            // Only loads an interstitial when none is cached, so a held ad is kept.
            if(InterstitialAdCache.getInstance().getAd() == null)
                InterstitialAdCache.getInstance().load(null);
        }
        //重新加载banner广告
        loadHomeBanner();

        // dis_time is in minutes. For example, 5 schedules disconnectTask after 300,000 ms. A
        // value of 0 or less arms nothing.
        if (RemoteConfig.getInt("dis_time", 0) > 0) {
            handler.postDelayed(disconnectTask, RemoteConfig.getInt("dis_time", 0) * 60 * 1000);
        }
    }

    @Override
    public void onConnecting() {
        connectView.showConnecting();
        findViewById(R.id.swip).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_conn_group).setVisibility(View.VISIBLE);
    }

    /**
     * Created on the main thread, so disconnectTask runs there. onServerChanged and onRetry cancel
     * it.
     */
    private Handler handler = new Handler();
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            VpnManager.getInstance().stop(true);
        }
    };


    @Override
    public void onRetry(boolean showAd) {
        // Any disconnect cancels a pending timed stop so it cannot fire on a later session.
        handler.removeCallbacks(disconnectTask);

        connectView.showDisconnected();
        if (showAd && RemoteConfig.getBoolean("disconnected_enable", false)) {
            // Order of ad sources here differs from onReliveAdShow: splash first, then an unshown
            // interstitial, then the disconnect cache.
            if (SplashAdCache.getInstance().hasAd()) {
                UnifiedNativeAd ad = SplashAdCache.getInstance().getAd();
                showDisconnectAd(ad);
            } else if (InterstitialAdCache.getInstance().getAd() != null && !InterstitialAdCache.getInstance().shown) {
                UnifiedNativeAd ad = InterstitialAdCache.getInstance().getAd();
                if (ad != null) {
                    showDisconnectAd(ad);
                    InterstitialAdCache.getInstance().markShown();
                }
            } else if (DisconnectAdCache.getInstance().hasAd()) {
                UnifiedNativeAd ad = DisconnectAdCache.getInstance().getAd();
                if (ad != null) {
                    showDisconnectAd(ad);
                }
            }
        }

        findViewById(R.id.swip).setVisibility(View.VISIBLE);
        findViewById(R.id.main_conn_group).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_sheet).setBackgroundColor(getResources().getColor(R.color.main_color));
        findViewById(R.id.main).setBackgroundColor(getResources().getColor(R.color.main_color));
    }

    private void showReliveAd(UnifiedNativeAd ad) {
        // ad_layout_second exists only after relive_layout has been inflated into the overlay.
        // Without it the overlay is hidden.
        final RelativeLayout reliveAdLayoutSecond = reliveAdLayout.findViewById(R.id.ad_layout_second);
        if (reliveAdLayoutSecond == null) {
            reliveAdLayout.setVisibility(View.GONE);
            return;
        }

        if (ad == null) {
            reliveAdLayout.setVisibility(View.GONE);
        } else {
            reliveAdLayout.setVisibility(View.VISIBLE);
            // The overlay is visible at once, but the ad view is added 2000 ms later. The skip
            // button, and its countdown if enabled, exist only from then on.
            reliveAdLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnifiedNativeAdView view = (UnifiedNativeAdView) LayoutInflater.from(HomeActivity.this).inflate(R.layout.splash_nativead_layout, null);
                    AdHelper.populateAdView(ad, view);

                    reliveAdLayoutSecond.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    reliveAdLayoutSecond.setVisibility(View.VISIBLE);
                    reliveAdLayoutSecond.animate().alpha(1).setDuration(400).start();

                    TextView skip = view.findViewById(R.id.skip_ad);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Skip closes the whole overlay, not just the ad.
                            reliveAdLayout.setVisibility(View.GONE);
                        }
                    });

                    if (RemoteConfig.getBoolean("HOTSTART_NATIVE_AD_SHOW_TIMER_NEW",false)) {
                        skip.setEnabled(false);
                        skip.post(createSkipCountdown(skip));
                    }
                }
            }, 2000);
        }
    }

    private void showDisconnectAd(UnifiedNativeAd ad) {
        UnifiedNativeAdView view = AdHelper.createAdView();

        // With a null ad nothing changes and the overlay keeps its earlier state.
        if (ad != null) {
            AdHelper.populateAdView(ad, view);

            reliveAdLayout.removeAllViews();
            // The overlay is rebuilt from relive_layout so the ad goes into a fresh
            // ad_layout_second.
            reliveAdLayout.addView(LayoutInflater.from(HomeActivity.this).inflate(R.layout.relive_layout, null), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final RelativeLayout reliveAdLayoutSecond = reliveAdLayout.findViewById(R.id.ad_layout_second);
            reliveAdLayoutSecond.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            reliveAdLayout.setVisibility(View.VISIBLE);
            reliveAdLayout.animate().alpha(1).setDuration(200).start();

            TextView skip = view.findViewById(R.id.skip_ad);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reliveAdLayout.setVisibility(View.GONE);
                }
            });

            if (RemoteConfig.getBoolean("DISCON_NATIVE_AD_SHOW_TIMER_NEW",false)) {
                skip.setEnabled(false);
                skip.post(createSkipCountdown(skip));
            }
        }
    }

    private Runnable createSkipCountdown(TextView skip) {
        // Same schedule as in the splash: 4, 3, 2, 1 one second apart, then skip is enabled and
        // skipCountingDown is cleared on the fifth run.
        skipCountingDown = true;
        return new Runnable() {
            int count = 4;

            @SuppressLint("StringFormatMatches")
            @Override
            public void run() {
                if (count > 0) {
                    skip.setText(String.format(BaseApplication.getInstance().getString(R.string.skip_ad_format), count));
                    skip.postDelayed(this, 1000);
                } else {
                    skipCountingDown = false;
                    skip.removeCallbacks(this);
                    skip.setText(BaseApplication.getInstance().getString(R.string.skip_ad));
                    skip.setEnabled(true);
                }
                count--;
            }
        };
    }

    @Override
    public void onConnectRequested() {
        // 如果不在连接中，则检查环境后请求用户开启VPN服务
        if (!VpnManager.getInstance().isConnecting()) {

            if(!RemoteConfig.getBoolean("in_china", true) && AppUtils.isChineseLocale()) {
                // 中国用户访问提示
                if (regionNoticeDialog == null) {
                    regionNoticeDialog = new RegionNoticeDialog(this);
                }
                if (!regionNoticeDialog.isShowing()) {
                    regionNoticeDialog.show();
                }
            } else if(!AppUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                // 无网络提示
                if(networkNoticeDialog == null) {
                    networkNoticeDialog = new NetworkNoticeDialog(this);
                }
                networkNoticeDialog.show();

            } else {
                // 请求链接
                if (VpnManager.getInstance().getServer() != null) {
                    VpnManager.getInstance().prepareAndConnect(this);
                } else {
                    Toast.makeText(this, getString(R.string.config_init), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
