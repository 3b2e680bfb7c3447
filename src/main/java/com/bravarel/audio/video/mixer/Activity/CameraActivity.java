/*
 * Records video from a device camera while a user-picked audio track plays, then passes the new
 * video path and the audio path to PreviewAddSelectedAudioActivity and finishes. The camera is
 * opened in onResume and released in onPause, and the same Camera object is shared between the
 * CameraPreview and the MediaRecorder: prepareRecorder unlocks it and releaseRecorder locks it
 * again. Audio is picked through AudioActivity with request code 627, and its result builds a
 * prepared MediaPlayer; recording cannot start until that player exists. A capture tap prepares
 * and starts the recorder and player together, and a Timer set to the track's duration ends the
 * recording unless a second tap ends it first. The static frontCamera and flashOn flags are read
 * and written by the camera-finding, switching and flash code alike.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Utils.CameraPreview;
import com.bravarel.audio.video.mixer.Utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one camera, at most one recorder and one audio player at a time, and the recording flag
 * decides what the capture, flash and switch buttons do.
 */
public class CameraActivity extends Activity {

    public MediaRecorder mediaRecorder;
    private Camera camera;
    public String videoPath;
    public String audioPath;
    public SeekBar audioSeekBar;
    MediaPlayer audioPlayer;
    /**
     * Whole seconds since the current recording began, rewritten on each chronometer tick.
     */
    public long elapsedSeconds;
    public Context context;
    /**
     * Created anew by scheduleAutoStop for each recording, and cancelled when the recording ends,
     * on back press or on pause.
     */
    public Timer timer;
    ImageView captureButton;
    ImageView flashButton;
    ImageView changeCameraButton;
    LinearLayout cameraPreviewContainer;
    LinearLayout selectAudioLayout;
    private TextView selectedAudioText;
    Chronometer recordingChronometer;
    ImageView recordingIndicator;
    /**
     * Built when the activity object is constructed, so it posts to the main thread; it only
     * drives seekBarUpdater.
     */
    public Handler handler = new Handler();
    /**
     * Static, so the value outlives one activity instance; set by findFrontCamera and
     * findBackCamera only when they find a match, and cleared by resetFlags.
     */
    public static boolean frontCamera;
    /**
     * Static torch wish: the flash button toggles it, switching to the front camera clears it, and
     * resetFlags clears it on each resume.
     */
    public static boolean flashOn;
    /**
     * Replaced by chooseQuality each time a camera is opened, together with profileCameraId;
     * prepareRecorder uses the pair to fetch the CamcorderProfile.
     */
    private int quality = 4;
    private int profileCameraId;
    /**
     * Set true only after the capture button starts the recorder, and back to false by either stop
     * path or by onPause.
     */
    boolean recording = false;
    private File outputDir;

    private CameraPreview preview;

