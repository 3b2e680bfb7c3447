/*
 * Builds and runs the command for an mp4 video with null audio metadata when the external file is
 * mp3. The video is stream-copied, and the mp3's first audio stream is mapped with no codec or
 * bitrate option, so FFmpeg's default for the output container applies. The output ends at the
 * shorter stream and overwrites any existing file.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class Mp3CopyRunnable implements Runnable
{
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    Mp3CopyRunnable(AddExternalAudio audio, String videoPath, String audioPath, Context context)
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
        String commans15 = "-shortest";
        String commans16 = "-y";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        // Input order fixes the map indexes: 0 is the video and 1 is the mp3. The output path must
        // stay last.
        String command[] = new String[] { commans1, AddExternalAudio.progressFilePath, commans2, videoPath, commans2, audioPath,
                commans3, commans4, commans5, commans6, commans7, commans8,
                commans9, commans10,commans15, commans16, AddExternalAudio.outputPath };
        try
        {
            audio.ffmpegRunner.execute(command, new Mp3CopyListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
