// Stand-in for MobileAds of Google Mobile Ads (com.google.android.gms:play-services-ads), which Maven
// Central does not serve. No ad network is reached: a request for a unit id of the real form
// ("ca-app-pub-...") fills with an ad made here, any other id fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // Nothing to set up: the ads are made in this process.
    }

    static boolean fills(String adUnitId) {
        return adUnitId != null && adUnitId.startsWith("ca-app-pub-");
    }

    // Ad callbacks arrive on the main thread.
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
