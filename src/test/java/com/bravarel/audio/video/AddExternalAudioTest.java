/*
 * Robolectric tests that start AddExternalAudio with the intents the preview screens send, and
 * judge the result by the broadcast it sends. setUp makes media files and collects every broadcast
 * into results; run and made start one job, pump the main looper until the first broadcast
 * arrives, and read status and outputpath. The output is measured with the ffmpeg binary:
 * duration, streams, and band levels at 440 and 660 Hz, which the asserts use to tell the video's
 * own sound from the added song. All jobs share the app's one FFmpeg, so start waits for it to be
 * idle.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bravarel.audio.video.mixer.ffmpeg.AddExternalAudio;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.MediaInfoStub;

/** AddExternalAudio, started as the preview screens start it, on files made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class AddExternalAudioTest {

    /**
     * Every broadcast received since the last clear; the tests read only the first entry.
     */
    private final List<Intent> results = new ArrayList<>();
    private File video, shortSong, longSong;

    @Before
    public void setUp() {
        MediaInfoStub.install();
        // The 4 s song is shorter and the 25 s song longer than the 10 s video, which the single
        // and segments cases rely on.
        video = TestMedia.video("DCIM/clip.mp4", 10);
        shortSong = TestMedia.song("Music/short.mp3", 4);
        longSong = TestMedia.song("Music/long.mp3", 25);
        Application app = RuntimeEnvironment.getApplication();
        // Only the service's broadcast action is collected, and the receiver is not exported to
        // other apps.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The start intent with the extras the screens send. */
    static Intent job(File video, String audio, File out, String flag, String... extras) {
        // extension is the text after the last dot of the video's name, e.g. mp4 for clip.mp4 and
        // mkv for clip.mkv.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddExternalAudio.class)
                .putExtra("videoUri", video.getPath()).putExtra("audioUri", audio)
                .putExtra("extension", video.getName().substring(video.getName().lastIndexOf('.') + 1))
                .putExtra("openActivityFlag", "singleAudio").putExtra("ouputPath", out.getPath()).putExtra("flag", flag);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Mean level in dB of the file's sound near freq (a narrow band-pass), from second from for secs seconds. */
    static double level(File file, int freq, double from, double secs) {
        // The band-pass is applied twice to narrow it further before volumedetect measures the
        // mean level.
        String band = "bandpass=f=" + freq + ":width_type=q:w=10,";
        try {
            // -ss and -t before -i limit decoding to the window; the output goes to the null
            // muxer, and stderr is merged so the volumedetect line can be read from stdout.
            Process p = new ProcessBuilder("ffmpeg", "-ss", "" + from, "-t", "" + secs, "-i", file.getPath(), "-af",
                    band + band + "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("mean_volume: (\\S+) dB").matcher(out);
            // NaN when no mean_volume line appears, e.g. for an unreadable file; comparisons with
            // NaN are false, so asserts using it fail.
            return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the service as the phone would, once the app's one ffmpeg is free (an earlier test may have left it busy). */
    static void start(Intent intent) throws InterruptedException {
        // Polls every 50 ms for up to 60 s; if the runner is still busy after that, the service is
        // started anyway.
        for (long end = System.currentTimeMillis() + 60000; MergerApplication.getInstance().getFFmpeg().isFFmpegCommandRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(AddExternalAudio.class, intent).create().startCommand(0, 1);
    }

    /** start(intent); returns the status of its first broadcast (null: none within 60 s). */
    private String run(Intent intent) throws InterruptedException {
        start(intent);
        long end = System.currentTimeMillis() + 60000;
        // Idling the main looper delivers queued broadcasts to the receiver; without it, results
        // would stay empty.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return results.isEmpty() ? null : results.get(0).getStringExtra("status");
    }

    /** Runs one job; returns the output when it broadcast "success" with it, else null. */
    private File made(File video, String audio, String flag, String... extras) throws InterruptedException {
        results.clear();
        File out = TestMedia.external("AudioVideoMixer/" + flag + System.nanoTime() + ".mp4");
        if (!"success".equals(run(job(video, audio, out, flag, extras)))) {
            return null;
        }
        assertEquals(out.getPath(), results.get(0).getStringExtra("outputpath"));
        assertEquals("video,audio", TestMedia.streams(out));
        return out;
    }

    @Test
    public void eachFlagMakesItsVideo() throws Exception {
        File single = made(video, shortSong.getPath(), "single");
        // single ends with the 4 s song rather than the 10 s video, and 660 Hz must beat 440 Hz by
        // over 20 dB, so the video's own sound is gone.
        assertEquals(4, TestMedia.seconds(single), 0.5);
        assertTrue(level(single, 660, 0.5, 3) > level(single, 440, 0.5, 3) + 20);

        File both = made(video, shortSong.getPath(), "multiple", "multiplay", "0.5");
        // multiplay 0.5 must leave both sounds at about the same level: the two bands within 1.5
        // dB of each other.
        assertEquals(0, level(both, 660, 0.5, 3) - level(both, 440, 0.5, 3), 1.5);

        // The video's own sound, the new one from 2 s to 5 s, then the video's own again.
        File segments = made(video, longSong.getPath(), "segments", "mintime", "2", "maxvalue", "5");
        assertEquals(10, TestMedia.seconds(segments), 0.5);
        // Each row is {start, seconds, expected tone}; the windows keep 0.3 to 0.5 s clear of the
        // 2 s and 5 s edges.
        for (double[] part : new double[][]{{0.2, 1.5, 440}, {2.5, 2, 660}, {5.5, 4, 440}}) {
            int other = part[2] == 440 ? 660 : 440;
            assertTrue(level(segments, (int) part[2], part[0], part[1]) > level(segments, other, part[0], part[1]) + 20);
        }
    }

    @Test
    public void missingInputFails() throws Exception {
        File out = TestMedia.external("AudioVideoMixer/none.mp4");
        // gone.mp3 sits beside the real song but was never made.
        assertEquals("fail", run(job(video, new File(shortSong.getParent(), "gone.mp3").getPath(), out, "single")));
        assertFalse(out.exists());
    }

    @Test
    public void otherVideosTakeTheirOwnCommands() throws Exception {
        // Remuxes the mp4 into mkv, re-encodes it into 3gp, strips its audio, and makes an AAC m4a
        // song, so other containers and a silent video are tried.
        File mkv = TestMedia.ffmpeg(TestMedia.external("DCIM/clip.mkv"), "-i", video.getPath(), "-c", "copy");
        File gp = TestMedia.ffmpeg(TestMedia.external("DCIM/clip.3gp"), "-i", video.getPath(), "-c:v", "mpeg4", "-c:a", "aac");
        File mute = TestMedia.ffmpeg(TestMedia.external("DCIM/mute.mp4"), "-i", video.getPath(), "-an", "-c", "copy");
        File m4a = TestMedia.ffmpeg(TestMedia.external("Music/song.m4a"), "-i", longSong.getPath(), "-c:a", "aac");
        assertNotNull(made(mkv, longSong.getPath(), "single"));
        assertNotNull(made(mkv, longSong.getPath(), "multiple", "multiplay", "0.5"));
        assertNotNull(made(mkv, longSong.getPath(), "segments", "mintime", "2", "maxvalue", "5"));
        assertNotNull(made(gp, longSong.getPath(), "single"));
        assertNotNull(made(video, m4a.getPath(), "single"));
        // A video without sound takes the new one whatever the flag.
        assertNotNull(made(mute, longSong.getPath(), "multiple", "multiplay", "0.5"));
        assertNotNull(made(mute, m4a.getPath(), "single"));
        assertNotNull(made(TestMedia.ffmpeg(TestMedia.external("DCIM/mute.mkv"), "-i", mute.getPath(), "-c", "copy"), m4a.getPath(), "single"));
    }

    @Test
    public void aJobRunsUnderItsProgressNotification() throws Exception {
        // Waits for the shared runner to be idle, so that this job is not turned away as busy.
        AudioActivityTest.waitFor(() -> !MergerApplication.getInstance().getFFmpeg().isFFmpegCommandRunning());
        // /none.mp3 does not exist, so the job ends in fail; only the notification shown while it
        // starts is checked.
        AddExternalAudio service = Robolectric.buildService(AddExternalAudio.class,
                job(video, "/none.mp3", TestMedia.external("AudioVideoMixer/none.mp4"), "single")).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Video generation in Progress...", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AudioActivityTest.waitFor(() -> !results.isEmpty());
    }

    @Test
    public void aBusyRunnerEndsInFail() throws Exception {
        FFmpeg runner = MergerApplication.getInstance().getFFmpeg();
        for (String flag : new String[]{"single", "multiple", "segments"}) {
            results.clear();
            AudioActivityTest.waitFor(() -> !runner.isFFmpegCommandRunning());
            // -re reads the silent source at real speed, so this 30 s command keeps the runner
            // busy while the service starts.
            runner.execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "30", "-f", "null", "-"}, new ExecuteBinaryResponseHandler());
            Robolectric.buildService(AddExternalAudio.class, job(video, shortSong.getPath(), TestMedia.external("AudioVideoMixer/busy.mp4"),
                    flag, "multiplay", "0.5", "mintime", "2", "maxvalue", "5")).create().startCommand(0, 1);
            AudioActivityTest.waitFor(() -> !results.isEmpty());
            assertEquals("fail", results.get(0).getStringExtra("status"));
            // Kills the blocking command so that the next flag, and the next test, find the runner
            // free.
            runner.killRunningProcesses();
        }
    }
}
