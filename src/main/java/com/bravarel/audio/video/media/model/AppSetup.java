/*
 * Passes the Context given at application start straight on to AppContextHolder, keeping no state
 * of its own.
 */
package com.bravarel.audio.video.media.model;

import android.content.Context;

import com.bravarel.audio.video.common.AppContextHolder;

/**
 * Hands a Context to AppContextHolder, so getAppContext and showToast can be used.
 */
public class AppSetup {

    public static void init(Context context) {
        AppContextHolder.setAppContext(context);
    }
}
