/*
 * Runs on the background thread started by MergeAudio.startMerge and issues one FFmpeg concat
 * command that joins the entries listed in the service's list file into mergedOutputPath.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class MergeCommandRunner implements Runnable {
    final MergeAudio service;
    final Context context;

    MergeCommandRunner(MergeAudio mergeAudio, Context context) {
        this.service = mergeAudio;
        this.context = context;
    }

    @Override
    public void run() {
        Log.e("merge audio fileeeeee","yes");
        Log.e("merge audio fileeeeee","yes"+service.mergedOutputPath);
        Log.d("output10000: " + service.getTextFilePath(), "firstcode: " + service.mergedOutputPath);

        // Stored on the service as the -i input; an empty path ends the run without any broadcast.
        service.concatCommandListPath = service.getTextFilePath();
        if (TextUtils.isEmpty(service.concatCommandListPath)) {
            return;
        }

        Log.d("Constraints", "Command -> " + service.concatCommandListPath);
        // -f concat reads the list, -safe 0 lets it hold absolute paths, -codec copy joins streams
        // without re-encoding, and -y overwrites an existing output.
        String[] cmd = {"-f", "concat", "-safe", "0", "-i", service.concatCommandListPath, "-codec", "copy", "-y", service.mergedOutputPath};
        service.loadFFmpeg();
        try {
            // When this returns true, the running command is ended, the merge is not issued and
            // "fail" is sent.
            if (service.ffmpeg.isFFmpegCommandRunning()) {
                service.ffmpeg.killRunningProcesses();
                Log.d("Constraints", "Command Already running");
                service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", context);
            } else {
                service.ffmpeg.execute(cmd, new MergeCommandCallback(this));
            }
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", context);
        }

    }
}
