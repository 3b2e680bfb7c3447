/*
 * Runs CutSongForPreview and MergeAudio as started services, producing real ffmpeg output, and
 * reads their results from the FFMPEG broadcast. setUp lists both services as running under their
 * manifest process names with pids 100 and 101. It also registers a receiver that appends every
 * broadcast to broadcasts, and each test reads that list at index 0. Robolectric records a service
 * start rather than running it, so a test takes the Intent from the application's queue and builds
 * that service itself. AudioActivityTest.waitFor polls until the background work lands.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravarel.audio.video.mixer.ffmpeg.CutSongForPreview;
import com.bravarel.audio.video.mixer.ffmpeg.MergeAudio;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules between CutSongForPreview, TrimCallback and MergeAudio,
 * on the services as the phone starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class CutAndMergeTest {
    /**
     * Cleared between merges within one test, because merge reads only the first entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The phone's part: the app's running services, under the process names of the manifest.
        Context app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : new Class<?>[]{CutSongForPreview.class, MergeAudio.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Process names come from the manifest through getServiceInfo, so each entry matches
            // the process its service is declared in.
            info.process = app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0).processName;
            // Pids follow array order: CutSongForPreview gets 100 and MergeAudio 101, the two pids
            // later asserted as killed.
            info.pid = 100 + running.size();
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void aCutAsLongAsTheVideoIsMergedIntoIt() {
        File video = TestMedia.video("Movies/clip.mp4", 10);
        // The 25-second song outlasts the 10-second video, so the cut decides how much song is
        // merged.
        File song = TestMedia.song("Music/Long Walk.mp3", 25);
        // AudioActivity's extras for the range 0 s to 10 s.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutSongForPreview.class)
                .putExtra("audioUri", song.getPath()).putExtra("videoUri", video.getPath())
                .putExtra("startTime", "0").putExtra("endTime", "10000")
                .putExtra("outputPath", TestMedia.external("AudioVideoMixer/temp/AdToV.mp3").getPath());
        // The cut runs in the background and then starts MergeAudio; that start is only recorded,
        // so the test waits for the Intent.
        Robolectric.buildService(CutSongForPreview.class, intent).create().startCommand(0, 1);
        AudioActivityTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent merge = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MergeAudio.class.getName(), merge.getComponent().getClassName());
        // MergeAudio receives exactly the Intent CutSongForPreview built.
        Robolectric.buildService(MergeAudio.class, merge).create().startCommand(0, 1);
        AudioActivityTest.waitFor(() -> !broadcasts.isEmpty());
        assertEquals("success", broadcasts.get(0).getStringExtra("status"));
        // A merged file of at least 10 s shows the cut covered the whole video.
        assertTrue(TestMedia.seconds(new File(broadcasts.get(0).getStringExtra("outputpath"))) >= 10);
        // Each service ends its own process.
        assertTrue(ShadowProcess.wasKilled(100));
        assertTrue(ShadowProcess.wasKilled(101));
    }

    /** Starts MergeAudio with the extras TrimCallback gives it; returns the status of its first broadcast. */
    private String merge(File video, File song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MergeAudio.class)
                .putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath())
                .putExtra("outputPath", TestMedia.external("AudioVideoMixer/temp/merged.mp3").getPath());
        Robolectric.buildService(MergeAudio.class, intent).create().startCommand(0, 1);
        AudioActivityTest.waitFor(() -> !broadcasts.isEmpty());
        return broadcasts.get(0).getStringExtra("status");
    }

    @Test
    public void aSongWithAQuoteInItsNameIsLooped() {
        File video = TestMedia.video("Movies/clip.mp4", 10);
        // A 4-second song under a 10-second video must repeat to cover it, and its name carries a
        // quote character.
        assertEquals("success", merge(video, TestMedia.song("Music/Rock 'n' Roll.mp3", 4)));
        assertTrue(TestMedia.seconds(new File(broadcasts.get(0).getStringExtra("outputpath"))) >= 10);
    }

    @Test
    public void anUnreadableSongEndsInFail() throws Exception {
        File song = TestMedia.external("Music/broken.mp3");
        // The file holds plain text, so it cannot be read as audio.
        Files.write(song.toPath(), "not audio".getBytes());
        // With a readable video, and with none.
        for (File video : new File[]{TestMedia.video("Movies/clip.mp4", 10), TestMedia.external("Movies/none.mp4")}) {
            // Cleared on each pass, since merge returns the status of the first broadcast.
            broadcasts.clear();
            assertEquals("fail", merge(video, song));
        }
    }

    @Test
    public void aBusyRunnerEndsInFail() throws Exception {
        File video = TestMedia.video("Movies/clip.mp4", 10);
        File song = TestMedia.song("Music/Short Beep.mp3", 4);
        FFmpeg runner = MergerApplication.getInstance().getFFmpeg();
        // Waits out any command still running, so the job started next is what makes the runner
        // busy.
        AudioActivityTest.waitFor(() -> !runner.isFFmpegCommandRunning());
        // -re reads the silent lavfi source at its real rate, so this 30-second job holds the
        // runner for about 30 s while writing to the null muxer.
        runner.execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "30", "-f", "null", "-"}, new ExecuteBinaryResponseHandler());
        Intent cut = new Intent(RuntimeEnvironment.getApplication(), CutSongForPreview.class)
                .putExtra("audioUri", song.getPath()).putExtra("videoUri", video.getPath())
                .putExtra("startTime", "0").putExtra("endTime", "4000")
                .putExtra("outputPath", TestMedia.external("AudioVideoMixer/temp/AdToV.mp3").getPath());
        Robolectric.buildService(CutSongForPreview.class, cut).create().startCommand(0, 1);
        AudioActivityTest.waitFor(() -> !broadcasts.isEmpty());
        // With the runner busy, the cut reports fail well before the 30-second job ends.
        assertEquals("fail", broadcasts.get(0).getStringExtra("status"));
        broadcasts.clear();
        assertEquals("fail", merge(video, song));
        // Killing the job frees the runner for whatever uses it next.
        runner.killRunningProcesses();
    }
}
