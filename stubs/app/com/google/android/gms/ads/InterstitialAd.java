// Stand-in for the ad service's interstitial ad: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * The listener is dropped, so onAdClosed() never fires.
     */
    public void setAdListener(AdListener listener) {
    }

    /** Loads an ad: none ever loads here. */
    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {
    }
}
