/*
 * Tracks whether the app is in the foreground by counting started activities. When the app comes
 * back on HomeActivity with RELIVE_ENABLE set, it posts an AdsPlaceholder event on EventBus. No
 * event is posted if the app had left the foreground from the ads SDK's AdActivity.
 */
package com.lanteren.vpn.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import app.prefs.RemoteConfig;

public class ConnectionState implements Application.ActivityLifecycleCallbacks {

    /**
     * Android starts the next activity before stopping the previous one, so moving between screens
     * keeps this above zero. It reaches zero only when the last visible activity stops.
     */
    private int startedActivityCount;

    public static boolean foreground;

    private boolean inAdActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        foreground = true;
        // Checked before the increment, so it can be true only for the first start at launch or
        // after returning from the background.
        if (startedActivityCount <= 0
                && "com.lanteren.vpn.activity.HomeActivity".equals(activity.getClass().getName())
                && RemoteConfig.getBoolean("RELIVE_ENABLE",
                false)
                && !inAdActivity) {
            EventBus.getDefault().post(new AdsPlaceholder());
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount <= 0) {
            foreground = false;
            // Records whether the app left the foreground from an ad screen, so that returning to
            // HomeActivity afterwards posts no event.
            if ("com.google.android.gms.ads.AdActivity".equals(activity.getClass().getName())) {
                inAdActivity = true;
            } else {
                inAdActivity = false;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
