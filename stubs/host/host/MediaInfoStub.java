// Stands in for the phone's media decoder on the Robolectric host, for the start command and the
// tests: durations and audio tracks of real files, read with Debian's ffprobe, for
// MediaPlayer (install()), MediaMetadataRetriever (register(path) / registerAll(dir), or the
// Retriever shadow) and VideoView (the Video shadow). The shadows are enabled with
// @Config(shadows = {MediaInfoStub.Retriever.class, MediaInfoStub.Video.class}) or in
// robolectric.properties: shadows=host.MediaInfoStub$Retriever,host.MediaInfoStub$Video
package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class MediaInfoStub {

    /** {duration in ms, 1 when the file has an audio stream else 0}; null when ffprobe reads no duration. */
    static long[] probe(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                    "-of", "default=nw=1", path).redirectErrorStream(true).start();
            long ms = -1, audio = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.equals("codec_type=audio")) {
                        audio = 1;
                    } else if (line.startsWith("duration=") && !line.endsWith("N/A")) {
                        ms = Math.round(Double.parseDouble(line.substring(9)) * 1000);
                    }
                }
            }
            return p.waitFor() == 0 && ms >= 0 ? new long[]{ms, audio} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MediaPlayer.setDataSource(path) gets the file's duration, or throws IllegalArgumentException
     * when ffprobe can't read it. Robolectric resets this after each test: call it in @Before.
     */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            long[] info = probe(ReflectionHelpers.getField(dataSource, "dataSource"));
            return info == null ? null : new ShadowMediaPlayer.MediaInfo((int) info[0], 0);
        });
    }

    /** MediaMetadataRetriever.setDataSource(path): METADATA_KEY_DURATION and METADATA_KEY_HAS_AUDIO of the file now. */
    public static boolean register(String path) {
        long[] info = probe(path);
        if (info == null) {
            return false;
        }
        // Only duration and audio presence are recorded, so other keys, such as video width or
        // height, give null here. On a phone they give the values of a real video.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info[0]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, info[1] == 1 ? "yes" : null);
        return true;
    }

    /** register() for every file under dir that ffprobe reads. */
    public static void registerAll(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                registerAll(file);
            } else {
                register(file.getPath());
            }
        }
    }

    /** Reads the file at each setDataSource(path), so files written while the app runs are seen too. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String path) {
            if (!register(path)) {
                throw new IllegalArgumentException("cannot read " + path);
            }
            super.setDataSource(path);
        }
    }

    /**
     * Robolectric's VideoView only records its listeners. This one, as on the phone, prepares a
     * MediaPlayer for the path once the main looper runs (so after the app has set its listeners;
     * needs install()), then calls OnPreparedListener with it (OnErrorListener when the file
     * can't be read); start, pause, seekTo, position and completion follow that player.
     */
    @Implements(VideoView.class)
    public static class Video extends ShadowVideoView {
        private MediaPlayer player;

        @Implementation
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            new Handler(Looper.getMainLooper()).post(() -> {
                MediaPlayer mp = new MediaPlayer();
                mp.setOnCompletionListener(m -> {
                    if (getOnCompletionListener() != null) {
                        getOnCompletionListener().onCompletion(m);
                    }
                });
                try {
                    mp.setDataSource(path);
                    mp.prepare();
                } catch (Exception e) {
                    // Nothing more happens when there is no listener, whatever the listener
                    // returns. A phone's VideoView shows an error dialog unless the listener
                    // returns true.
                    if (getOnErrorListener() != null) {
                        getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                    return;
                }
                player = mp;
                setDuration(mp.getDuration());
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(mp);
                }
                if (getCurrentVideoState() == START) {
                    mp.start();
                }
            });
        }

        @Implementation
        protected void start() {
            super.start();
            if (player != null) {
                player.start();
            }
        }

        @Implementation
        protected void pause() {
            super.pause();
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        @Implementation
        protected void seekTo(int msec) {
            super.seekTo(msec);
            // A seekTo() made before the player exists reaches only the shadow and is not replayed
            // after prepare(). A phone's VideoView seeks to that position once prepared.
            if (player != null) {
                player.seekTo(msec);
            }
        }

        @Implementation
        protected int getCurrentPosition() {
            return player != null ? player.getCurrentPosition() : super.getCurrentPosition();
        }

        @Implementation
        protected boolean isPlaying() {
            return player != null ? player.isPlaying() : super.isPlaying();
        }

        @Implementation
        protected void stopPlayback() {
            super.stopPlayback();
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }
}
