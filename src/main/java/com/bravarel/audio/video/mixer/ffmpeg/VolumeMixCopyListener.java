package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the mix outcome. onFailure sends "fail" and onFinish sends "success" through
 * finishWithStatus. That call can kill the process, so the log line after it in onFinish may never
 * run.
 */
class VolumeMixCopyListener extends ExecuteBinaryResponseHandler
{
    final VolumeMixCopyRunnable owner;

    VolumeMixCopyListener(VolumeMixCopyRunnable owner)
    {
        super();
        this.owner = owner;
    }

    public void onFinish()
    {
        super.onFinish();
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "success", this.owner.context);
        Log.d("Constraints", "onFinish");
    }

    public void onFailure(String message)
    {
        super.onFailure(message);
        Log.d("Constraints", "onFailure - -" + message);
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "fail", this.owner.context);
    }

    public void onProgress(String message)
    {
        super.onProgress(message);
        Log.d("Constraints", "onProgress - - " + message);
    }

    public void onSuccess(String message)
    {
        super.onSuccess(message);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void onStart()
    {
        super.onStart();
        Log.d("Constraints", "onStart");
    }
}
