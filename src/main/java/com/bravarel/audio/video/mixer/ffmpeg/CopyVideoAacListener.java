package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the job's outcome. b sends "fail" and a sends "success", both through finishWithStatus.
 * That call can kill the process, so the log line after it in a may never appear.
 */
class CopyVideoAacListener extends ExecuteBinaryResponseHandler {

    final CopyVideoAacRunnable owner;


    CopyVideoAacListener(CopyVideoAacRunnable owner) {
        super();
        this.owner = owner;
    }

    public void j () {
        super.j();
        Log.d("Constraints", "onStart");
    }

    public void c (String arg0) {
        super.c(arg0);
        Log.d("Constraints", "onProgress - - " + arg0);
    }

    public void b (String arg0) {
        super.b(arg0);
        Log.d("Constraints", "onFailure - -" + arg0);
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "fail",
                owner.context);
    }

    public void d (String arg0) {
        super.d(arg0);
        Log.d("Constraints", "OnSuccess - -");
    }

    public void a () {
        super.a();
        owner.audio.finishWithStatus(owner.audio.broadcastAction, "success",
                owner.context);
        Log.d("Constraints", "onFinish");
    }
}
