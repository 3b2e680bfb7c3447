/*
 * Builds and runs the multiple-mode command for an mp4 video with audio metadata. It mixes the
 * external track and the video's own audio into one stereo track at complementary volumes and
 * copies the video stream unchanged. Unlike the single-mode builders, input 0 is the external
 * audio and input 1 is the video.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class VolumeMixCopyRunnable implements Runnable {
    final AddExternalAudio audio;
    final String audioPath, videoPath;
    final Context context;

    /**
     * Takes audioPath before videoPath, which is the order in which startAudioMerge passes them.
     */
    VolumeMixCopyRunnable(AddExternalAudio audio, String audioPath,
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
        String commans7 = "1:v";
        String commans8 = "-map";
        String commans9 = "[out]";
        String commans10 = "-c:v";
        String commans11 = "copy";
        String commans15 = "-shortest";
        String commans16 = "-y";
        String commans17 = "-ac";
        String commans18 = "2";

        String filter_complex1 = "-filter_complex";
        // Both inputs are converted to 44.1 kHz stereo float and scaled: the external track by
        // volume, the video's audio by otherVolume. amerge joins them into four channels, and pan
        // sends channels 0+2 to the left and 1+3 to the right. With volume 0.7, the external track
        // plays at 0.7 and the original at about 0.3.
        String filter_complex2 = "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + AddExternalAudio.volume + "[a1];"
                + "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + AddExternalAudio.otherVolume + "[a2];"
                + "[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]";
        String commans12 = "-q:v";
        String commans13 = "5";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        // The video comes from 1:v and the mixed audio from [out]. -ac 2 keeps two output
        // channels, -c:v copy copies the video, and the output path is last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, audioPath, commans2, videoPath, commans12,
                commans13, commans3, commans4, filter_complex1, filter_complex2, commans5,
                commans7, commans8, commans9, commans17, commans18, commans10, commans11, commans15, commans16,
                AddExternalAudio.outputPath};

        try {
            audio.ffmpegRunner.execute(command, new VolumeMixCopyListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            // If the runner is busy, the mix is not run and the job ends with "fail".
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
