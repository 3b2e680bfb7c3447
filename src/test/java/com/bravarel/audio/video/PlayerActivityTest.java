/*
 * Checks PlayerActivity under Robolectric: playback of the path extra, the position labels and
 * seek bar, and the hand-off through AudioActivity to a preview screen. setUp writes a 3-second
 * clip and a 2-second cut file. play builds the screen and idles the main looper. pickAudio
 * answers the pick request with the cut and an operation name. Each completed pick finishes the
 * player, so every further pick needs a freshly built one.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import com.bravarel.audio.video.mixer.Activity.AudioActivity;
import com.bravarel.audio.video.mixer.Activity.PlayerActivity;
import com.bravarel.audio.video.mixer.Activity.PreviewAddSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.PreviewOriginalPlusSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.SegmentActivity;

import host.MediaInfoStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private File clip;
    private File cut;

    @Before
    public void setUp() {
        MediaInfoStub.install();
        clip = TestMedia.video("Movies/clip.mp4", 3);
        cut = TestMedia.song("AudioVideoMixer/cut.mp3", 2);
    }

    private PlayerActivity play(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("path", path);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // idle() runs the tasks already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Taps "Add Audio" and hands back what AudioActivity returns for the operation (null: the pick is cancelled). */
    private Intent pickAudio(PlayerActivity player, String operation) {
        player.findViewById(R.id.linear_add_audio).performClick();
        shadowOf(player).getNextStartedActivity();
        ShadowActivity.IntentForResult pick = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(AudioActivity.class.getName(), pick.intent.getComponent().getClassName());
        // 627 is the request code the player uses for the audio pick, so the answer is matched to
        // this request.
        assertEquals(627, pick.requestCode);
        assertEquals(clip.getPath(), pick.intent.getStringExtra("videoUri"));
        Intent result = new Intent(pick.intent).putExtra("audioUri", cut.getPath()).putExtra("operation", operation);
        // With no operation the answer is RESULT_CANCELED with no data.
        shadowOf(player).receiveResult(pick.intent, operation == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                operation == null ? null : result);
        // Null when the answer opened nothing.
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void playsThePathAndOpensThePreviewTheOperationNames() {
        PlayerActivity player = play(clip.getPath());
        VideoView video = player.findViewById(R.id.videoView1);
        assertTrue(video.isPlaying());
        // A 3-second clip shows its length as 0:03.
        assertEquals("0:03", ((TextView) player.findViewById(R.id.mplayer_maxpos)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms the position reads 0:01, so the label shows whole elapsed seconds.
        assertEquals("0:01", ((TextView) player.findViewById(R.id.mplayer_curpos)).getText().toString());
        player.seekBar.setProgress(2500);
        // setProgress alone reports the change as not from the user, so onProgressChanged is
        // called with fromUser true; 2500 ms then reads 0:02.
        player.onProgressChanged(player.seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0:02", ((TextView) player.findViewById(R.id.mplayer_curpos)).getText().toString());

        Class<?>[] screens = {PreviewAddSelectedAudioActivity.class, PreviewOriginalPlusSelectedAudioActivity.class, SegmentActivity.class};
        // Operation names pair with screens by index: single, multiple and segment.
        String[] operations = {"single", "multiple", "segment"};
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                // The previous pass finished this player, so each later operation needs a new
                // screen.
                player = play(clip.getPath());
            }
            Intent preview = pickAudio(player, operations[i]);
            // Playback stops before the preview opens.
            assertFalse(((VideoView) player.findViewById(R.id.videoView1)).isPlaying());
            assertEquals(screens[i].getName(), preview.getComponent().getClassName());
            assertEquals(clip.getPath(), preview.getStringExtra("videoUri"));
            assertEquals(cut.getPath(), preview.getStringExtra("audioUri"));
            assertTrue(player.isFinishing());
        }
    }

    /** Once the screen is gone, the seek bar's 100 ms updates stop. */
    @Test
    public void closingStopsTheProgressUpdates() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("path", clip.getPath());
        Robolectric.buildActivity(PlayerActivity.class, intent).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // An empty schedule after 300 ms means no update task survived destroy.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void noPathToastsAndCloses() {
        // With no path extra the screen shows a toast and finishes at once.
        PlayerActivity player = play(null);
        assertEquals("Some error occur please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void cancelledPickKeepsThePlayerOpen() {
        PlayerActivity player = play(clip.getPath());
        // A cancelled pick starts nothing, and the player stays open.
        assertNull(pickAudio(player, null));
        assertFalse(player.isFinishing());
    }
}
