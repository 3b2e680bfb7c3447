/*
 * Handles the result of the trim ffmpeg run. onFailure marks the run failed and broadcasts "fail".
 * onFinish reads the video length and the trimmed audio length in seconds. If the audio is longer,
 * it stores the temp file as the preview source and broadcasts "success" with that path. Otherwise
 * it starts MergeAudio with the trimmed audio, the video and the output path. Either way it then
 * stops the service and kills its process.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bravarel.audio.video.common.AppContextHolder;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

class TrimCallback extends ExecuteBinaryResponseHandler {

    final TrimTask trimTask;
    /**
     * Set by onFailure. The library calls onFailure or onSuccess before onFinish, so onFinish can
     * test this flag.
     */
    boolean failed;

    TrimCallback(TrimTask trimTask) {
        this.trimTask = trimTask;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (failed) {
            return;
        }
        Log.d("Constraints", "OnSuccess - -");
        Log.e("starttimeeeeeeeeeee99", "trim commad success");

        final Intent intent = new Intent(trimTask.service.context, MergeAudio.class);
        intent.putExtra("audioUri", trimTask.tempPath);
        intent.putExtra("videoUri", trimTask.videoUri);
        intent.putExtra("outputPath", trimTask.service.outputPath);
        // If the video's duration cannot be read, the catch branch reads the audio's instead.
        // videoDurationSec then keeps its old value, 0 on a fresh service.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(trimTask.videoUri);
            trimTask.service.videoDurationSec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trimTask.service.videoDurationSec = trimTask.service.videoDurationSec / 1000; // To seconds
            retriever.release();

            Log.d("videotime: " + trimTask.service.audioDurationSec, "audio time: " + trimTask.service.videoDurationSec);
        } catch (Exception e) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(trimTask.tempPath);
            trimTask.service.audioDurationSec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trimTask.service.audioDurationSec = trimTask.service.audioDurationSec / 1000; // To seconds
            try {
                retriever.release();
            } catch (Exception e1) {
            }
            Log.e("starttimeeeeeeeeeee66", "checkaudio" + trimTask.service.audioDurationSec);
            Log.e("starttimeeeeeeeeeee66", "maxtime" + trimTask.service.videoDurationSec);
            Log.d("videotime44444 " + trimTask.service.audioDurationSec, "audio time11: " + trimTask.service.videoDurationSec);

            Log.d("videotime33333 " + trimTask.service.audioDurationSec, "audio time11: " + trimTask.service.videoDurationSec);
            Log.d("videotime2222: " + trimTask.service.audioDurationSec, "audio time11: " + trimTask.service.videoDurationSec);
        }

        // The trimmed audio's duration is read again either way, so audioDurationSec always
        // reflects the temp file here.
        MediaMetadataRetriever retriever2 = new MediaMetadataRetriever();
        retriever2.setDataSource(trimTask.tempPath);
        trimTask.service.audioDurationSec = Long.parseLong(retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        trimTask.service.audioDurationSec = trimTask.service.audioDurationSec / 1000; // To seconds
        try {
            retriever2.release();
        } catch (Exception e) {
        }
        Log.e("starttimeeeeeeeeeee66", "checkaudio" + trimTask.service.audioDurationSec);
        Log.e("starttimeeeeeeeeeee66", "maxtime" + trimTask.service.videoDurationSec);

        Log.d("videotime11: " + trimTask.service.audioDurationSec, "audio time11: " + trimTask.service.videoDurationSec);
        // Example: video 20 s and audio 30 s broadcast "success"; video 40 s and audio 30 s start
        // MergeAudio. Equal lengths also go to MergeAudio.
        if (trimTask.service.videoDurationSec < trimTask.service.audioDurationSec) {

            AppConstants.audioPreviewUri = trimTask.tempPath;
            Log.e("starttimeeeeeeeeeee66", "localAudioUri=" + trimTask.tempPath);
            Log.e("starttimeeeeeeeeeee66", "audioPreviewUri=" + AppConstants.audioPreviewUri);

            Log.d("videotime22:11 " + trimTask.service.audioDurationSec, "audio time222 11" + trimTask.service.videoDurationSec);
            trimTask.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "success", trimTask.service.context, trimTask.tempPath);
        } else {
            // On Android O and later a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(trimTask.service.context, intent);
            } else {
                trimTask.service.startService(intent);
            }
        }
        Log.d("videotime22: " + trimTask.service.audioDurationSec, "audio time222 " + trimTask.service.videoDurationSec);
        trimTask.service.stopSelf();
        android.os.Process.killProcess(trimTask.service.processPid);
        Log.d("Constraints", "onFinish");

    }

    @Override
    public void onFailure(String s) {
        super.onFailure(s);
        Log.d("Constraints", "onFailure - -" + s);
        Log.e("starttimeeeeeeeeeee77", "" + trimTask.service.startTime);
        Log.e("starttimeeeeeeeeeee88", "" + trimTask.service.endTime);
        // Set before the broadcast, which kills the process.
        failed = true;
        trimTask.service.sendStatusBroadcast("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast", "fail", trimTask.service.context, null);
    }

    @Override
    public void onProgress(String s) {
        super.onProgress(s);
        Log.d("Constraints", "onProgress - - " + s);
    }

    @Override
    public void onSuccess(String s) {
        super.onSuccess(s);
        Log.d("Constraints", "OnSuccess - -");
        // Reports the temp file's location to the user.
        AppContextHolder.showToast(true, "File is saved at -> " + trimTask.tempPath);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Constraints", "onStart");
    }
}
