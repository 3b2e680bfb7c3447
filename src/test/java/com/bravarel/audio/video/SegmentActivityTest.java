package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bravarel.audio.video.mixer.Activity.LauncherScreen;
import com.bravarel.audio.video.mixer.Activity.SegmentActivity;
import com.bravarel.audio.video.mixer.Activity.ViewVideoActivity;
import com.bravarel.audio.video.mixer.rangeseekbar.WindowedSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.MediaInfoStub;
import host.MediaStoreStub;

/** SegmentActivity: the new sound goes into the window chosen on the bar. */
@RunWith(RobolectricTestRunner.class)
public class SegmentActivityTest {

    private File video, song;

    @Before
    public void setUp() {
        MediaInfoStub.install();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        video = TestMedia.video("DCIM/clip.mp4", 10);
        song = TestMedia.song("Music/song.mp3", 25);
        Robolectric.buildActivity(LauncherScreen.class).setup();
    }

    private static void touch(WindowedSeekBar bar, int action, float x) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    @Test
    public void doneAddsTheNewSoundInTheChosenWindow() throws Exception {
        SegmentActivity activity = PreviewScreensTest.open(SegmentActivity.class, video, song);
        TextView left = activity.findViewById(R.id.videorage_leftthumb_time);
        TextView right = activity.findViewById(R.id.videorage_rightthumb_time);
        assertEquals("0:00", left.getText().toString());
        assertEquals("0:10", right.getText().toString());

        WindowedSeekBar bar = activity.findViewById(R.id.windowedseekbar);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth1() / 4f);
        assertEquals("0:02", left.getText().toString());
        assertEquals(0, activity.audioStartTime);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth1() / 4f);
        assertEquals(activity.totalDuration / 4, activity.audioStartTime, 1);
        assertEquals("0:10", right.getText().toString());

        Intent service = PreviewScreensTest.pressDone(activity);
        assertEquals("segments", service.getStringExtra("flag"));
        assertEquals("2", service.getStringExtra("mintime"));
        assertEquals("10", service.getStringExtra("maxvalue"));
        Intent next = PreviewScreensTest.runJob(activity, service);
        assertEquals(ViewVideoActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("path"));
        assertEquals("video,audio", TestMedia.streams(out));
        assertEquals(10, TestMedia.seconds(out), 0.5);
        // The video's own 440 Hz before the window, the new 660 Hz in it.
        assertTrue(AddExternalAudioTest.level(out, 440, 0.2, 1.5) > AddExternalAudioTest.level(out, 660, 0.2, 1.5) + 20);
        assertTrue(AddExternalAudioTest.level(out, 660, 3, 6) > AddExternalAudioTest.level(out, 440, 3, 6) + 20);
    }

    @Test
    public void failedJobShowsTheToastAndLeavesNoVideo() throws Exception {
        // A 3gp saved as .mp4: its h263 picture can't be copied into the mp4, after ffmpeg has made the file.
        File old = TestMedia.ffmpeg(TestMedia.external("DCIM/old.mp4"), "-i", video.getPath(), "-c:v", "h263", "-s", "176x144",
                "-c:a", "aac", "-f", "3gp");
        SegmentActivity activity = PreviewScreensTest.open(SegmentActivity.class, old, song);
        assertNull(PreviewScreensTest.runJob(activity, PreviewScreensTest.pressDone(activity)));
        assertEquals("There appears to be some issue with this file.\n Please try with another File.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestMedia.external("AudioVideoMixer").listFiles(f -> f.getName().endsWith(".mp4")).length);
    }
}