    private boolean hasCameraFeature(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // Keeps the saved quality if the camera supports it, otherwise falls back to the best found profile
    private void chooseQuality(int id) {
        // Traced: a camera with 480P and 720P but not 1080P ends with 720P. The checks below
        // overwrite the saved value with the highest of 480P, 720P and 1080P that exists, so the
        // saved value survives only when none of those three exists.
        profileCameraId = id;
        SharedPreferences settings = getSharedPreferences("RECORDING", Context.MODE_PRIVATE);
        quality = settings.getInt("QUALITY", CamcorderProfile.QUALITY_480P);
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
            quality = CamcorderProfile.QUALITY_480P;
        }
        // The fallback starts at 720P, drops to 480P when 720P is missing, then rises to 1080P and
        // to 2160P when those exist.
        int tempQuality = CamcorderProfile.QUALITY_720P;
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P)) {
            quality = CamcorderProfile.QUALITY_720P;
        } else {
            tempQuality = CamcorderProfile.QUALITY_480P;
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) {
            quality = CamcorderProfile.QUALITY_1080P;
            tempQuality = CamcorderProfile.QUALITY_1080P;
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_2160P)) {
            tempQuality = CamcorderProfile.QUALITY_2160P;
        }

        // Only a quality the camera lacks is replaced by the fallback, for example a saved value
        // on a camera with none of the three checked sizes.
        if (CamcorderProfile.hasProfile(id, quality)) {
            return;
        }
        quality = tempQuality;
    }

    /**
     * Returns the index of the first back-facing camera, or -1 if there is none; frontCamera keeps
     * its old value when -1 comes back.
     */
    private int findBackCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                frontCamera = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Mirror of findBackCamera: it returns the first front-facing index or -1, and sets
     * frontCamera true only on a match.
     */
    private int findFrontCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                frontCamera = true;
                break;
            }
        }
        return cameraId;
    }

    private void openCamera() {
        int cameraId = -1;
        // A device without the camera feature ends the activity here, before any Camera call.
        if (!hasCameraFeature(this.context)) {
            Toast.makeText(this.context, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Does nothing while a camera is still held, so the current camera is kept until
        // releaseCamera has nulled the field.
        if (camera == null) {
            // Saved first because findFrontCamera sets frontCamera to true when it finds a front
            // camera, which would hide which side was in use before.
            boolean previousStatus = frontCamera;
            cameraId = findFrontCamera();
            // With no front camera, the back camera is the only choice, and the switch listener
            // field is replaced by one that only shows a message.
            if (cameraId < 0) {
                switchCameraListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Toast.makeText(CameraActivity.this, "No front facing camera found.",
                                Toast.LENGTH_LONG).show();
                    }
                };
                cameraId = findBackCamera();
                if (flashOn) {
                    preview.setFlashMode("torch");
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                }
            } else if (!previousStatus) {
                cameraId = findBackCamera();
                if (flashOn) {
                    preview.setFlashMode("torch");
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                }
            }
            // The preview gets the new camera, and chooseQuality records its id for the recorder
            // profile.
            camera = Camera.open(cameraId);
            preview.restartPreview(camera);
            chooseQuality(cameraId);
        }
    }

    /**
     * Called at the start of onResume, so each resume starts from the back camera with the torch
     * flag off.
     */
    public static void resetFlags() {
        flashOn = false;
        frontCamera = false;
    }

    View.OnClickListener flashListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flash is frozen while recording and ignored on the front camera, where setFlashMode
            // would also return early.
            if (recording)
                return;

            if (frontCamera) {
                return;
            }
            // In each branch the flag, the icon and the camera mode change together.
            if (flashOn) {
                flashOn = false;
                flashButton.setImageResource(R.drawable.ic_flash_off_white);
                setFlashMode(Parameters.FLASH_MODE_OFF);
            } else {
                flashOn = true;
                flashButton.setImageResource(R.drawable.ic_flash_on_white);
                setFlashMode(Parameters.FLASH_MODE_TORCH);
            }
        }
    };

    View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switching is refused during recording, because the recorder is using the unlocked
            // camera.
            if (recording)
                return;
            int numberOfCameras = Camera.getNumberOfCameras();

            if (numberOfCameras > 1) {
                // The current camera is freed and the field nulled before switchCamera opens the
                // other side.
                releaseCamera();
                switchCamera();
            } else {
                Toast.makeText(CameraActivity.this.context, "Sorry, your phone has only one camera!", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Picks the side opposite frontCamera, and the find call flips the flag to the new side on
     * success. If that side has no camera, the old one stays released and camera stays null.
     */
    public void switchCamera() {
        int cameraId;
        if (frontCamera) {
            cameraId = findBackCamera();
            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
                preview.restartPreview(camera);
                chooseQuality(cameraId);
            }
        } else {
            cameraId = findFrontCamera();
            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
                // The torch is turned off when moving to the front camera, since the flash code in
                // this class skips the front camera.
                if (flashOn) {
                    flashOn = false;
                    flashButton.setImageResource(R.drawable.ic_flash_off_white);
                    preview.setFlashMode("off");
                }
                preview.restartPreview(camera);

                chooseQuality(cameraId);
            }
        }
    }

    public void setOrientation(int screenOrientation) {
        setRequestedOrientation(screenOrientation);
    }

    /**
     * Returns with no change when the device lacks a flash, no camera is open, or the front camera
     * is active. Otherwise the preview gets the mode and is restarted with the current camera so
     * the mode takes effect, and any exception becomes a short toast.
     */
    public void setFlashMode(String flashMode) {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                    || camera == null || frontCamera) {
                return;
            }
            preview.setFlashMode(flashMode);
            preview.restartPreview(camera);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Exception changing flashLight mode", Toast.LENGTH_SHORT).show();
        }
    }

    public void bindViews() {
        captureButton = (ImageView) findViewById(R.id.button_capture);
        changeCameraButton = (ImageView) findViewById(R.id.button_ChangeCamera);
        cameraPreviewContainer = (LinearLayout) findViewById(R.id.camera_preview);
        selectAudioLayout = (LinearLayout) findViewById(R.id.select_audio_layout);
        selectedAudioText = (TextView) findViewById(R.id.tv_selected_audio);
        TextView recTime = (TextView) findViewById(R.id.tv_audio_time);
        audioSeekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        flashButton = (ImageView) findViewById(R.id.buttonFlash);
        recordingIndicator = (ImageView) findViewById(R.id.chronoRecordingImage);
        recordingChronometer = (Chronometer) findViewById(R.id.textChrono);

        // Create camera preview
        preview = new CameraPreview(this.context, this.camera);
        cameraPreviewContainer.addView(preview);
        // Add listeners to the buttons
        captureButton.setOnClickListener(captureListener);
        changeCameraButton.setOnClickListener(switchCameraListener);
        flashButton.setOnClickListener(flashListener);
    }

    public boolean prepareRecorder() {
        // A fresh recorder is built on each call and stored in the field, replacing any earlier
        // reference.
        mediaRecorder = new MediaRecorder();
        if (camera != null) {
            // Unlocking lets the MediaRecorder take the camera; releaseRecorder locks it again.
            camera.unlock();
        }
        if (camera == null || mediaRecorder == null) {
            return false;
        }
        // MediaRecorder needs this order: camera and sources first, then setProfile, which sets
        // the output format and encoders from the profile.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Only in portrait is a rotation hint stored, 90 degrees for the back camera and 270 for
        // the front; in landscape no hint is set.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (frontCamera)
                mediaRecorder.setOrientationHint(270);
            else
                mediaRecorder.setOrientationHint(90);
        }
        // profileCameraId and quality come from the last chooseQuality call, so they match the
        // camera that was opened last.
        mediaRecorder.setProfile(CamcorderProfile.get(profileCameraId, quality));

        String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        String imgStorageFolder = this.getResources().getString(R.string.gallery_CamerarecordingsfolderName);
        String completePath = baseFolder + "/" + imgStorageFolder;

        outputDir = new File(completePath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // The name ends with the current millisecond clock value and .mp4, so each recording gets
        // a new file in the folder under external storage.
        videoPath = outputDir.getAbsolutePath() + "/"
                + this.getResources().getString(R.string.gallery_CamerarecordingsvideoOrImageName)
                + System.currentTimeMillis() + ".mp4";
        mediaRecorder.setOutputFile(videoPath);
        try {
            mediaRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            releaseRecorder();
            return false;
        } catch (IOException e) {
            releaseRecorder();
            return false;
        }
    }

    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recording needs a prepared audio track, because its duration sets the auto stop.
            if (audioPlayer == null) {
                Toast.makeText(CameraActivity.this, "Please Select Audio!", Toast.LENGTH_LONG).show();

                return;
            }
            // A second tap ends the recording before the timer fires.
            if (recording) {
                try {
                    // stop throws when no valid data was recorded, for example right after start;
                    // the error is logged and the cleanup below still runs.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (audioPlayer != null)
                    audioPlayer.stop();

                // The timer and seek bar updates are stopped so neither runs after this activity
                // finishes.
                timer.cancel();
                timer.purge();
                stopChronometer();
                if (handler != null) {
                    handler.removeCallbacks(seekBarUpdater);
                }

                captureButton.setImageResource(R.drawable.ic_recording);
                flashButton.setVisibility(View.VISIBLE);
                audioSeekBar.setVisibility(View.GONE);
                changeCameraButton.setVisibility(View.VISIBLE);
                selectAudioLayout.setVisibility(View.VISIBLE);
                // Releases the orientation lock set when recording started.
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // The recorder is released, and the camera relocked, before the file path is
                // handed to the next activity.
                releaseRecorder();

                Toast.makeText(CameraActivity.this, "Video captured!", Toast.LENGTH_LONG).show();

                recording = false;
                Intent i = new Intent(CameraActivity.this, PreviewAddSelectedAudioActivity.class);
                i.putExtra("videoUri", videoPath);
                i.putExtra("audioUri", audioPath);
                i.putExtra("isFromCamera", true);
                startActivity(i);
                // Finishing ends this screen, and its onPause and onDestroy then free the camera
                // and the player.
                finish();

            } else {

                // A failed prepare ends the whole activity instead of leaving a half-set recorder.
                if (!prepareRecorder()) {
                    Toast.makeText(CameraActivity.this, "Fail in prepareMediaRecorder()!\n - Ended -",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // onClick already runs on the main thread, so runOnUiThread runs this block at
                // once, before scheduleAutoStop below. The recorder and player start back to back
                // so the track lines up with the start of the video. Any exception here is
                // swallowed, and recording is still set true.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            audioSeekBar.setVisibility(View.VISIBLE);
                            // mutate gives this seek bar its own thumb drawable, so hiding the
                            // thumb does not change other views sharing it; the bar only shows
                            // progress.
                            audioSeekBar.getThumb().mutate().setAlpha(0);
                            mediaRecorder.start();
                            if (audioPlayer != null)
                                audioPlayer.start();
                            startSeekBarUpdates();
                            flashButton.setVisibility(View.INVISIBLE);
                            changeCameraButton.setVisibility(View.INVISIBLE);
                            selectAudioLayout.setVisibility(View.INVISIBLE);
                            startChronometer();
                            // Locks the current orientation so a rotation cannot recreate the
                            // activity in the middle of a recording.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            captureButton.setImageResource(R.drawable.ic_record);
                        } catch (Exception ce) {
                        }
                    }
                });

                // Scheduled after the recorder and player start, so its delay counts from about
                // the same moment.
                scheduleAutoStop();

                recording = true;

            }
        }
    };

    public void releaseCamera() {
        // The null check lets onPause and the switch button both call this; the field is nulled so
        // openCamera will open a new camera.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void releaseRecorder() {
        // Does nothing when no recorder exists, so a back press followed by onPause releases it
        // only once.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Relocking gives the camera back to this process for preview after the recorder had
            // it unlocked.
            if (camera != null) {
                camera.lock();
            }
        }
    }

    public void startChronometer() {

        recordingChronometer.setVisibility(View.VISIBLE);
        // The start time is captured here, and the tick listener measures from it, not from the
        // chronometer base.
        final long startTime = SystemClock.elapsedRealtime();

        recordingChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(final Chronometer chrono) {
                elapsedSeconds = ((SystemClock.elapsedRealtime() - startTime) / 1000);
                // The indicator blinks: it is shown on even seconds and hidden on odd ones.
                if (elapsedSeconds % 2 == 0)
                    recordingIndicator.setVisibility(View.VISIBLE);
                else
                    recordingIndicator.setVisibility(View.INVISIBLE);
                // Example: 125 elapsed seconds gives 02 and 05, shown as 02:05; this text replaces
                // the chronometer's own format.
                String minutes = String.format("%02d", elapsedSeconds / 60);
                String seconds = String.format("%02d", elapsedSeconds % 60);
                recordingChronometer.setText(minutes + ":" + seconds);
            }
        });
        recordingChronometer.start();
    }

    // Stops the recording automatically once the selected audio has played to its end
    public void scheduleAutoStop() {
        // Delay and period both equal the track duration in milliseconds, so a 30000 ms song first
        // fires 30 seconds after the tap. The task runs on the Timer's thread, so the stop work is
        // posted to the main thread.
        try {

            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // This inner TimerTask is only used as a Runnable and is never scheduled on a
                    // timer.
                    runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {

                            if (audioPlayer != null)
                                audioPlayer.stop();

                            try {
                                mediaRecorder.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            stopChronometer();

                            captureButton.setImageResource(R.drawable.ic_recording);
                            flashButton.setVisibility(View.VISIBLE);
                            changeCameraButton.setVisibility(View.VISIBLE);
                            selectAudioLayout.setVisibility(View.VISIBLE);
                            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            releaseRecorder();
                            Toast.makeText(CameraActivity.this, "Video captured!", Toast.LENGTH_LONG).show();

                            recording = false;

                            Intent i = new Intent(CameraActivity.this, PreviewAddSelectedAudioActivity.class);
                            i.putExtra("videoUri", videoPath);
                            i.putExtra("audioUri", audioPath);
                            i.putExtra("isFromCamera", true);
                            startActivity(i);

                            // Cancelling here keeps the fixed-rate timer from firing again one
                            // track length later.
                            timer.cancel();
                            timer.purge();
                            if (handler != null) {
                                handler.removeCallbacks(seekBarUpdater);
                            }
                            finish();
                        }
                    });

                }
            }, audioPlayer.getDuration(), audioPlayer.getDuration());
        } catch (Exception e) {
            // A scheduling failure, such as a negative duration, is only logged; the recording
            // then runs until it is tapped again.
            e.printStackTrace();
        }
    }

    public void stopChronometer() {
        // Hides both the time text and the blinking indicator after the ticks stop.
        recordingChronometer.stop();
        recordingIndicator.setVisibility(View.INVISIBLE);
        recordingChronometer.setVisibility(View.INVISIBLE);
    }


    Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // With no player the runnable returns without reposting, which ends the loop.
            if (audioPlayer == null) {
                return;
            }
            try {
                // Max is reset on every pass to the track length, so progress runs from 0 to the
                // duration in milliseconds.
                if (audioPlayer.isPlaying()) {
                    audioSeekBar.setMax(audioPlayer.getDuration());
                    audioSeekBar.setProgress(audioPlayer.getCurrentPosition());
                }
            } catch (Exception e) {
            }
            // Reposts itself every 100 ms until removeCallbacks runs on stop, back or pause.
            handler.postDelayed(this, 100);
        }
    };

    public void startSeekBarUpdates() {
        handler.postDelayed(seekBarUpdater, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("AudioSelected: 627", ":AudioSelected:627");
        // 627 is the request code that onSelectAudio uses.
        if (requestCode == 627) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("videoUri");
                // The songPath extra becomes audioPath, which is later passed to the preview
                // activity.
                audioPath = data.getStringExtra("songPath");
                data.getStringExtra("operation");
                selectedAudioText.setText("Audio Selected- Record Video");
                selectedAudioText.setAlpha(0.5f);
                // Each selection builds a new player and prepares it synchronously, so its
                // duration is known when recording starts. The earlier one is released.
                if (audioPlayer != null)
                    audioPlayer.release();
                audioPlayer = new MediaPlayer();
                try {
                    // If setDataSource fails, the player is still idle, so the prepare below
                    // throws too and its catch drops the player.
                    audioPlayer.setDataSource(audioPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    audioPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A song that can't be played is not kept, so recording waits for another.
                    audioPlayer.release();
                    audioPlayer = null;
                    selectedAudioText.setText("Select Audio");
                }
            }
            // A cancelled pick resets the label, but a player from an earlier pick is kept.
            if (resultCode == RESULT_CANCELED) {
                selectedAudioText.setText("Select Audio");
            }
        }
    }

    public void onSelectAudio(View view) {
        // videoPath stays null until prepareRecorder has run, so before a recording this extra is
        // null.
        Intent intentSongs = new Intent(CameraActivity.this, AudioActivity.class);
        intentSongs.putExtra("videoUri", videoPath);
        intentSongs.putExtra("isFromCamera", true);
        startActivityForResult(intentSongs, 627);
    }

    @Override
    public void onBackPressed() {
        // The same cleanup as onPause, run before the default back handling finishes the activity;
        // onPause then repeats it, and the null checks and the already cancelled timer accept the
        // repeat.
        releaseRecorder();
        if (handler != null)
            handler.removeCallbacks(seekBarUpdater);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (audioPlayer != null)
            try {
                audioPlayer.stop();
            } catch (Exception e) {

            }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Keeps the screen on while this activity is visible, so a long recording does not let the
        // screen dim or lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be set before bindViews, which passes it to CameraPreview.
        this.context = CameraActivity.this;
        bindViews();
        new TimeFormatter();
    }

    @Override
    public void onDestroy() {
        // onPause already frees the camera, so this check catches only a camera still held; the
        // player is released, but its field is not cleared.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (audioPlayer != null)
            audioPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the recorder first relocks the camera, and releaseCamera then frees it at the
        // end.
        releaseRecorder();
        if (handler != null)
            handler.removeCallbacks(seekBarUpdater);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                // Prepared again, so the song plays with the next recording after resume.
                audioPlayer.prepare();
            } catch (Exception e) {

            }
        }
        if (recording) {
            // The recorder is released above, so the recording ends here and the screen goes
            // back to waiting for the next one.
            recording = false;
            stopChronometer();
            captureButton.setImageResource(R.drawable.ic_recording);
            flashButton.setVisibility(View.VISIBLE);
            audioSeekBar.setVisibility(View.GONE);
            changeCameraButton.setVisibility(View.VISIBLE);
            selectAudioLayout.setVisibility(View.VISIBLE);
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // The camera is freed on every pause and reopened by onResume.
        this.releaseCamera();
    }

    @Override
    public void onResume() {
        try {
            // Clearing the flags makes openCamera choose the back camera with the torch flag off;
            // a failure to open the camera is only logged.
            resetFlags();
            this.openCamera();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onResume();
    }

}
