/*
 * Builds and runs the command that startAudioMerge picks for an mp4 video with null audio metadata
 * and an external track that is not mp3. The video stream is copied, and the external file's first
 * audio stream supplies the sound at a 32k bitrate. The output stops at the shorter stream and
 * overwrites any existing file.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class CopyVideoRunnable implements Runnable
{
    final AddExternalAudio audio;
    final String videoPath, audioPath;
    final Context context;

    CopyVideoRunnable(AddExternalAudio audio, String videoPath, String audioPath, Context context)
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


        String commans4 = "-strict";
        String commans5 = "experimental";
        String commans6 = "-c:v";
        String commans7 = "copy";
        String commans8 = "-map";
        String commans9 = "0:v:0";
        String commans10 = "-map";
        String commans11 = "1:a:0";
        String commans12 = "-b:a";
        String commans13 = "32k";
        String commans15 = "-shortest";
        String commans16 = "-y";

        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";

        // Argument order matters: -progress and its file come first, and the two -i inputs fix
        // index 0 as the video and index 1 as the audio for the maps. The output path must be
        // last.
        String command[] = new String[] { commans1, AddExternalAudio.progressFilePath, commans2, videoPath, commans2, audioPath,
                commans4, commans5, commans6, commans7, commans8, commans9,
                commans10, commans11, commans12, commans13, commans15, commans16,
                AddExternalAudio.outputPath };
        try
        {
            audio.ffmpegRunner.execute(command, new CopyVideoListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
