/*
 * Checks My Studio (OutputActivity listing one bucket) and a result's ViewVideoActivity against
 * real files. setUp makes two results in AudioVideoMixer, with the first one made older, plus a
 * video in Movies that must not be listed. menu() picks an item from a row's popup menu, and
 * confirm() accepts the dialog that follows. assertSharesFile() and assertGone() check sharing
 * through a content URI, and removal from both disk and the MediaStore stub. Each
 * getNextStartedActivity pops one intent, so every action is checked right after it.
 */
package com.bravarel.audio.video;

import static com.bravarel.audio.video.BrowseTest.settle;
import static com.bravarel.audio.video.BrowseTest.tap;
import static com.bravarel.audio.video.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.PopupMenu;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.mixer.Activity.OutputActivity;
import com.bravarel.audio.video.mixer.Activity.PlayerActivity;
import com.bravarel.audio.video.mixer.Activity.ViewVideoActivity;

import host.MediaInfoStub;
import host.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** My Studio (the results in AudioVideoMixer), its row menu, and a result's own screen. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private File first;
    private File second;

    @Before
    public void setUp() {
        MediaInfoStub.install();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // FileProvider caches its roots for the JVM; each test has another external storage directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        first = TestMedia.video("AudioVideoMixer/AudioVideoMixer1.mp4", 1.5);
        second = TestMedia.video("AudioVideoMixer/AudioVideoMixer2.mp4", 1.5);
        // Backdates first by 100 s, so a newest-first list shows second in row 0 and first in row
        // 1.
        first.setLastModified(System.currentTimeMillis() - 100_000);
        // Lies outside the AudioVideoMixer bucket, so the list must hold only two rows.
        TestMedia.video("Movies/other.mp4", 1.5);
    }

    @Test
    public void myStudioListsResultsAndItsMenuEditsSharesAndDeletes() throws Exception {
        OutputActivity studio = Robolectric.buildActivity(OutputActivity.class,
                new Intent().putExtra("bucketName", "AudioVideoMixer")).setup().get();
        RecyclerView list = studio.findViewById(R.id.rv_video);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("AudioVideoMixer2.mp4", text(list, 0, R.id.title));
        assertEquals("AudioVideoMixer1.mp4", text(list, 1, R.id.title));
        // A 1.5 s video is shown as "0:01".
        assertEquals("0:01", text(list, 1, R.id.duration));

        tap(list, 1);
        Intent view = shadowOf(studio).getNextStartedActivity();
        assertEquals(ViewVideoActivity.class.getName(), view.getComponent().getClassName());
        // Tapping row 1 opens that row's own file, the older one.
        assertEquals(first.getPath(), view.getStringExtra("path"));

        menu(list, 1, R.id.itemEdit);
        Intent edit = shadowOf(studio).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first.getPath(), edit.getStringExtra("path"));

        menu(list, 1, R.id.itemShare);
        assertSharesFile(studio, first);

        // Deletes row 0 (second) and checks that first survives and the list shrinks to one row.
        menu(list, 0, R.id.itemDelete);
        confirm();
        assertGone(studio, second);
        assertTrue(first.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // The row that moved up is deleted through its own menu, not the removed one's.
        menu(list, 0, R.id.itemDelete);
        confirm();
        assertGone(studio, first);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void resultScreenPlaysSharesAndDeletes() throws Exception {
        ViewVideoActivity screen = Robolectric.buildActivity(ViewVideoActivity.class,
                new Intent().putExtra("path", first.getPath())).setup().get();
        // settle() lets the video start before isPlaying is read.
        settle();
        VideoView video = screen.findViewById(R.id.videoplayer);
        assertTrue(video.isPlaying());

        screen.findViewById(R.id.img_share).performClick();
        settle();
        assertSharesFile(screen, first);

        screen.findViewById(R.id.img_delete).performClick();
        confirm();
        assertGone(screen, first);
        assertTrue(second.exists());
        // Deleting from the result screen also closes it.
        assertTrue(screen.isFinishing());
    }

    /** Opens the row's more menu and picks an item, as a tap on it does. */
    private static void menu(RecyclerView list, int position, int item) {
        BrowseTest.row(list, position).itemView.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns true only if an item with that id was found and handled.
        assertTrue(popup.getMenu().performIdentifierAction(item, 0));
        settle();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog may be either AlertDialog class; either way the positive button confirms.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    /** A chooser for a video/mp4 SEND whose stream a receiving app can open: the file, by name and size. */
    private static void assertSharesFile(Activity activity, File file) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is read back through the content resolver, and its name and size must match
        // the file, just as a receiving app would see them.
        try (Cursor c = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static void assertGone(Activity activity, File file) {
        assertFalse(file.exists());
        // The MediaStore row with this _data path must be gone as well as the file.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_data=?", new String[]{file.getPath()}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
