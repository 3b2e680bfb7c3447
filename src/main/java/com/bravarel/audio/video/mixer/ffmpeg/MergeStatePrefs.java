/*
 * Stores one integer success flag in the private AddAudioVideo SharedPreferences file and hands it
 * out through a lazily created shared instance.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;

public class MergeStatePrefs {
    private static MergeStatePrefs instance;
    private String prefsName = "AddAudioVideo", successFlagKey = "Successflag";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public MergeStatePrefs(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * The first caller's context builds the instance; later calls return it whatever context they
     * pass.
     */
    public static MergeStatePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new MergeStatePrefs(context);
        }
        return instance;
    }

    public int getSuccessFlag() {
        // Returns 0 when no flag has been stored.
        int successflag = prefs.getInt(successFlagKey, 0);
        return successflag;
    }

    public void setSuccessFlag(int successFlag) {
        // commit writes synchronously, reusing the editor made in the constructor.
        prefsEditor.putInt(successFlagKey, successFlag).commit();
    }
}
