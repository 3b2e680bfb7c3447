package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the outcome. b sends "fail" and a sends "success" through finishWithStatus. That call
 * can kill the process, so the log line after it in a may never run.
 */
class Mp3CopyListener extends ExecuteBinaryResponseHandler
{
    final Mp3CopyRunnable owner;

    Mp3CopyListener(Mp3CopyRunnable owner)
    {
        super();
        this.owner = owner;
    }

    public void a()
    {
        super.a();
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "success", this.owner.context);
        Log.d("Constraints", "onFinish");
    }

    public void b(String paramString)
    {
        super.b(paramString);
        Log.d("Constraints", "onFailure - -" + paramString);
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "fail", this.owner.context);
    }

    public void c(String paramString)
    {
        super.c(paramString);
        Log.d("Constraints", "onProgress - - " + paramString);
    }

    public void d(String paramString)
    {
        super.d(paramString);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void j()
    {
        super.j();
        Log.d("Constraints", "onStart");
    }
}
