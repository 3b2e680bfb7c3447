/*
 * Thread that splices external audio into a window of the video's own soundtrack. The filter keeps
 * the video's audio up to minTime, takes the first duration seconds of the external file, then
 * resumes the video's audio from maxValue. It resets each piece's timestamps to zero and
 * concatenates the three into [aout]. The video stream of input 0 is re-encoded at -q:v 5 with 32k
 * audio, and -shortest ends the output with the shorter stream.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SegmentsConcatAudioThread extends Thread {
    final AddExternalAudio audio;
    final String duration, videoPath, audioPath;
    final Context context;

    SegmentsConcatAudioThread(AddExternalAudio audio, String duration, String videoPath,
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
        String commans14 = "-b:a";
        String commans15 = "32k";
        String commans16 = "-shortest";
        String commans17 = "-y";

        String filter_complex1 = "-filter_complex";
        // Worked case with minTime 10, maxValue 25 and duration 15 (all in seconds): original
        // audio 0–10 s, then external audio 0–15 s, then original audio from 25 s on. The new
        // audio fills the 10–25 s window, so the total length matches the source.
        String filter_complex2 = "[0:a]atrim=end=" + AddExternalAudio.minTime
                + ",asetpts=PTS-STARTPTS[aud1];" + "[1:a]atrim=0:" + duration
                + ",asetpts=PTS-STARTPTS[aud2];" + "[0:a]atrim=start=" + AddExternalAudio.maxValue
                + ",asetpts=PTS-STARTPTS[aud3];"
                + "[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]";

        String filter_complex3 = "-map";
        String filter_complex4 = "[aout]";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        // The inputs come before the filter so [0:a] and [1:a] resolve. -map 0:v and -map [aout]
        // choose the output streams, and the output path is last.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, videoPath,  commans2, audioPath,
                commans3, commans4, filter_complex1, filter_complex2, commans10, commans9,
                filter_complex3, filter_complex4, commans14, commans15, commans12,
                commans13, commans16, commans17, AddExternalAudio.outputPath};
        try {
            audio.ffmpegRunner.execute(command, new SegmentsConcatAudioListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
