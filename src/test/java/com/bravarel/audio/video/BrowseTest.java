/*
 * Drives the browsing screens under Robolectric. Each test writes media with TestMedia, builds a
 * screen, and reads and taps its RecyclerView rows. It then checks the Intent the screen started,
 * through the activity's shadow. setUp installs MediaInfoStub and registers MediaStoreStub under
 * "media", the MediaStore authority, before any screen is built. The static helpers at the end
 * share one rule: row settles the main looper before looking up a view holder, so text, tap and
 * titles only ever see laid-out rows. waitFor polls for results that the app produces off the main
 * thread.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.mixer.Activity.BucketActivity;
import com.bravarel.audio.video.mixer.Activity.CameraActivity;
import com.bravarel.audio.video.mixer.Activity.LauncherScreen;
import com.bravarel.audio.video.mixer.Activity.OutputActivity;
import com.bravarel.audio.video.mixer.Activity.PlayerActivity;
import com.bravarel.audio.video.mixer.Activity.SearchVideoActivity;
import com.bravarel.audio.video.mixer.Activity.VideoActivity;

import host.MediaInfoStub;
import host.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The launcher, the video folders, a folder's videos and the search over all videos. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        MediaInfoStub.install();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @Test
    public void launcherOpensFoldersCameraAndMyStudio() {
        // setup() runs create, start, resume and visible, so the buttons respond to clicks at
        // once.
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        launcher.findViewById(R.id.btn_videos).performClick();
        // getNextStartedActivity pops the oldest recorded start, so each click is checked against
        // the single Intent it produced.
        assertEquals(BucketActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.btn_studio).performClick();
        Intent studio = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OutputActivity.class.getName(), studio.getComponent().getClassName());
        // The studio button reuses OutputActivity with the fixed bucketName "AudioVideoMixer", the
        // same folder name other tests write under external storage.
        assertEquals("AudioVideoMixer", studio.getStringExtra("bucketName"));
    }

    @Test
    public void bucketsListOneRowPerFolderAndOpenTheFolder() {
        // Two files in Movies and one in Trip must collapse to two rows, one per folder; a row per
        // file would fail the size check.
        TestMedia.video("Movies/a.mp4", 1.5);
        TestMedia.video("Movies/b.mp4", 1.5);
        TestMedia.video("Trip/c.mp4", 1.5);
        BucketActivity buckets = Robolectric.buildActivity(BucketActivity.class).setup().get();
        RecyclerView list = buckets.findViewById(R.id.rv_bucket);
        List<String> names = titles(list);
        assertEquals(2, names.size());
        assertTrue(names.contains("Movies") && names.contains("Trip"));
        // indexOf is used because the order of folder rows is not asserted.
        tap(list, names.indexOf("Trip"));
        Intent open = shadowOf(buckets).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Trip", open.getStringExtra("bucketName"));
    }

    @Test
    public void folderListsNewestFirstWithDurationsAndOpensOnlyVideosOfASecond() {
        File old = TestMedia.video("Movies/long.mp4", 2);
        File recent = TestMedia.video("Movies/short.mp4", 0.5);
        // This file sits in another folder and must not be listed, since only the "Movies" bucket
        // from the extra is shown; hence a count of 2.
        TestMedia.video("Other/elsewhere.mp4", 2);
        // Without pushing long.mp4 100000 ms into the past, both files could share a timestamp and
        // leave the newest-first order undecided.
        old.setLastModified(System.currentTimeMillis() - 100_000);
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("bucketName", "Movies")).setup().get();
        RecyclerView list = videos.findViewById(R.id.rv_video);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(recent.getPath(), text(list, 0, R.id.title));
        // Durations read minutes:seconds in whole seconds: 0.5 s shows 0:00 and 2 s shows 0:02.
        assertEquals("0:00", text(list, 0, R.id.duration));
        assertEquals(old.getPath(), text(list, 1, R.id.title));
        assertEquals("0:02", text(list, 1, R.id.duration));

        // Row 1 is the 2-second file, which passes the one-second minimum, so it opens
        // PlayerActivity with its path.
        tap(list, 1);
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(old.getPath(), play.getStringExtra("path"));

        // The 0.5-second file fails the minimum, so nothing is started and an alert gives the
        // reason.
        tap(list, 0);
        assertNull(shadowOf(videos).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Video should be more than 1 second.", shadowOf(dialog).getMessage().toString());

        videos.findViewById(R.id.img_search).performClick();
        assertEquals(SearchVideoActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchNarrowsAsTextIsTypedAndOpensTheMatch() {
        // Cat_Walk and cat_nap both have to match "cat" despite the capital letter, while dog
        // never matches.
        File walk = TestMedia.video("Movies/Cat_Walk.mp4", 1.5);
        TestMedia.video("Trip/cat_nap.mp4", 1.5);
        TestMedia.video("Trip/dog.mp4", 1.5);
        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.rv_video);
        EditText input = search.findViewById(R.id.edt_search);
        assertEquals(3, list.getAdapter().getItemCount());
        // The phone filters on a worker thread; that part leaves the list shown alone.
        ReflectionHelpers.callInstanceMethod(search.searchAdapter.getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "cat"));
        assertEquals(3, list.getAdapter().getItemCount());
        // Typing starts filtering that completes asynchronously, so the count is polled with
        // waitFor rather than read after one settle.
        input.append("cat");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // "cat" plus "_w" gives "cat_w", which only Cat_Walk.mp4 contains.
        input.append("_w");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Search rows show the bare file name, unlike the folder screen's full path, yet the tap
        // still hands over the full path.
        assertEquals("Cat_Walk.mp4", text(list, 0, R.id.title));
        tap(list, 0);
        assertEquals(walk.getPath(), shadowOf(search).getNextStartedActivity().getStringExtra("path"));
        // Clearing the text brings back all three videos.
        input.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    /** Runs the main looper (layouts and posted work) for a moment. */
    static void settle() {
        // idleFor advances the clock 100 ms and runs delayed tasks that fall due within it, not
        // only tasks already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Fails once 20 s of real time pass. Each pass idles the main looper so results posted back
     * from worker threads are applied, then sleeps 20 ms so those threads can progress. A final
     * settle lets the layout catch up with the data change that met the condition.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        settle();
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row, so
        // the settle first lets pending layout attach new rows.
        return list.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).itemView.findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        // The settle after the click runs the work the click posted before the test inspects
        // started activities.
        row(list, position).itemView.performClick();
        settle();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads every row in adapter order; each text call settles the looper again.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(list, i, R.id.title));
        }
        return titles;
    }
}
