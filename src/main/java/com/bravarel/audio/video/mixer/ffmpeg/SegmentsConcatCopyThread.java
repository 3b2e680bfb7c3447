/*
 * Thread that startAudioMerge starts for segment mode on an mp4 video with audio metadata. The
 * filter graph replaces the video's audio between minTime and maxValue with the opening duration
 * seconds of the external file. It then concatenates the three trimmed pieces into [aout]. The
 * command copies the video stream of input 0, and the result ends at the shorter stream and
 * overwrites any existing file.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class SegmentsConcatCopyThread extends Thread {
    final AddExternalAudio audio;
    final String duration, videoPath, audioPath;
    final Context context;

    SegmentsConcatCopyThread(AddExternalAudio audio, String duration, String videoPath,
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
        String commans12 = "-c:v";
        String commans13 = "copy";
        String commans14 = "-q:v";
        String commans15 = "5";
        String commans16 = "-shortest";
        String commans17 = "-y";

        String filter_complex1 = "-filter_complex";
        // atrim=0:duration keeps seconds 0 to duration of input 1. For minTime 5 and maxValue 12,
        // duration is 7, so seconds 0–7 of the external track cover 5–12 s of the output.
        // asetpts=PTS-STARTPTS restarts each piece at zero so that concat can join them.
        String filter_complex2 = "[0:a]atrim=end=" + AddExternalAudio.minTime
                + ",asetpts=PTS-STARTPTS[aud1];" + "[1:a]atrim=0:" + duration
                + ",asetpts=PTS-STARTPTS[aud2];" + "[0:a]atrim=start=" + AddExternalAudio.maxValue
                + ",asetpts=PTS-STARTPTS[aud3];"
                + "[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]";

        String filter_complex3 = "-map";
        String filter_complex4 = "[aout]";
        audio.broadcastAction = "com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast";
        // -c:v copy and -q:v 5 both follow the maps. Keeping both inputs ahead of -filter_complex
        // is required for the stream labels to resolve.
        String command[] = new String[]{commans1, AddExternalAudio.progressFilePath,commans2, videoPath,  commans2, audioPath,
                commans3, commans4, filter_complex1, filter_complex2, commans10, commans9,
                filter_complex3, filter_complex4, commans12, commans13,
                commans14, commans15, commans16, commans17, AddExternalAudio.outputPath};

        try {
            audio.ffmpegRunner.execute(command, new SegmentsConcatCopyListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A busy runner makes the job report "fail" without running the splice.
            e.printStackTrace();
            audio.finishWithStatus(audio.broadcastAction, "fail", context);
        }
    }
}
