// Stand-in for AdRequest of Google Mobile Ads (not served by Maven Central): a request carries
// nothing here; the unit id alone decides whether it fills (see MobileAds).
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
