// Stand-in for the ad service's AdRequest: asks for nothing.
package com.google.android.gms.ads;

/**
 * There is no Builder here. The library builds requests with AdRequest.Builder.
 */
public class AdRequest {
}
