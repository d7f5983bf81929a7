// Stand-in for VideoController of Google Mobile Ads (not served by Maven Central): what
// UnifiedNativeAd.getVideoController() answers; the ads made here have no video to control.
package com.google.android.gms.ads;

public final class VideoController {
}
