/*
 * Thread that splices external audio into the video's soundtrack between minTime and maxValue and
 * re-encodes the video at -q:v 5. No audio bitrate is given, so FFmpeg picks the default. The
 * filter builds [aout] from three trimmed pieces: the original audio before minTime, the external
 * audio for duration seconds, and the original audio from maxValue. The result ends at the shorter
 * stream.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SegmentsConcatPlainThread extends Thread {
    final AddExternalAudio audio;
    final String duration, videoPath, audioPath;
    final Context context;

    SegmentsConcatPlainThread(AddExternalAudio audio, String duration, String videoPath,
                              String audioPath, Context context) {
        super();
        this.audio = audio;
        this.duration = duration;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.context = context;
    }

    public void run() {

        String commans1 = "-progress";
        String commans2 = "-i";
        String commans3 = "-strict";
        String commans4 = "experimental";
        String commans9 = "0:v";
        String commans10 = "-map";
        String commans12 = "-q:v";
        String commans13 = "5";
        String commans14 = "-shortest";
        String commans15 = "-y";

        String filter_complex1 = "-filter_complex";
        // Example: minTime 0, maxValue 8 and duration 8 give an empty first piece, then seconds
        // 0–8 of the external file, then the original audio from 8 s. The new audio therefore
        // opens the output.
        String filter_complex2 = "[0:a]atrim=end=" + AddExternalAudio.minTime
                + ",asetpts=PTS-STARTPTS[aud1];" + "[1:a]atrim=0:" + duration
                + ",asetpts=PTS-STARTPTS[aud2];" + "[0:a]atrim=start=" + AddExternalAudio.maxValue
                + ",asetpts=PTS-STARTPTS[aud3];"
                + "[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]";

        String filter_complex3 = "-map";
        String filter_complex4 = "[aout]";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";

        // The order is progress file, the two inputs, the filter, the maps, the codec options, and
        // finally the output path.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath, commans2, videoPath,  commans2, audioPath,
                commans3, commans4, filter_complex1, filter_complex2, commans10, commans9,
                filter_complex3, filter_complex4, commans12, commans13, commans14, commans15,
                AddExternalAudio.outputPath};
        try {
            audio.ffmpegRunner.execute(command, new SegmentsConcatPlainListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            // If another command is running, the job is ended with "fail" instead of waiting.
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
