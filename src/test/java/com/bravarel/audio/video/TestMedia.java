/*
 * Makes real media by running ffmpeg and reads it back with ffprobe, so tests can check the app's
 * actual output. external() maps a relative path onto the emulated external storage and creates
 * its folders. video() and song() feed lavfi sources into ffmpeg(): videos carry a 440 Hz tone and
 * songs a 660 Hz tone, so tests can tell the two sounds apart. ffmpeg and ffprobe must be on the
 * host's PATH, and any failure is rethrown as IllegalStateException.
 */
package com.bravarel.audio.video;

import android.os.Environment;

import java.io.File;

/** Media files made with Debian's ffmpeg, on the emulated external storage of the phone. */
public final class TestMedia {

    private TestMedia() {
    }

    /** A file under Environment.getExternalStorageDirectory(), its folders made. */
    public static File external(String relativePath) {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        return file;
    }

    /** An mp4 of the given seconds with a test picture and a tone. */
    public static File video(String relativePath, double seconds) {
        // -shortest ends the output at the shorter input. Both inputs have the given duration, so
        // the file lasts that long.
        return ffmpeg(external(relativePath), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest");
    }

    /** An mp3 of the given seconds. */
    public static File song(String relativePath, double seconds) {
        return ffmpeg(external(relativePath), "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, "-c:a", "libmp3lame");
    }

    /** Runs ffmpeg with the arguments and the output file; fails when ffmpeg does. */
    public static File ffmpeg(File out, String... args) {
        // -y overwrites an existing output, and the error log level keeps the console quiet unless
        // something fails.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(java.util.Arrays.asList(args));
        command.add(out.getPath());
        try {
            // inheritIO sends ffmpeg's messages to the test's console, and a nonzero exit code
            // fails the call.
            if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed for " + out);
            }
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Seconds of a file as ffprobe reads them. */
    public static double seconds(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    file.getPath()).start();
            // csv=p=0 prints the bare value, such as "10.000000", which parseDouble reads.
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return Double.parseDouble(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The codec types of a file's streams, e.g. "video,audio". */
    public static String streams(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                    file.getPath()).start();
            // ffprobe prints one codec type per line in stream order; these are joined with
            // commas, so a video-then-audio mp4 gives "video,audio".
            String out = new String(p.getInputStream().readAllBytes()).trim().replace('\n', ',');
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
