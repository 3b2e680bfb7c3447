package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the mix outcome. onFailure sends "fail" and onFinish sends "success" through finishWithStatus. That
 * call can kill the process, so the log line after it in onFinish may never run.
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

    public void onFailure(String paramString)
    {
        super.onFailure(paramString);
        Log.d("Constraints", "onFailure - -" + paramString);
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "fail", this.owner.context);
    }

    public void onProgress(String paramString)
    {
        super.onProgress(paramString);
        Log.d("Constraints", "onProgress - - " + paramString);
    }

    public void onSuccess(String paramString)
    {
        super.onSuccess(paramString);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void onStart()
    {
        super.onStart();
        Log.d("Constraints", "onStart");
    }
}
