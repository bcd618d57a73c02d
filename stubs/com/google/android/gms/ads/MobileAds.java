// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which no package registry
// reachable here serves. Written only from this app's calls: nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /** Does nothing: there is no ad service to start. */
    public static void initialize(Context context, String applicationCode) {
    }
}
