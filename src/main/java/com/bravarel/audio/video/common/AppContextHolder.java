/*
 * Keeps one process-wide Context in a static field so code without its own Context can reach the
 * application context and show toasts. setAppContext must be called with a non-null Context before
 * getAppContext or showToast is used. Loading the class runs a static initializer that does
 * reflective lookups and builds one helper chosen by API level.
 */
package com.bravarel.audio.video.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AppContextHolder {

    /**
     * Each helper variant runs this constructor, because the API 21 and API 23 subclasses only
     * call super; a missing class or method is caught and ignored.
     */
    private static class BaseHelper {
        BaseHelper() {
            try {
                Class.forName("android.support.v7.content.res.AppCompatResources").getMethod("getDrawable", new Class[]{Context.class, Integer.TYPE});
            } catch (Exception e) {
            }
        }
    }

    @TargetApi(21)
    private static class Api21Helper extends BaseHelper {
        private Api21Helper() {
            super();
        }
    }

    @TargetApi(23)
    private static class Api23Helper extends Api21Helper {
        private Api23Helper() {
            super();
        }
    }

    // Probes reflection lookups and picks a helper for the running API level
    static {
        new Handler(Looper.getMainLooper());
        try {
            Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class});
        } catch (ClassNotFoundException | NoSuchMethodException e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new Api23Helper();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Api21Helper();
        } else {
            new BaseHelper();
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private static Context appContext = null;

    /**
     * Calls getApplicationContext on the stored value, so it throws a NullPointerException until
     * setAppContext has stored a Context.
     */
    public static Context getAppContext() {
        return appContext.getApplicationContext();
    }

    public static void setAppContext(Context context) {
        appContext = context;

    }

    /**
     * Passes the stored Context as is; longDuration picks LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    public static void showToast(boolean longDuration, String message) {
        Toast.makeText(appContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

}
