/*
 * Drives the three preview screens end to end under Robolectric, with real ffmpeg output checked
 * afterwards. open() starts a screen on a video path and a song path. pressDone() clicks Done and
 * captures the AddExternalAudio service intent. runJob() runs that service, waits until the screen
 * has finished and ffmpeg is idle, and returns whatever screen was opened. The video carries a 440
 * Hz tone and the song a 660 Hz tone, so comparing the two tones' levels shows which sound landed
 * where. The failure tests give an h263 input and expect a toast, no next screen and no mp4 left
 * behind.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravarel.audio.video.mixer.Activity.LauncherScreen;
import com.bravarel.audio.video.mixer.Activity.PreviewAddSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.PreviewOriginalPlusSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.SegmentActivity;
import com.bravarel.audio.video.mixer.Activity.ViewVideoActivity;
import com.bravarel.audio.video.mixer.ffmpeg.AddExternalAudio;
import com.bravarel.audio.video.mixer.rangeseekbar.WindowedSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import host.MediaInfoStub;
import host.MediaStoreStub;

/** The three preview screens' Done: AddExternalAudio makes the mp4 and the result screen opens on it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewScreensTest {

    /**
     * Remade in setUp for every test: a 10 s video with a 440 Hz tone and a 25 s song at 660 Hz.
     * The song outlasts the video, so the video's length bounds the output.
     */
    private File video, song;

    @Before
    public void setUp() {
        MediaInfoStub.install();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        video = TestMedia.video("DCIM/clip.mp4", 10);
        song = TestMedia.song("Music/song.mp3", 25);
        Robolectric.buildActivity(LauncherScreen.class).setup();
    }

    /** The screen opened on the video and the song, its video prepared. */
    static <T extends Activity> T open(Class<T> screen, File video, File song) {
        // The extras carry plain file paths under the keys "videoUri" and "audioUri", the same
        // keys destroyedScreensStopTheirUpdatesAndReleaseTheSong builds by hand.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs the work the screen posted during setup, so callers get a
        // screen whose video is already prepared.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses Done and returns the service it starts. */
    static Intent pressDone(Activity activity) {
        activity.findViewById(R.id.btn_done).performClick();
        // getNextStartedService pops the oldest recorded start. If Done started nothing, it
        // returns null and the next line fails the test with a NullPointerException.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AddExternalAudio.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /** Runs the service as the phone would, until the screen closes; returns what it opened (null: nothing). */
    static Intent runJob(Activity activity, Intent service) throws InterruptedException {
        // Runs the captured intent the way the system would start the service.
        AddExternalAudioTest.start(service);
        // Both conditions are needed: the screen finishing alone does not show that the ffmpeg
        // command has stopped.
        AudioActivityTest.waitFor(() -> activity.isFinishing() && !MergerApplication.getInstance().getFFmpeg().isFFmpegCommandRunning());
        // The pause gives background threads time to post their last callbacks, so the idle()
        // below runs them before the started activity is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was opened, which is what the failure tests assert.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void doneMakesTheVideoWithTheNewSound() throws Exception {
        PreviewAddSelectedAudioActivity activity = open(PreviewAddSelectedAudioActivity.class, video, song);
        Intent next = runJob(activity, pressDone(activity));
        assertEquals(ViewVideoActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("path"));
        // The result must sit directly in AudioVideoMixer on external storage.
        assertEquals(new File(TestMedia.external("AudioVideoMixer"), out.getName()), out);
        // One video and one audio stream: the song replaces the video's sound rather than adding a
        // second audio track.
        assertEquals("video,audio", TestMedia.streams(out));
        // The output keeps the 10 s of the video, not the 25 s of the song, within half a second.
        assertEquals(10, TestMedia.seconds(out), 0.5);
        // Between 1 s and 8 s the song's 660 Hz tone must exceed the video's 440 Hz tone by more
        // than 20, so the original sound is gone.
        assertTrue(AddExternalAudioTest.level(out, 660, 1, 8) > AddExternalAudioTest.level(out, 440, 1, 8) + 20);
    }

    @Test
    public void failedJobShowsTheToastAndLeavesNoVideo() throws Exception {
        // An old phone's 3gp: its h263 picture can't be copied into the mp4, after ffmpeg has made the file.
        File old = TestMedia.ffmpeg(TestMedia.external("DCIM/old.3gp"), "-i", video.getPath(), "-c:v", "h263", "-s", "176x144", "-c:a", "aac");
        PreviewAddSelectedAudioActivity activity = open(PreviewAddSelectedAudioActivity.class, old, song);
        // On failure no result screen may open.
        assertNull(runJob(activity, pressDone(activity)));
        assertEquals("There appears to be some issue with this file.\n Please try with another File.", ShadowToast.getTextOfLatestToast());
        // Any partial mp4 that ffmpeg wrote before failing must have been deleted.
        assertEquals(0, TestMedia.external("AudioVideoMixer").listFiles(f -> f.getName().endsWith(".mp4")).length);
    }

    @Test
    public void doneMixesBothSoundsAtTheChosenBalance() throws Exception {
        PreviewOriginalPlusSelectedAudioActivity activity = open(PreviewOriginalPlusSelectedAudioActivity.class, video, song);
        // The balance slid to 30 and let go.
        SeekBar balance = activity.findViewById(R.id.volume_seek);
        // The point 30% along the track between the paddings. For example, 10 px of padding on
        // each side and a width of 220 give x = 10 + 200 × 0.3 = 70.
        float x = balance.getPaddingLeft() + (balance.getWidth() - balance.getPaddingLeft() - balance.getPaddingRight()) * 0.3f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same point form a whole drag that ends in a release.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            balance.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, balance.getHeight() / 2f, 0));
        }
        // Confirms the touch mapped to 30 before Done reads the balance.
        assertEquals(30, balance.getProgress());
        Intent next = runJob(activity, pressDone(activity));
        assertEquals(ViewVideoActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("path"));
        assertEquals("video,audio", TestMedia.streams(out));
        // The new sound at 0.3 and the video's own at 0.7: 20 log10(0.3 / 0.7) = -7.4 dB apart.
        assertEquals(-7.4, AddExternalAudioTest.level(out, 660, 1, 8) - AddExternalAudioTest.level(out, 440, 1, 8), 1.5);
    }

    /**
     * Every event gets the same timestamp, and y = 10 places it on the bar's height.
     */
    private static void touch(WindowedSeekBar bar, int action, float x) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    @Test
    public void doneAddsTheNewSoundInTheChosenWindow() throws Exception {
        SegmentActivity activity = open(SegmentActivity.class, video, song);
        TextView left = activity.findViewById(R.id.videorage_leftthumb_time);
        TextView right = activity.findViewById(R.id.videorage_rightthumb_time);
        assertEquals("0:00", left.getText().toString());
        assertEquals("0:10", right.getText().toString());

        WindowedSeekBar bar = activity.findViewById(R.id.windowedseekbar);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // A quarter of width1 moves the left thumb to 2.5 s of the 10 s video; the label shows
        // whole seconds, hence "0:02".
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth1() / 4f);
        assertEquals("0:02", left.getText().toString());
        // audioStartTime still reads 0 while the thumb is held: it changes only on release.
        assertEquals(0, activity.audioStartTime);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth1() / 4f);
        // After the release it equals a quarter of totalDuration, within 1.
        assertEquals(activity.totalDuration / 4, activity.audioStartTime, 1);
        // The right thumb was never touched and stays at the video's end.
        assertEquals("0:10", right.getText().toString());

        Intent service = pressDone(activity);
        // The "segments" flag and the whole-second window bounds travel as strings: the 2.5..10 s
        // window arrives as "2" and "10".
        assertEquals("segments", service.getStringExtra("flag"));
        assertEquals("2", service.getStringExtra("mintime"));
        assertEquals("10", service.getStringExtra("maxvalue"));
        Intent next = runJob(activity, service);
        assertEquals(ViewVideoActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("path"));
        assertEquals("video,audio", TestMedia.streams(out));
        assertEquals(10, TestMedia.seconds(out), 0.5);
        // The video's own 440 Hz before the window, the new 660 Hz in it.
        assertTrue(AddExternalAudioTest.level(out, 440, 0.2, 1.5) > AddExternalAudioTest.level(out, 660, 0.2, 1.5) + 20);
        // Inside the window, from 3 s to 6 s, the song's tone must dominate by more than 20.
        assertTrue(AddExternalAudioTest.level(out, 660, 3, 6) > AddExternalAudioTest.level(out, 440, 3, 6) + 20);
    }

    @Test
    public void failedSegmentJobShowsTheToastAndLeavesNoVideo() throws Exception {
        // A 3gp saved as .mp4: its h263 picture can't be copied into the mp4, after ffmpeg has made the file.
        File old = TestMedia.ffmpeg(TestMedia.external("DCIM/old.mp4"), "-i", video.getPath(), "-c:v", "h263", "-s", "176x144",
                "-c:a", "aac", "-f", "3gp");
        SegmentActivity activity = open(SegmentActivity.class, old, song);
        // As in the 3gp case, a failure must open nothing.
        assertNull(runJob(activity, pressDone(activity)));
        assertEquals("There appears to be some issue with this file.\n Please try with another File.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestMedia.external("AudioVideoMixer").listFiles(f -> f.getName().endsWith(".mp4")).length);
    }

    @Test
    public void balanceLabelsFollowTheMix() {
        PreviewOriginalPlusSelectedAudioActivity activity = open(PreviewOriginalPlusSelectedAudioActivity.class, video, song);
        // At 30 the export mixes the new sound at 0.3 and the video's own at 0.7 (see above).
        ((SeekBar) activity.findViewById(R.id.volume_seek)).setProgress(30);
        // The song label shows the progress and the video label shows 100 minus it.
        assertEquals("30%", ((TextView) activity.findViewById(R.id.audio_volume)).getText().toString());
        assertEquals("70%", ((TextView) activity.findViewById(R.id.video_volume)).getText().toString());
    }

    @Test
    public void pollsWithoutAProgressTimeCloseTheFile() throws Exception {
        PreviewOriginalPlusSelectedAudioActivity activity = open(PreviewOriginalPlusSelectedAudioActivity.class, video, song);
        File progress = TestMedia.external("progress.txt");
        Files.write(progress.toPath(), "progress=continue\n".getBytes());
        // Counts this process's open descriptors through /proc/self/fd, which exists only on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        // Fifty polls of a file with no time line. A leak of one descriptor per poll would add 50,
        // far past the allowance of fewer than 25 new ones.
        for (int i = 0; i < 50; i++) {
            activity.parseProgressFile(progress.getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    @Test
    public void cancelEndsTheJobAndClosesTheScreenWithoutAResult() {
        // getNextStartedActivity pops one intent per call, so each screen's check sees only what
        // that screen started.
        for (Class<? extends Activity> screen : Arrays.asList(PreviewAddSelectedAudioActivity.class,
                PreviewOriginalPlusSelectedAudioActivity.class, SegmentActivity.class)) {
            Activity activity = open(screen, video, song);
            pressDone(activity);
            // Cancel is in the dialog that Done shows.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
            AudioActivityTest.waitFor(activity::isFinishing);
            // After a cancel, no result screen may be opened.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void withoutAnAdObjectTheResultStillOpens() throws Exception {
        // The static stays null for all three screens in the loop below.
        LauncherScreen.interstitialAd = null;
        for (Class<? extends Activity> screen : Arrays.asList(PreviewAddSelectedAudioActivity.class,
                PreviewOriginalPlusSelectedAudioActivity.class, SegmentActivity.class)) {
            Activity activity = open(screen, video, song);
            Intent next = runJob(activity, pressDone(activity));
            // The message names the failing screen, and a null result is mapped to null so the
            // assertion reports it instead of throwing.
            assertEquals(screen.getSimpleName(), ViewVideoActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void destroyedScreensStopTheirUpdatesAndReleaseTheSong() {
        // Each row holds a screen class, the name of its Handler field and the name of its
        // periodic Runnable field. These are read by reflection, so renaming a field breaks this
        // test.
        Object[][] screens = {{PreviewAddSelectedAudioActivity.class, "seekHandler", "seekUpdater"},
                {PreviewOriginalPlusSelectedAudioActivity.class, "handler", "progressUpdater"},
                {SegmentActivity.class, "progressUpdateHandler", "positionUpdater"}};
        for (Object[] screen : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) screen[0])
                    .putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen[0], intent).setup();
            // 300 ms lets each screen post its updater at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Handler handler = ReflectionHelpers.getField(controller.get(), (String) screen[1]);
            Runnable updater = ReflectionHelpers.getField(controller.get(), (String) screen[2]);
            MediaPlayer player = ReflectionHelpers.getField(controller.get(), "audioPlayer");
            // The updater must be pending before destroy, or the check after destroy would prove
            // nothing.
            assertTrue(handler.hasCallbacks(updater));
            controller.pause().stop().destroy();
            assertFalse(screen[0].toString(), handler.hasCallbacks(updater));
            // A screen may leave audioPlayer null. When one exists, destroying the screen must
            // release it, which puts it in the END state.
            if (player != null) {
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        }
    }

    @Test
    public void aSongThatCannotBeOpenedIsNotStartedInTheWindow() {
        // With EMULATE, an invalid call moves the shadow player into its error state instead of
        // throwing, so an unprepared start would show as a state change.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The song path points to a file that was never created.
        SegmentActivity activity = open(SegmentActivity.class, video, TestMedia.external("Music/gone.mp3"));
        activity.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MediaPlayer player = ReflectionHelpers.getField(activity, "audioPlayer");
        // Started unprepared it would go to the error state, as start() reports an error on the phone.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }
}
