// Stand-in for libffmpeg's LoadBinaryResponseHandler: says whether ffmpeg can run here.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Lacks the library handler's onStart() and onFinish().
 */
public class LoadBinaryResponseHandler {

    /** ffmpeg can run here. */
    public void onSuccess() {
    }

    /** ffmpeg cannot run here. */
    public void onFailure() {
    }
}
