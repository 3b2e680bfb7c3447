/*
 * Builds and runs the command for a single-mode job on an mp4 video with audio metadata when the
 * external file is mp3. The video stream is copied, and the mp3's first audio stream is re-encoded
 * to AAC. The output ends at the shorter stream, and the listener reports the result through
 * finishWithStatus.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SingleMp3CopyRunnable implements Runnable {
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    SingleMp3CopyRunnable(AddExternalAudio audio, String videoPath,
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
        String commans3 = "-strict";
        String commans4 = "experimental";
        String commans5 = "-c:v";
        String commans6 = "copy";
        String commans7 = "-c:a";
        String commans8 = "aac";

        String commans9 = "-map";
        String commans10 = "0:v:0";
        String commans11 = "-map";
        String commans12 = "1:a:0";
        String commans13 = "-shortest";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        Log.d("before astr- - " + videoPath, "4411 - - " + AddExternalAudio.outputPath);
        // Inputs come before every codec and map option, which fixes 0 as the video and 1 as the
        // mp3. There is no -y option, and the output path is last.
        String command[] = new String[]{commans1,AddExternalAudio.progressFilePath, commans2, videoPath, commans2,
                audioPath, commans5, commans6, commans7, commans8, commans3, commans4,commans9, commans10, commans11, commans12, commans13, AddExternalAudio.outputPath};
        try {
            audio.ffmpegRunner.execute(command, new SingleMp3CopyListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
