// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which no package registry
// reachable here serves. Written only from this app's calls: nothing is fetched or shown.
package com.google.android.gms.ads;

/** A request for an ad, made with {@link Builder}. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
