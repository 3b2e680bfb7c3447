/*
 * Builds and runs the FFmpeg command for a single-mode job on a 3gp video that has audio metadata.
 * The command copies the video stream from input 0 and encodes the first audio stream of the
 * external file as AAC. The output is cut at the shorter stream, and the listener reports the
 * result through finishWithStatus.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class CopyVideoAacRunnable implements Runnable {

    final AddExternalAudio audio;

    final String videoPath, audioPath;

    final Context context;


    CopyVideoAacRunnable(AddExternalAudio audio, String videoPath,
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
        String commans3 = "-c:v";
        String commans4 = "copy";
        String commans5 = "-c:a";
        String commans6 = "aac";
        String commans7 = "-strict";
        String commans8 = "experimental";
        String commans9 = "-map";
        String commans10 = "0:v:0";
        String commans11 = "-map";
        String commans12 = "1:a:0";
        String commans13 = "-shortest";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";

        // Input 0 is the video and input 1 is the external audio, which the map pairs 0:v:0 and
        // 1:a:0 depend on. This command has no -y option, and the output path is last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, videoPath,  commans2, audioPath, commans3, commans4,
                commans5, commans6, commans7, commans8, commans9, commans10, commans11, commans12,commans13, AddExternalAudio.outputPath};
        try {
            audio.ffmpegRunner.execute(command, new CopyVideoAacListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
