/*
 * Exercises CameraActivity under Robolectric with the camera, recorder and media player shadows.
 * setUp gives the device a back camera at id 0 with a 480p profile. Each test then follows the
 * order the screen needs: pick a song through AudioActivity's result, tap capture to start
 * recording, then stop by a second tap, by the song ending, or by pausing. assertPreview checks
 * the one exit every finished recording shares. controller keeps the screen built by
 * cameraWithSong so a test can drive its lifecycle.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravarel.audio.video.mixer.Activity.AudioActivity;
import com.bravarel.audio.video.mixer.Activity.CameraActivity;
import com.bravarel.audio.video.mixer.Activity.PreviewAddSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Utils.CameraPreview;

import host.MediaInfoStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** The phone's part: a back camera with a 480p recording profile. */
    @Before
    public void setUp() {
        MediaInfoStub.install();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The profile for camera 0 at QUALITY_480P: MPEG-4 with H.264 at 1000000 bit/s, 15 fps and
        // 640x480, plus AAC at 128000 bit/s, one channel and 44100 Hz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 15,
                640, 480, MediaRecorder.AudioEncoder.AAC, 128000, 1, 44100));
    }

    /**
     * Only cameraWithSong sets this; pick on its own leaves it pointing at the screen built
     * earlier.
     */
    private ActivityController<CameraActivity> controller;

    /** Opens the camera and picks the song through onSelectAudio, handing back AudioActivity's camera result. */
    private CameraActivity cameraWithSong(File song) {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        return pick(controller.get(), song);
    }

    private static CameraActivity pick(CameraActivity camera, File song) {
        camera.findViewById(R.id.select_audio_layout).performClick();
        // Consumes this launch's entry from the plain started-activity queue, so a later
        // getNextStartedActivity returns the screen opened after the pick.
        shadowOf(camera).getNextStartedActivity();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(AudioActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("isFromCamera", false));
        // The answer copies the request and adds audioUri, a cut file, and songPath, the full
        // song.
        Intent result = new Intent(pick.intent).putExtra("audioUri", TestMedia.external("AudioVideoMixer/cut.mp3").getPath())
                .putExtra("songPath", song.getPath());
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("Audio Selected- Record Video", ((TextView) camera.findViewById(R.id.tv_selected_audio)).getText().toString());
        return camera;
    }

    /** Taps capture; the phone's recorder writes the recording where it was told: here ffmpeg does. */
    private File record(CameraActivity camera, File song) {
        // Idling 300 ms lets the song start and the seek bar's periodic updates push its progress
        // above zero.
        camera.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, camera.audioSeekBar.getVisibility());
        // The seek bar counts milliseconds of the song, so a 60-second song gives a maximum of
        // 60000.
        assertEquals(Math.round(TestMedia.seconds(song) * 1000), camera.audioSeekBar.getMax());
        assertTrue(camera.audioSeekBar.getProgress() > 0);
        ShadowMediaRecorder recorder = shadowOf(camera.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // ffmpeg writes a 2-second 160x120 test pattern at 15 fps in H.264 to the recorder's
        // output path. Later checks therefore have a real file to find.
        return TestMedia.ffmpeg(new File(recorder.getOutputPath()), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
    }

    private static void assertPreview(CameraActivity camera, File recording, File song) {
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PreviewAddSelectedAudioActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(recording.getPath(), preview.getStringExtra("videoUri"));
        assertEquals(song.getPath(), preview.getStringExtra("audioUri"));
        // The preview receives the full song path, not the cut, along with the recording.
        assertTrue(preview.getBooleanExtra("isFromCamera", false));
        assertTrue(recording.isFile());
        // Every finished recording releases the recorder, leaving mediaRecorder null, and finishes
        // the camera screen.
        assertNull(camera.mediaRecorder);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void recordsWithTheChosenSongAndStoppingOpensThePreview() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Capture before any song is picked only shows a toast, with no recorder and no exit.
        camera.findViewById(R.id.button_capture).performClick();
        assertEquals("Please Select Audio!", ShadowToast.getTextOfLatestToast());
        assertNull(camera.mediaRecorder);
        assertFalse(camera.isFinishing());

        File song = TestMedia.song("Music/song.mp3", 60);
        camera = cameraWithSong(song);
        File recording = record(camera, song);
        // Recordings land in the folder named by gallery_CamerarecordingsfolderName, directly
        // under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), camera.getString(R.string.gallery_CamerarecordingsfolderName)),
                recording.getParentFile());
        // A second tap on capture stops the recording.
        camera.findViewById(R.id.button_capture).performClick();
        assertPreview(camera, recording, song);
    }

    @Test
    public void theSongEndingStopsTheRecording() {
        // The 2-second song runs out during recording, and that alone must stop it and finish the
        // screen; waitFor polls until it does.
        File song = TestMedia.song("Music/short.mp3", 2);
        CameraActivity camera = cameraWithSong(song);
        File recording = record(camera, song);
        AudioActivityTest.waitFor(camera::isFinishing);
        assertPreview(camera, recording, song);
    }

    /** Pausing mid-recording ends it (the recorder and camera are let go) and the seek bar's updates; after resume the next tap records again, with the song. */
    @Test
    public void pausingMidRecordingEndsItAndTheNextTapRecordsAgain() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a phone: a player used out of turn (start after stop) errs instead of playing.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        File song = TestMedia.song("Music/song.mp3", 60);
        CameraActivity camera = cameraWithSong(song);
        record(camera, song);
        // Pausing ends the recording and must cancel every delayed task, as the empty schedule
        // after 300 ms of idling shows.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        controller.resume();
        // The song picked before the pause is kept, so the second record needs no new pick.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.select_audio_layout).getVisibility());
        File recording = record(camera, song);
        // The player created at the pick plays again. Under EMULATE, starting a stopped player
        // would leave it in ERROR rather than STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        camera.findViewById(R.id.button_capture).performClick();
        assertPreview(camera, recording, song);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Stopping with a tap also leaves no delayed task behind.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    /** Each pick's player is released once a new song replaces it, and the last one when the screen goes. */
    @Test
    public void anotherSongOrLeavingReleasesTheEarlierPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File song = TestMedia.song("Music/song.mp3", 60);
        // cameraWithSong already made one pick, so this second pick creates the second player and
        // releases the first.
        pick(cameraWithSong(song), song);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Tearing the screen down releases the player of the latest pick.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    /** CameraPreview keeps the screen's width (ScreenUtils) and picks the preview size of the screen's ratio nearest its height. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void previewTakesTheScreenWidthAndItsRatio() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // preview-size-values is the list getSupportedPreviewSizes reads, in landscape: 800x600 is
        // 4:3, 1440x1440 square, 1280x720 and 1920x1080 16:9.
        parameters.set("preview-size-values", "800x600,1440x1440,1280x720,1920x1080");
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), camera);
        // The chosen size and the previewing state are checked right after this call.
        preview.surfaceCreated(preview.getHolder());
        // 360 by 640 dp at xxhdpi (3x) is 1080 by 1920 px. The view keeps that width, and of the
        // 16:9 sizes matching the screen, 1920x1080 has the long side nearest the 1920-px height.
        assertEquals(1080, preview.getMeasuredWidth());
        assertEquals(1920, preview.getMeasuredHeight());
        assertEquals(1920, camera.getParameters().getPreviewSize().width);
        assertEquals(1080, camera.getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera).isPreviewing());
    }
}
