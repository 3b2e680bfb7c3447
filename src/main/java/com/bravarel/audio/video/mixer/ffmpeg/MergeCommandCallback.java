/*
 * Receives the outcome of the FFmpeg concat run started by MergeCommandRunner and turns it into
 * broadcasts, a toast and list cleanup on the owning MergeAudio service, which it reaches through
 * the runner's service and context fields.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.bravarel.audio.video.common.AppContextHolder;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

import java.io.File;
import java.io.PrintWriter;

/**
 * Result handler for the concat command. The onFailure override broadcasts "fail"; the onFinish
 * override broadcasts "success" along with the output path.
 */
class MergeCommandCallback extends ExecuteBinaryResponseHandler {

    /**
     * Gives access to the service's paths and broadcast method, and to the context used for
     * failure broadcasts.
     */
    final MergeCommandRunner runner;

    MergeCommandCallback(MergeCommandRunner mergeCommandRunner) {
        super();
        this.runner = mergeCommandRunner;
    }

    @Override
    public void onFailure(String str) {
        super.onFailure(str);
        Log.d("Constraints", "onFailure - -" + str);
        runner.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", runner.context);
    }

    @Override
    public void onSuccess(String str) {
        super.onSuccess(str);
        Log.d("Constraints", "OnSuccess - -");
        // Shows the saved path to the user; the success broadcast itself is sent from onFinish.
        AppContextHolder.showToast(true, "File is saved at -> " + runner.service.mergedOutputPath);
    }

    @Override
    public void onProgress(String str) {
        super.onProgress(str);

        Log.d("Constraints", "onProgress - - " + str);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        Log.d("Constraints", "OnSuccess - -");
        Log.e("starttimeeeeeeeeeee99", "merge commad success" + runner.service.mergedOutputPath);
        Log.d("starttimeeeeeeeeeee99", "outputpath:11 " + runner.service.mergedOutputPath);

        // Uses the application context rather than runner.context.
        runner.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "success", runner.service.getApplicationContext());
        try {
            Log.d("s1111eeee99", "outputpath:11 " + runner.service.listFilePath);
            // Empties the file at listFilePath by writing an empty string; any exception is
            // ignored.
            PrintWriter writer = new PrintWriter(new File(runner.service.listFilePath));
            writer.print("");
            writer.close();
        } catch (Exception e) {

        }
        Log.d("Constraints", "onFinish");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Constraints", "onStart");
    }
}
