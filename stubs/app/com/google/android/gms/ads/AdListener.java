// Stand-in for the ad service's AdListener.
package com.google.android.gms.ads;

/**
 * Only onAdClosed() exists here. The library's AdListener also has onAdLoaded() and other
 * callbacks.
 */
public class AdListener {

    /** The ad was closed. */
    public void onAdClosed() {
    }
}
