// Stand-in for VideoOptions of Google Mobile Ads (not served by Maven Central): the ads made here have
// no video, so the options are only carried.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
