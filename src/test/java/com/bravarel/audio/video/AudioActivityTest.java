/*
 * Drives AudioActivity through Robolectric as a user would. open builds it with the video path and
 * camera flag, row and drag reach into the song list and a row's range bar, and tapAndAdd plays a
 * song, optionally moves its range, and returns the CutSongForPreview start it caused. Robolectric
 * only records started services, so the tests run them themselves and follow the chain: either a
 * broadcast back to the activity, or a MergeAudio start when the song is shorter than the video.
 * waitFor pumps the main looper so that broadcasts and filter results reach the activity.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.mixer.Activity.AudioActivity;
import com.bravarel.audio.video.mixer.ffmpeg.CutSongForPreview;
import com.bravarel.audio.video.mixer.ffmpeg.MergeAudio;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioActivity's song list, range bar and cut, with CutSongForPreview and MergeAudio started as
 * the phone would start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * Broadcasts on the FFmpeg action, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private File video;

    @Before
    public void setUp() {
        // Registers host.MediaStoreStub as the provider for the media authority, which MediaStore
        // URIs use.
        Robolectric.setupContentProvider(host.MediaStoreStub.class, "media");
        host.MediaInfoStub.install();
        video = TestMedia.video("Movies/clip.mp4", 10);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Shared with AddExternalAudioTest. Fails the test with "timed out" once 60 s have passed;
     * each round idles the main looper, then sleeps 20 ms of real time so worker threads can
     * progress.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    private AudioActivity open(boolean fromCamera) {
        // videoUri is null when video is, as in the camera test.
        Intent intent = new Intent().putExtra("videoUri", video == null ? null : video.getPath())
                .putExtra("isFromCamera", fromCamera);
        // setup brings the activity up to resumed and visible.
        return Robolectric.buildActivity(AudioActivity.class, intent).setup().visible().get();
    }

    private static View row(AudioActivity activity, int position) {
        // Lets the list's change animation end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.recycler_allSongs);
        // The row must be laid out; otherwise findViewHolderForAdapterPosition gives null and the
        // test fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags the thumb at value from to value to, in the bar's units (ms). */
    private static void drag(CrystalRangeSeekbar bar, float max, float from, float to) {
        // Takes a thumb radius of 10 dp at each end, so values map onto the width less two radii;
        // e.g. width 1000 px at density 1 gives span 980, and value 8000 of 16000 lands at x 500.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float span = bar.getWidth() - 2 * radius;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at from, move to to, up at to; all three events share one timestamp.
        float[] xs = {radius + from / max * span, radius + to / max * span, radius + to / max * span};
        for (int i = 0; i < 3; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], xs[i], y, 0));
        }
    }

    /** Taps the song row at position and its add button; returns the CutSongForPreview start. */
    private Intent tapAndAdd(AudioActivity activity, int position, float[] range) {
        row(activity, position).findViewById(R.id.inflate_allsong_row).performClick();
        View item = row(activity, position);
        assertTrue(activity.adapter.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, item.findViewById(R.id.linear_seek).getVisibility());
        if (range != null) {
            CrystalRangeSeekbar bar = item.findViewById(R.id.rangeSeekbar);
            // The bar's units are the player's duration in ms; the left thumb goes from 0 to
            // range[0] and the right from max to range[1].
            float max = activity.adapter.mediaPlayer.getDuration();
            drag(bar, max, 0, range[0]);
            drag(bar, max, max, range[1]);
        }
        item.findViewById(R.id.linear_add_audio).performClick();
        // getNextStartedService consumes the recorded start, so a later call sees only newer ones.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CutSongForPreview.class.getName(), start.getComponent().getClassName());
        return start;
    }

    /** The phone's part: starts the service. */
    private static void runCut(Intent start) {
        // startCommand(0, 1): no flags, start id 1.
        Robolectric.buildService(CutSongForPreview.class, start).create().startCommand(0, 1);
    }

    @Test
    public void listsSearchesPlaysAndCutsTheRangeOfALongSong() {
        File song = TestMedia.song("Music/Long Walk.mp3", 25);
        TestMedia.song("Music/Short Beep.mp3", 4);
        AudioActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.recycler_allSongs);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.relative_layout_error).getVisibility());
        // The phone filters on a worker thread; that part leaves the list shown alone.
        ReflectionHelpers.callInstanceMethod(activity.adapter.getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "BEEP"));
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.edit_query)).setText("BEEP");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        TextView name = row(activity, 0).findViewById(R.id.inflate_allsong_textsongname);
        assertEquals("Short Beep", name.getText().toString());
        ((EditText) activity.findViewById(R.id.edit_query)).setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The targets sit 20 ms past whole seconds, so rounding from pixels stays within the 0:02
        // and 0:16 labels and within the 50 ms the extras allow.
        Intent start = tapAndAdd(activity, 0, new float[]{2020, 16020});
        View item = row(activity, 0);
        assertEquals("0:02", ((TextView) item.findViewById(R.id.tv_min)).getText().toString());
        assertEquals("0:16", ((TextView) item.findViewById(R.id.tv_max)).getText().toString());
        assertEquals("0:14", ((TextView) item.findViewById(R.id.tv_diff)).getText().toString());
        assertEquals(song.getPath(), start.getStringExtra("audioUri"));
        assertEquals(video.getPath(), start.getStringExtra("videoUri"));
        assertEquals(2000, Long.parseLong(start.getStringExtra("startTime")), 50);
        assertEquals(16000, Long.parseLong(start.getStringExtra("endTime")), 50);

        runCut(start);
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("success", broadcasts.get(0).getStringExtra("status"));
        String cut = broadcasts.get(0).getStringExtra("outputpath");
        assertEquals(14, TestMedia.seconds(new File(cut)), 0.3);

        // The 25 s song covers the 10 s video, so the cut comes straight back to the activity,
        // which opens this dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Long Walk", ((TextView) dialog.findViewById(R.id.tv_songname)).getText().toString());
        // radioButton2 makes the result's operation "multiple".
        dialog.findViewById(R.id.radioButton2).performClick();
        dialog.findViewById(R.id.btn_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(cut, result.getStringExtra("audioUri"));
        assertEquals(video.getPath(), result.getStringExtra("videoUri"));
        assertEquals("multiple", result.getStringExtra("operation"));
    }

    @Test
    public void aSongShorterThanTheVideoIsLoopedByMergeAudio() throws Exception {
        TestMedia.song("Music/Short Beep.mp3", 4);
        AudioActivity activity = open(false);
        // A null range means no drag, so the cut spans the whole 4 s song.
        Intent start = tapAndAdd(activity, 0, null);
        assertEquals("0", start.getStringExtra("startTime"));
        assertEquals(4000, Long.parseLong(start.getStringExtra("endTime")), 200);
        runCut(start);
        // The 4 s cut can't cover the 10 s video, so the cut service starts MergeAudio instead of
        // broadcasting; the test waits for that start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent merge = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MergeAudio.class.getName(), merge.getComponent().getClassName());
        assertTrue(broadcasts.isEmpty());

        Robolectric.buildService(MergeAudio.class, merge).create().startCommand(0, 1);
        String cut = merge.getStringExtra("audioUri");
        // The list MergeAudio writes repeats the cut file; the line count times the cut's length
        // must reach the video's 10 s, e.g. 3 lines of 4 s.
        List<String> lines = Files.readAllLines(new File(MergeAudio.getTempTextFilePath()).toPath());
        for (String line : lines) {
            assertEquals("file '" + cut + "'", line);
        }
        assertTrue(lines.size() * TestMedia.seconds(new File(cut)) >= 10);
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("success", broadcasts.get(0).getStringExtra("status"));
        String merged = broadcasts.get(0).getStringExtra("outputpath");
        assertTrue(TestMedia.seconds(new File(merged)) >= 10);

        // Done is pressed without choosing a radio button; the result still carries the merged
        // file.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        assertEquals(merged, shadowOf(activity).getResultIntent().getStringExtra("audioUri"));
    }

    @Test
    public void theCameraFlowTakesTheCutBackAtOnce() {
        File song = TestMedia.song("Music/Short Beep.mp3", 4);
        video = null; // CameraActivity asks for the song before it records the video
        AudioActivity activity = open(true);
        runCut(tapAndAdd(activity, 0, null));
        waitFor(() -> !broadcasts.isEmpty());
        // In the camera flow no MergeAudio start follows and no dialog is needed: the activity
        // finishes on the broadcast alone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("success", broadcasts.get(0).getStringExtra("status"));
        String cut = broadcasts.get(0).getStringExtra("outputpath");
        assertEquals(4, TestMedia.seconds(new File(cut)), 0.3);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(cut, result.getStringExtra("audioUri"));
        assertNull(result.getStringExtra("videoUri"));
        // songPath carries the source song, which the camera result adds.
        assertEquals(song.getPath(), result.getStringExtra("songPath"));
    }

    @Test
    public void aSongGoneBeforeTheCutEndsInFail() {
        File song = TestMedia.song("Music/Long Walk.mp3", 25);
        AudioActivity activity = open(false);
        Intent start = tapAndAdd(activity, 0, null);
        // Deleted after the start was recorded, so the row is listed but the cut service finds no
        // file.
        song.delete();
        runCut(start);
        waitFor(() -> !broadcasts.isEmpty());
        // One more idle lets any second broadcast arrive before the test asserts that there is
        // exactly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("fail", broadcasts.get(0).getStringExtra("status"));
        assertNull(broadcasts.get(0).getStringExtra("outputpath"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A failed cut cancels the screen and shows this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There appears to be some issue"));
    }

    @Test
    public void noSongShowsTheErrorLayout() {
        AudioActivity activity = open(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_layout_error).getVisibility());
        // With no songs, no adapter is made, so typing a query must neither crash nor close the
        // screen.
        assertNull(activity.adapter);
        ((EditText) activity.findViewById(R.id.edit_query)).setText("x");
        assertFalse(activity.isFinishing());
    }
}
