/*
 * Builds and runs the command for a single-mode job on an mp4 video with audio metadata when the
 * external track is not mp3. The external file's first audio stream replaces the video's sound at
 * a 32k bitrate, and the video stream is copied. The output stops at the shorter stream and
 * overwrites any existing file.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SingleCopyRunnable implements Runnable
{
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    SingleCopyRunnable(AddExternalAudio audio, String videoPath, String audioPath, Context context)
    {
        this.audio = audio;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.context = context;
    }

    public void run()
    {
        String commans1 = "-progress";
        String commans2 = "-i";
        String commans3 = "-strict";
        String commans4 = "experimental";
        String commans5 = "-c:v";
        String commans6 = "copy";
        String commans7 = "-map";
        String commans8 = "0:v:0";
        String commans9 = "-map";
        String commans10 = "1:a:0";
        String commans11 = "-q:v";
        String commans14 = "-shortest";
        String commans15 = "5";
        String commans12 = "-b:a";
        String commans13 = "32k";
        String commans16 = "-y";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        Log.d("before astr- - " + videoPath, "4411 - - " + AddExternalAudio.outputPath);
        // Option pairs must stay adjacent: commans11 with commans15 gives -q:v 5, and commans12
        // with commans13 gives -b:a 32k. The inputs precede the maps so that 0 is the video and 1
        // the audio, and the output path is last.
        String command[] = new String[] { commans1, AddExternalAudio.progressFilePath,  commans2, videoPath, commans2, audioPath, commans3,
                commans4, commans11, commans15, commans7, commans8, commans9,
                commans10, commans12, commans13, commans5, commans6, commans14,
                commans16, AddExternalAudio.outputPath };
        try
        {
            this.audio.ffmpegRunner.execute(command, new SingleCopyListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
