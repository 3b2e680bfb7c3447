/*
 * Receives the FFmpeg callbacks for the command that SingleCopyRunnable starts. Start, progress
 * and success are only logged; onFinish and onFailure end the whole job through the owning
 * service.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Reports the outcome. onFailure sends "fail" and onFinish sends "success" through
 * finishWithStatus, and each logs the video and output paths first.
 */
class SingleCopyListener
        extends ExecuteBinaryResponseHandler {

    /**
     * Runnable that launched the command; it supplies the service, broadcastAction, context and
     * videoPath used below.
     */
    final SingleCopyRunnable owner;
    SingleCopyListener(final SingleCopyRunnable owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
        Log.d("before fiinished- - " + this.owner.videoPath, "4411 - - " + AddExternalAudio.outputPath);
        // finishWithStatus can kill the process, so the log line that follows may never appear.
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "success",
                this.owner.context);
        Log.d("Constraints", "onFinish");
    }

    @Override
    public void onFailure(final String message)
    {
        super.onFailure(message);
        Log.d("Constraints", "onFailure - -" + message);
        // Logs FFmpeg's message and the paths before the failure broadcast, because the process
        // may be killed right after it.
        Log.d("before failure- - " + this.owner.videoPath, "4411 - - " + AddExternalAudio.outputPath);
        this.owner.audio.finishWithStatus(this.owner.audio.broadcastAction, "fail",
                this.owner.context);
    }

    @Override
    public void onProgress(final String message)
    {
        super.onProgress(message);
        Log.d("Constraints", "onProgress - - " + message);
    }

    @Override
    public void onSuccess(final String message)
    {
        // Only logs; the success broadcast is sent from onFinish.
        super.onSuccess(message);
        Log.d("Constraints", "OnSuccess - -");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("Constraints", "onStart");
    }

}
