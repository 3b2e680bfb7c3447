/*
 * Runnable that runs ffmpeg on the service's audio and hands the result to TrimCallback; if
 * another ffmpeg command is already running, it broadcasts "fail" instead.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

class TrimTask implements Runnable {

    final CutSongForPreview service;
    final String tempPath;
    final String videoUri;

    TrimTask(CutSongForPreview service, String tempPath, String videoUri) {
        this.service = service;
        this.tempPath = tempPath;
        this.videoUri = videoUri;
    }

    @Override
    public void run() {
        // Copies the audio stream unchanged from startTime for endTime's duration into tempPath;
        // "-y" overwrites an existing file.
        String[] command = new String[]{
                "-i", service.audioUri, "-ss",
                service.startTime, "-t", service.endTime, "-acodec", "copy", "-y", tempPath};

        try {
            service.ffmpeg.execute(command, new TrimCallback(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", service.context, null);
        }
    }
}
