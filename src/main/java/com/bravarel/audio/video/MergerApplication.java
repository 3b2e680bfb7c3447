/*
 * Keeps a static handle to the one application object of each process and passes it to AppSetup,
 * so getInstance and getFFmpeg work anywhere once onCreate has run.
 */
package com.bravarel.audio.video;

import android.app.Application;

import com.bravarel.audio.video.media.model.AppSetup;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

/**
 * The application. Each process (the app and the :cutAudio, :mergeAudio and :addAudio services)
 * makes its own instance, and onCreate hands it to AppContextHolder there.
 */
public class MergerApplication extends Application {

    private static MergerApplication instance;

    /**
     * Null until onCreate of this process has run.
     */
    public static MergerApplication getInstance() {
        return instance;
    }

    /**
     * The one FFmpeg of this process.
     */
    public FFmpeg getFFmpeg() {
        return FFmpeg.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSetup.init(this);
    }
}
