// Stand-in for libffmpeg's ExecuteBinaryResponseHandler: the callbacks of one ffmpeg run.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    /** Start. */
    public void j() {
    }

    /** A line of ffmpeg's output. */
    public void c(String line) {
    }

    /** Success, with the whole output. */
    public void d(String output) {
    }

    /** Failure, with the whole output. */
    public void b(String output) {
    }

    /** Finish, always last. */
    public void a() {
    }
}
