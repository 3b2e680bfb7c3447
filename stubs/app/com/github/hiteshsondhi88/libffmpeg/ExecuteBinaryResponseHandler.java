// Stand-in for libffmpeg's ExecuteBinaryResponseHandler: the callbacks of one ffmpeg run.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    /** Start. */
    public void onStart() {
    }

    /** A line of ffmpeg's output. */
    public void onProgress(String line) {
    }

    /** Success, with the whole output. */
    public void onSuccess(String output) {
    }

    /** Failure, with the whole output. */
    public void onFailure(String output) {
    }

    /** Finish, always last. */
    public void onFinish() {
    }
}
