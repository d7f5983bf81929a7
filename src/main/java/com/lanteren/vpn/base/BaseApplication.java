/*
 * Application subclass that starts the app's singletons and bookkeeping when the process starts.
 * onCreate publishes the static instance, points RemoteConfig at this context, starts the config,
 * server list and public IP fetches, and updates the launch and daily ad counters stored in
 * RemoteConfig.
 */
package com.lanteren.vpn.base;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import app.prefs.RemoteConfig;

import com.lanteren.vpn.utils.AdManager;
import com.lanteren.vpn.utils.BillingManager;
import com.lanteren.vpn.utils.CloudConfigFetcher;
import com.lanteren.vpn.utils.ConnectionState;
import com.lanteren.vpn.utils.LANTEREN_JNIUtil;
import com.lanteren.vpn.utils.IpLocator;
import com.lanteren.vpn.utils.ServerListLoader;
import com.lanteren.vpn.utils.VpnManager;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private BillingManager billingManager;
    public ConnectionState lifecycleTracker;

    /**
     * Returns null until onCreate has run.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Lazily creates the manager when called before onCreate has assigned one.
     */
    public BillingManager getBillingManager() {
        if (billingManager == null) {
            billingManager = new BillingManager(this);
        }
        return billingManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LANTEREN_JNIUtil.a(this);
        instance = this;
        // Assigned before the first RemoteConfig read or write below.
        RemoteConfig.app = this;

        CloudConfigFetcher cloudConfigFetcher = new CloudConfigFetcher();
        cloudConfigFetcher.fetchCloudConfig();

        // Init managers
        VpnManager.getInstance();
        AdManager.getInstance();
        ServerListLoader.getInstance().refreshServerList(false);

        // Record the first install time
        if (RemoteConfig.getLong("install_time", 0L) == 0) {
            RemoteConfig.putLong("install_time", System.currentTimeMillis());
            // Starting the ad clear clock at install means the first daily reset comes 24 hours
            // after first launch.
            RemoteConfig.setAdClearTime(System.currentTimeMillis());
        }

        lifecycleTracker = new ConnectionState();
        registerActivityLifecycleCallbacks(lifecycleTracker);

        RemoteConfig.setInitAppCount(RemoteConfig.getInitAppCount() + 1);
        // Reset the daily counters once a day
        if (System.currentTimeMillis() - RemoteConfig.getAdClearTime() >= 24 * 60 * 60 * 1000L) {
            RemoteConfig.setAdClearTime(System.currentTimeMillis());
            RemoteConfig.setAdShowCountCurrent(0);
            RemoteConfig.setAdClickCountCurrent(0);
            RemoteConfig.putBoolean("IS_REPORT_AD_LIMITED", false);
        }

        billingManager = new BillingManager(this);
        IpLocator.getInstance().fetchPublicIp();
    }
}
