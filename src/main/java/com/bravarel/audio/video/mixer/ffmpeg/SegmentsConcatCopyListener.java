package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the splice outcome. onFailure sends "fail" and onFinish sends "success" through
 * finishWithStatus. Because that call can kill the process, the log line after it in onFinish may
 * never run.
 */
class SegmentsConcatCopyListener extends ExecuteBinaryResponseHandler
{
    final SegmentsConcatCopyThread owner;

    SegmentsConcatCopyListener(SegmentsConcatCopyThread owner)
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
