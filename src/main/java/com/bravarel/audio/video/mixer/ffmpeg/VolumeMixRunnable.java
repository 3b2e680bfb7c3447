/*
 * Builds and runs the multiple-mode command for a non-mp4 video with audio metadata. It mixes the
 * external track with the video's own audio at complementary volumes and re-encodes the video at
 * -q:v 5. Input 0 is the external audio and input 1 is the video, the reverse of the single-mode
 * builders.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class VolumeMixRunnable implements Runnable {
    final AddExternalAudio audio;
    final String audioPath, videoPath;
    final Context context;

    /**
     * The constructor takes audioPath first and videoPath second; callers must keep that order.
     */
    VolumeMixRunnable(AddExternalAudio audio, String audioPath,
                      String videoPath, Context context) {
        this.audio = audio;
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.context = context;
    }

    @Override
    public void run() {

        String commans1 = "-progress";
        String commans2 = "-i";
        String commans3 = "-strict";
        String commans4 = "experimental";
        String commans5 = "-map";
        String commans6 = "1:v";
        String commans7 = "-map";
        String commans8 = "[out]";
        String commans9 = "-q:v";
        String commans10 = "5";
        String commans11 = "-ac";
        String commans12 = "2";
        String commans13 = "-shortest";
        String commans14 = "-y";

        String filter_complex1 = "-filter_complex";
        // Each input is made 44.1 kHz stereo float and scaled, then amerge and pan fold the four
        // channels back into stereo [out]. With volume "0.25", otherVolume is "0.75", so the
        // video's original audio dominates the mix.
        String filter_complex2 = "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + AddExternalAudio.volume + "[a1];"
                + "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + AddExternalAudio.otherVolume + "[a2];"
                + "[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";

        // Maps 1:v and then [out], sets two output channels with -ac 2, and keeps the output path
        // last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, audioPath, commans2, videoPath, commans3,
                commans4, filter_complex1, filter_complex2, commans7, commans6, commans5,
                commans8, commans11, commans12, commans9, commans10, commans13, commans14,
                AddExternalAudio.outputPath};

        try {
            audio.ffmpegRunner.execute(command, new VolumeMixListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A command already running on the runner makes the job report "fail".
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
