package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the splice outcome. b sends "fail" and a sends "success" through finishWithStatus.
 * Because that call can kill the process, the log line after it in a may never run.
 */
class SegmentsConcatCopyListener extends ExecuteBinaryResponseHandler
{
    final SegmentsConcatCopyThread owner;

    SegmentsConcatCopyListener(SegmentsConcatCopyThread owner)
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
