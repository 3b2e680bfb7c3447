/*
 * Reads the current display metrics from the context's resources, so the values follow that
 * context's configuration, such as the current orientation.
 */
package com.bravarel.audio.video.mixer.Utils;

import android.content.Context;

/**
 * Screen size in pixels.
 */
public class ScreenUtils {

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
