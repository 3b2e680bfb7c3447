/*
 * Exercises AudioActivity's own recording path. tapRecord opens the screen, clicks the button
 * labelled "Record Audio" and plays Dexter's permission activity by hand, granting or denying
 * RECORD_AUDIO. record() builds the AudioRecorderActivity that was started for a result, taps
 * record and then stop, and passes the result back to AudioActivity. record() must follow
 * tapRecord, because it pops the started-for-result intent that tapRecord's flow leaves.
 */
package com.bravarel.audio.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravarel.audio.video.mixer.Activity.AudioActivity;
import com.bravarel.audio.video.mixer.Activity.AudioRecorderActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** AudioActivity's own recording: Dexter's permission request, AudioRecorderActivity and the result. */
@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    /**
     * Only a path; no file is created there. Every result must return it unchanged.
     */
    private final String video = "/sdcard/Movies/clip.mp4";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(host.MediaStoreStub.class, "media");
    }

    /** Opens AudioActivity, taps "Record Audio" and answers Dexter's permission request as the user would. */
    private AudioActivity tapRecord(boolean fromCamera, boolean grant) {
        // visible() attaches the window, so that findViewsWithText on the decor view can find the
        // button by its label.
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, new Intent()
                .putExtra("videoUri", video).putExtra("isFromCamera", fromCamera)).setup().visible().get();
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, "Record Audio", View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; the test fails with an exception if no button has that text.
        buttons.get(0).performClick();
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // Robolectric only records started activities, so Dexter's screen is built from the
        // captured intent.
        DexterActivity permission = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        shadowOf(permission).clearNextStartedActivities(); // the phone's permission screen
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        if (grant) {
            // The grant is set on the application before the result is delivered, so any later
            // permission check sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Dexter's screen closes whether the permission was granted or denied.
        assertTrue(permission.isFinishing());
        return activity;
    }

    /** Records in AudioRecorderActivity as the phone starts it and hands its result back; returns the file path. */
    private static String record(AudioActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AudioRecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        AudioRecorderActivity recorder =
                Robolectric.buildActivity(AudioRecorderActivity.class, started.intent).setup().get();
        Button button = recorder.findViewById(R.id.btn_record);
        button.performClick();
        // The first click starts recording and relabels the button "Stop"; the second click stops
        // it and finishes the screen.
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        String path = result.getStringExtra("audioUrl");
        // The recording is stored as AudioVideoMixer/temp/Recording followed by digits and ".m4a".
        assertTrue(path, path.matches(".*/AudioVideoMixer/temp/Recording\\d+\\.m4a"));
        // Hands the recorder's result back, as the system does when the recorder returns.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return path;
    }

    @Test
    public void aGrantedRecordingGoesToTheTrimDialog() {
        AudioActivity activity = tapRecord(false, true);
        String path = record(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The trim dialog shows the recording's full path as the song name.
        assertEquals(path, ((TextView) dialog.findViewById(R.id.tv_songname)).getText().toString());
        dialog.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(path, result.getStringExtra("audioUri"));
        assertEquals(video, result.getStringExtra("videoUri"));
        assertEquals("single", result.getStringExtra("operation"));
    }

    @Test
    public void theCameraFlowTakesTheRecordingBackAtOnce() {
        AudioActivity activity = tapRecord(true, true);
        String path = record(activity);
        // The camera flow skips the trim dialog: AudioActivity finishes at once and also sets
        // songPath.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(path, result.getStringExtra("audioUri"));
        assertEquals(video, result.getStringExtra("videoUri"));
        assertEquals(path, result.getStringExtra("songPath"));
    }

    @Test
    public void aDeniedPermissionOffersTheAppSettings() {
        AudioActivity activity = tapRecord(false, false);
        // A denial opens no screen by itself; it only shows the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_rationale_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opened is the details page for this app's own package.
        assertEquals("package:com.bravarel.audio.video", settings.getData().toString());
    }
}
