// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which no package registry
// reachable here serves. Written only from this app's calls: nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner view. It shows no ad; it keeps the last request so that one can be seen to be made. */
public class AdView extends View {

    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        lastAdRequest = request;
    }

    /** Test hook: the request last given to loadAd, or null when no ad was requested. */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
