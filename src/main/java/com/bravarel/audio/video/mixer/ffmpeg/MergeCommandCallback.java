package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.bravarel.audio.video.common.AppContextHolder;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

import java.io.File;
import java.io.PrintWriter;

/**
 * Result handler for the concat command. The b override broadcasts "fail"; the a override
 * broadcasts "success" along with the output path.
 */
class MergeCommandCallback extends ExecuteBinaryResponseHandler {

    final MergeCommandRunner runner;

    MergeCommandCallback(MergeCommandRunner mergeCommandRunner) {
        super();
        this.runner = mergeCommandRunner;
    }

    @Override
    public void b(String str) {
        super.b(str);
        Log.d("Constraints", "onFailure - -" + str);
        runner.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", runner.context);
    }

    @Override
    public void d(String str) {
        super.d(str);
        Log.d("Constraints", "OnSuccess - -");
        AppContextHolder.showToast(true, "File is saved at -> " + runner.service.mergedOutputPath);
    }

    @Override
    public void c(String str) {
        super.c(str);

        Log.d("Constraints", "onProgress - - " + str);
    }

    @Override
    public void a() {
        super.a();
        Log.d("Constraints", "OnSuccess - -");
        Log.e("starttimeeeeeeeeeee99", "merge commad success" + runner.service.mergedOutputPath);
        Log.d("starttimeeeeeeeeeee99", "outputpath:11 " + runner.service.mergedOutputPath);

        // sendStatusBroadcast ends by killing the process in processId. If that is this process,
        // the list file clearing below never runs.
        runner.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "success", runner.service.getApplicationContext());
        try {
            Log.d("s1111eeee99", "outputpath:11 " + runner.service.listFilePath);
            PrintWriter writer = new PrintWriter(new File(runner.service.listFilePath));
            writer.print("");
            writer.close();
        } catch (Exception e) {

        }
        Log.d("Constraints", "onFinish");
    }

    @Override
    public void j() {
        super.j();
        Log.d("Constraints", "onStart");
    }
}
