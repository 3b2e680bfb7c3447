/*
 * Builds and runs the command used when the audio metadata is null and the video is not mp4. No
 * stream is copied: the video is re-encoded at -qscale:v 5, and the external track's first audio
 * stream is encoded at 32k. The output ends with the shorter stream and overwrites any existing
 * file.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class DefaultAudioRunnable implements Runnable {
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    DefaultAudioRunnable(AddExternalAudio audio, String videoPath,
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
        String commans10 = "-b:a";
        String commans11 = "32k";
        String commans12 = "-qscale:v";
        String commans13 = "5";
        String commans14 = "-shortest";
        String commans15 = "-y";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";

        // Only 0:v:0 and 1:a:0 reach the output, so the video's own audio is not mapped; the
        // progress file comes first and the output path last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath, commans2, videoPath, commans2, audioPath,
                commans4, commans5, commans6, commans7, commans8, commans9,
                commans10, commans11, commans12, commans13, commans14, commans15,
                AddExternalAudio.outputPath};

        try {
            audio.ffmpegRunner.execute(command, new DefaultAudioListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
