/*
 * Builds and runs a command that re-encodes the video at -q:v 5 and replaces its sound with the
 * external file's first audio stream at 32k. The output ends at the shorter stream and overwrites
 * any existing file. startAudioMerge creates it inside the single-mode path of its mp4 branch.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SingleQualityRunnable implements Runnable {
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    SingleQualityRunnable(AddExternalAudio audio, String videoPath,
                          String audioPath, Context context) {
        this.audio = audio;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.context = context;
    }

    @Override
    public void run() {

        String commans1 = "-progress";
        String commans2 = "-i";
        String commans4 = "-strict";
        String commans5 = "experimental";
        String commans6 = "-map";
        String commans7 = "0:v:0";
        String commans8 = "-map";
        String commans9 = "1:a:0";
        String commans12 = "-q:v";
        String commans13 = "5";
        String commans10 = "-b:a";
        String commans11 = "32k";
        String commans14 = "-shortest";
        String commans15 = "-y";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        // -q:v 5 comes before -b:a 32k in the array, and each value must stay right after its
        // option; the output path stays last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, videoPath, commans2, audioPath,
                commans4, commans5, commans6, commans7, commans8, commans9,
                commans12, commans13, commans10, commans11, commans14, commans15,
                AddExternalAudio.outputPath};
        try {
            audio.ffmpegRunner.execute(command, new SingleQualityListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
