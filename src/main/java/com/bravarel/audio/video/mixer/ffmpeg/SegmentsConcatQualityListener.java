package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the splice outcome. onFailure sends "fail" and onFinish sends "success" through
 * finishWithStatus. That call can kill the process, so the log line after it in onFinish may never
 * run.
 */
class SegmentsConcatQualityListener extends ExecuteBinaryResponseHandler {
    final SegmentsConcatQualityThread owner;

    SegmentsConcatQualityListener(SegmentsConcatQualityThread owner) {
        super();
        this.owner = owner;
    }

    public void onStart() {
        super.onStart();
        Log.d("Constraints", "onStart");
    }

    public void onProgress(String message) {
        super.onProgress(message);
        Log.d("Constraints", "onProgress - - " + message);
    }

    public void onFailure(String message) {
        super.onFailure(message);
        Log.d("Constraints", "onFailure - -" + message);
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "fail",
                owner.context);
    }

    public void onSuccess(String message) {
        super.onSuccess(message);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void onFinish() {
        super.onFinish();
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "success",
                owner.context);
        Log.d("Constraints", "onFinish");
    }
}
