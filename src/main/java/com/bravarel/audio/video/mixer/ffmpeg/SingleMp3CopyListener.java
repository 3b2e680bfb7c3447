package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the outcome. onFailure sends "fail" and onFinish sends "success" through finishWithStatus. That call
 * can kill the process, so the log line after it in onFinish may never run.
 */
class SingleMp3CopyListener extends ExecuteBinaryResponseHandler {
    final SingleMp3CopyRunnable owner;

    SingleMp3CopyListener(SingleMp3CopyRunnable owner) {
        super();
        this.owner = owner;
    }

    public void onStart() {
        super.onStart();
        Log.d("Constraints", "onStart");
    }

    public void onProgress(String arg0) {
        super.onProgress(arg0);
        Log.d("Constraints", "onProgress - - " + arg0);
    }

    public void onFailure(String arg0) {
        super.onFailure(arg0);
        Log.d("Constraints", "onFailure - -" + arg0);
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "fail",
                owner.context);
    }

    public void onSuccess(String arg0) {
        super.onSuccess(arg0);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void onFinish() {
        super.onFinish();
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "success",
                owner.context);
        Log.d("Constraints", "onFinish");
    }
}
