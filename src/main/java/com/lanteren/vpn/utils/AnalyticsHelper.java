package com.lanteren.vpn.utils;

import android.os.Bundle;
import android.util.Log;

/**
 * App events, written to the log: no analytics service is used.
 */
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    public static void logEvent(String name, String key, String value) {
        Log.i(TAG, name + " " + key + "=" + value);
    }

    public static void logEvent(String name, Bundle bundle) {
        Log.i(TAG, name + " " + bundle);
    }
}
