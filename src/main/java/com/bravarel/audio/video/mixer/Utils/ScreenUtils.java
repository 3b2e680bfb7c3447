package com.bravarel.audio.video.mixer.Utils;

import android.content.Context;

/**
 * Screen size in pixels.
 */
public class ScreenUtils {

    /**
     * Screen height in pixels.
     */
    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Screen width in pixels.
     */
    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
