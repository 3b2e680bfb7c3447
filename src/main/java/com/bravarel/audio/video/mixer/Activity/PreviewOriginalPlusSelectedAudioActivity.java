/*
 * Previews a video playing alongside a separately chosen audio track and lets the user balance the
 * two volumes. On Done it hands both files to the AddExternalAudio service, which exports a mixed
 * MP4. The VideoView and a looping MediaPlayer are started, paused, sought and resumed together,
 * and a 100 ms handler loop keeps the position slider and time labels in step. Export progress
 * arrives two ways: a worker thread polls the service's progress file for out_time_ms to drive the
 * dialog's bar, and FfmpegStatusReceiver takes the finish broadcast and sets the shared
 * MergeStatePrefs flag. The poll loop runs until that flag becomes 1 or 0 or the file reports
 * progress=end; it may then show an interstitial ad, opens ViewVideoActivity unless the flag is 0,
 * and finishes.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.bravarel.audio.video.mixer.Utils.TimeFormatter;
import com.bravarel.audio.video.mixer.ffmpeg.AddExternalAudio;
import com.bravarel.audio.video.mixer.ffmpeg.MergeStatePrefs;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * The activity is its own listener for the position slider: onProgressChanged seeks, and the touch
 * callbacks are empty. Its own onPrepared is empty because the VideoView is given a separate
 * anonymous prepared listener in onCreate.
 */
public class PreviewOriginalPlusSelectedAudioActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Filter for the export service's result broadcast action. It is rebuilt each time Done is
     * pressed, together with a fresh receiver.
     */
    public IntentFilter receiverFilter;
    /**
     * The whole percent last shown in the export dialog, copied from the progress bar on each UI
     * update posted by the poll thread.
     */
    public int audioProgress;
    TextView maxPosText;
    MediaPlayer audioPlayer;
    /**
     * These process ids are filled by killProcesses. Each keeps its last value, starting at 0,
     * when no running service matches its name.
     */
    private int cutAudioPid;
    private int mergeAudioPid;
    private int addAudioPid;
    public ProgressBar progressBar;
    public Dialog progressDialog;
    /**
     * Created in onCreate on the UI thread. The poll thread posts its final step, the ad and
     * result handling, through it.
     */
    public Handler mainHandler;
    public SeekBar seekBar;
    /**
     * Shared export state. It is set to 200 while exporting, 1 on success and 0 on failure or
     * cancel. The poll loop reads it from its worker thread.
     */
    public MergeStatePrefs mergeState;
    TextView audioVolumeText;
    public TextView progressText;
    TextView videoVolumeText;
    Toolbar toolbar;
    /**
     * The video length taken from the file's metadata when Done is pressed, and the denominator in
     * getProgressPercent. If the metadata read fails, it keeps its previous value, which is 0
     * before the first export.
     */
    public int videoDuration;
    TimeFormatter timeFormatter;
    public MediaPlayer videoPlayer;
    VideoView videoView;
    String videoUri;
    SeekBar volumeSeekBar;
    Button playPauseButton;
    public FfmpegStatusReceiver mediaReceiver;
    String audioUri;
    Button editButton;
    TextView currentPosText;
    Button doneButton;
    /**
     * The duration reported by the prepared video player. It is used only for the max time label.
     */
    long videoDurationMs;
    /**
     * The text after the last dot of the video path, passed to the export service unchanged.
     */
    public String extension;
    /**
     * Set by parseProgressFile when the last line it read contains progress=end. It is one of the
     * three conditions that end the poll loop.
     */
    public boolean finished;
    /**
     * Created on the UI thread in the Done handler just before the poll thread starts. The thread
     * posts its progress bar updates through it.
     */
    public Handler progressHandler;
    /**
     * Created during construction, which happens on the UI thread, so it is bound to the main
     * looper. It drives progressUpdater.
     */
    public Handler handler = new Handler();
    /**
     * The video position saved in onPause so onResume can seek both players back to it.
     */
    private int savedPosition = 0;
    /**
     * The latest value of the balance slider. The video's prepared listener reads it so that a
     * player prepared after the slider moved gets the matching gains.
     */
    public int volumePercent = 50;
    /**
     * The raw text after '=' on the last out_time_ms line parsed. It stays "0" until the first
     * successful parse.
     */
    private String outTimeMs = "0";
    /**
     * Reposts itself every 100 ms until startProgressUpdates or onDestroy removes it. Its
     * setProgress call does not come from the user, so the activity's onProgressChanged does not
     * seek in response.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            PreviewOriginalPlusSelectedAudioActivity.this.seekBar.setMax(PreviewOriginalPlusSelectedAudioActivity.this.videoView.getDuration());
            PreviewOriginalPlusSelectedAudioActivity.this.seekBar.setProgress(PreviewOriginalPlusSelectedAudioActivity.this.videoView.getCurrentPosition());
            long videoDuration = PreviewOriginalPlusSelectedAudioActivity.this.videoView.getDuration();
            long videoCurPos = PreviewOriginalPlusSelectedAudioActivity.this.videoView.getCurrentPosition();
            PreviewOriginalPlusSelectedAudioActivity.this.maxPosText.setText("" + PreviewOriginalPlusSelectedAudioActivity.this.timeFormatter.formatDuration(videoDuration));
            PreviewOriginalPlusSelectedAudioActivity.this.currentPosText.setText("" + PreviewOriginalPlusSelectedAudioActivity.this.timeFormatter.formatDuration(videoCurPos));
            PreviewOriginalPlusSelectedAudioActivity.this.handler.postDelayed(this, 100);
        }
    };

    /**
     * The audio gain sent to the service as text, from 0 to 1. It changes only when the user
     * releases the balance slider: releasing at 70 gives 0.7 and the extra "0.7". It starts at 0.5
     * to match volumePercent's 50.
     */
    public float audioVolume = 0.5f;

    /**
     * Installs the layout's toolbar as the action bar. Its up arrow finishes the screen the same
     * way the back button does.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreviewOriginalPlusSelectedAudioActivity.this.finish();
            }
        });
    }

    /**
     * The argument is never read. The method returns whatever parseProgressFile stored most
     * recently.
     */
    public String getOutTimeMs(String flag) {
        return this.outTimeMs;
    }

    /**
     * Handles the export service's result broadcast. callbackCount makes each instance act only on
     * its first broadcast. Done unregisters the previous instance and registers a new one, so each
     * export gets one handling.
     */
    private class FfmpegStatusReceiver extends BroadcastReceiver {
        MergeStatePrefs mergeState;
        public int callbackCount = 0;

        public void onReceive(Context context, Intent intent) {
            // The flag store is fetched from the broadcast's context on every call rather than
            // taken from the activity's field.
            this.mergeState = MergeStatePrefs.getInstance(context);
            if (this.callbackCount == 0) {
                this.callbackCount++;
                // On success, setting flag 1 also ends the poll loop. cleanupAndFinish then
                // empties the progress file, scans the output into MediaStore and closes the
                // screen.
                if (intent.getStringExtra("status").equals("success")) {
                    try {
                        if (PreviewOriginalPlusSelectedAudioActivity.this.progressDialog != null) {
                            PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.dismiss();
                        }
                        this.mergeState.setSuccessFlag(1);
                        PreviewOriginalPlusSelectedAudioActivity.this.cleanupAndFinish();
                    } catch (Exception e) {
                    }
                } else {
                    // On failure, the output named by lastAudioPath is removed from disk and from
                    // MediaStore, and the path is cleared. Flag 0 makes the poll loop stop without
                    // opening the result.
                    PreviewOriginalPlusSelectedAudioActivity.this.deleteVideo(AppConstants.lastAudioPath);
                    AppConstants.lastAudioPath = "";
                    this.mergeState.setSuccessFlag(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reads the whole file, keeping the last out_time_ms line split at '='. For example,
     * "out_time_ms=4200000" leaves "4200000" at index 1. If no such line exists, index 1 is out of
     * range; the exception is swallowed, so outTimeMs and finished stay as they were and the file
     * is not cleared.
     */
    public void parseProgressFile(String path) {
        String[] outTimeMs = new String[]{""};
        try {
            String line = "";
            Scanner scanner = new Scanner(new File(path));
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                if (line.contains("out_time_ms")) {
                    outTimeMs = line.split("=");
                }
            }
            scanner.close();
            this.outTimeMs = outTimeMs[1];
            getOutTimeMs(this.outTimeMs);
            // Emptying the file after each successful read means the next poll starts from an
            // empty file rather than rereading old lines.
            clearProgressFile();
            // Only the final line read is checked, so progress=end counts only when it is the last
            // line in the file at that moment.
            if (line.contains("progress=end")) {
                this.finished = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the media scanner to add the file to MediaStore. The completion callback does nothing,
     * and errors are only logged.
     */
    public void scanMedia(String path) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file and any MediaStore video row whose _data column equals the path. It is
     * called with the export's output path when the service reports failure.
     */
    public void deleteVideo(String resPath) {
        new File(resPath).delete();
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{resPath});
    }


    /**
     * Result of the audio picker opened by the edit button with request code 627. Result codes
     * other than RESULT_OK and RESULT_CANCELED are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 627)
            return;
        // Only the "multiple" choice keeps this screen open: it restarts the video from 0 and
        // swaps in the new audioUri, keeping the current videoUri. "single" and "segment" open
        // their own preview with the returned paths and close this one. An unknown operation
        // returns without finishing.
        if (resultCode == RESULT_OK) {
            String resultVideoUri = data.getStringExtra("videoUri");
            audioUri = data.getStringExtra("audioUri");
            String operation = data.getStringExtra("operation");
            if (operation.equalsIgnoreCase("single")) {
                Intent intent = new Intent(this, PreviewAddSelectedAudioActivity.class);
                intent.putExtra("videoUri", resultVideoUri);
                intent.putExtra("audioUri", audioUri);
                startActivity(intent);
                finish();
                return;
            } else if (operation.equalsIgnoreCase("multiple")) {
                try {
                    if (videoView != null) {
                        videoView.seekTo(0);
                        videoView.start();
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (audioPlayer != null) {
                        // Resetting puts the player back in the idle state, which setDataSource
                        // requires before a new source can be set.
                        audioPlayer.reset();
                    }
                    audioPlayer.setDataSource(audioUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    audioPlayer.prepare();
                    audioPlayer.start();
                    audioPlayer.setLooping(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Restarts the position loop. startProgressUpdates removes any pending run first,
                // so only one chain keeps going.
                startProgressUpdates();
                return;
            } else if (operation.equalsIgnoreCase("segment")) {
                Intent intent = new Intent(this, SegmentActivity.class);
                intent.putExtra("videoUri", resultVideoUri);
                intent.putExtra("audioUri", audioUri);
                startActivity(intent);
                finish();
                return;
            } else {
                return;
            }

        }
        // Cancelling the audio picker closes this preview as well.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads videoUri and audioUri from the launching intent, starts the video and audio players
     * together, and wires up the buttons and both sliders.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on during playback and export.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_multivolume);
        this.timeFormatter = new TimeFormatter();
        this.mergeState = MergeStatePrefs.getInstance(this);
        this.mainHandler = new Handler();
        // Cleared here, and set to the new output path when Done is pressed.
        AppConstants.lastAudioPath = "";
        this.videoView = (VideoView) findViewById(R.id.videoView1);
        try {
            this.videoUri = getIntent().getStringExtra("videoUri");
            this.audioUri = getIntent().getStringExtra("audioUri");
            // For example, "/sdcard/clip.mp4" gives "mp4", and a path without a dot gives the
            // whole path. A null videoUri throws here; the catch leaves extension null, and the
            // check below shows a toast and finishes.
            this.extension = this.videoUri.trim().substring(this.videoUri.trim().lastIndexOf(".") + 1);
        } catch (Exception e) {
        }
        setupToolbar();
        if (this.videoUri != null) {
            this.videoView.setVideoPath(this.videoUri);
        } else {
            Toast.makeText(this, "Some error occur please try again!", Toast.LENGTH_LONG).show();
            finish();
        }

        this.playPauseButton = (Button) findViewById(R.id.play_pause);
        this.seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        this.volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek);
        this.editButton = (Button) findViewById(R.id.btn_edit);
        this.editButton = (Button) findViewById(R.id.btn_edit);
        this.currentPosText = (TextView) findViewById(R.id.mplayer_curpos);
        this.maxPosText = (TextView) findViewById(R.id.mplayer_maxpos);
        this.audioVolumeText = (TextView) findViewById(R.id.audio_volume);
        this.videoVolumeText = (TextView) findViewById(R.id.video_volume);
        this.seekBar.setOnSeekBarChangeListener(this);
        // The audio player is prepared synchronously and started right away, looping so it lasts
        // for the whole video. Failures are only logged, which leaves the player unprepared.
        this.audioPlayer = new MediaPlayer();
        try {
            this.audioPlayer.setDataSource(this.audioUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.audioPlayer.prepare();
            this.audioPlayer.start();
            this.audioPlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.doneButton = (Button) findViewById(R.id.btn_done);
        // Pauses the preview, shows a dialog that cannot be dismissed by back, starts the export
        // service and then starts the poll thread. The order matters: the receiver and flag are in
        // place before the service can report.
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreviewOriginalPlusSelectedAudioActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                PreviewOriginalPlusSelectedAudioActivity.this.videoView.pause();
                if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.pause();
                }
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog = new Dialog(PreviewOriginalPlusSelectedAudioActivity.this);
                // Window features must be requested before setContentView.
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.setContentView(R.layout.dialog_progress);
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.setCancelable(false);
                PreviewOriginalPlusSelectedAudioActivity.this.progressText = (TextView) PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.findViewById(R.id.textprogress);
                PreviewOriginalPlusSelectedAudioActivity.this.progressBar = (ProgressBar) PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.findViewById(R.id.progressBar);
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.dismiss();
                        PreviewOriginalPlusSelectedAudioActivity.this.killProcesses();
                        // Flag 0 ends the poll loop, which then closes the screen without a result.
                        PreviewOriginalPlusSelectedAudioActivity.this.mergeState.setSuccessFlag(0);
                    }
                });
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.getWindow().setLayout(-1, -2);
                PreviewOriginalPlusSelectedAudioActivity.this.progressDialog.show();
                try {
                    // Parses the metadata value as an int into videoDuration. Any failure is
                    // swallowed, and the previous value stays.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(PreviewOriginalPlusSelectedAudioActivity.this.videoUri);
                    PreviewOriginalPlusSelectedAudioActivity.this.videoDuration = Integer.parseInt(retriever.extractMetadata(9));
                    retriever.release();
                } catch (Exception e) {
                }
                // The receiver is registered before the service starts so its result broadcast
                // cannot arrive with nothing listening. One from an earlier Done is dropped first.
                if (PreviewOriginalPlusSelectedAudioActivity.this.mediaReceiver != null) {
                    PreviewOriginalPlusSelectedAudioActivity.this.unregisterReceiver(PreviewOriginalPlusSelectedAudioActivity.this.mediaReceiver);
                }
                PreviewOriginalPlusSelectedAudioActivity.this.mediaReceiver = new FfmpegStatusReceiver();
                PreviewOriginalPlusSelectedAudioActivity.this.receiverFilter = new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast");
                PreviewOriginalPlusSelectedAudioActivity.this.registerReceiver(PreviewOriginalPlusSelectedAudioActivity.this.mediaReceiver, PreviewOriginalPlusSelectedAudioActivity.this.receiverFilter);
                // Any value other than 1 or 0 keeps the poll loop running. It is set before the
                // thread starts, so a 1 or 0 left over from an earlier run does not end the loop
                // at once.
                PreviewOriginalPlusSelectedAudioActivity.this.mergeState.setSuccessFlag(200);
                // Empties the progress file so lines from an earlier export are not read as
                // progress for this one.
                PreviewOriginalPlusSelectedAudioActivity.this.clearProgressFile();
                Intent intent = new Intent(PreviewOriginalPlusSelectedAudioActivity.this, AddExternalAudio.class);
                intent.putExtra("videoUri", PreviewOriginalPlusSelectedAudioActivity.this.videoUri);
                intent.putExtra("audioUri", PreviewOriginalPlusSelectedAudioActivity.this.audioUri);
                intent.putExtra("extension", PreviewOriginalPlusSelectedAudioActivity.this.extension);
                intent.putExtra("openActivityFlag", "multiAudio");
                // The output path is stored in AppConstants before the service starts, so the
                // receiver and the final step can scan, open or delete the same file.
                AppConstants.lastAudioPath = PreviewOriginalPlusSelectedAudioActivity.this.getOutputPath();
                intent.putExtra("ouputPath", AppConstants.lastAudioPath);
                intent.putExtra("flag", "multiple");
                intent.putExtra(AppConstants.multiplayTag, "" + PreviewOriginalPlusSelectedAudioActivity.this.audioVolume);
                // From API 26, a service started this way must be started with
                // startForegroundService; older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PreviewOriginalPlusSelectedAudioActivity.this.startForegroundService(intent);
                } else {
                    PreviewOriginalPlusSelectedAudioActivity.this.startService(intent);
                }
                PreviewOriginalPlusSelectedAudioActivity.this.progressHandler = new Handler();
                PreviewOriginalPlusSelectedAudioActivity.this.startProgressThread();
            }
        });
        // Runs once VideoView's internal player is ready. The player is kept in videoPlayer so the
        // balance slider can change the video's volume later.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer = mp;
                PreviewOriginalPlusSelectedAudioActivity.this.videoDurationMs = PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer.getDuration();
                PreviewOriginalPlusSelectedAudioActivity.this.maxPosText.setText("" + PreviewOriginalPlusSelectedAudioActivity.this.timeFormatter.formatDuration(PreviewOriginalPlusSelectedAudioActivity.this.videoDurationMs));
                // Maps a 0–100 slider value p to a gain of 1 − ln(100 − p)/ln(100): p = 0 gives 0,
                // p = 50 about 0.15, p = 90 gives 0.5 and p = 99 gives 1. The audio player takes
                // volumePercent, the balance slider's last value, directly.
                float audioGain = (float) (1.0d - (Math.log(100 - PreviewOriginalPlusSelectedAudioActivity.this.volumePercent) / Math.log(100.0d)));
                try {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.setVolume(audioGain, audioGain);
                } catch (Exception e) {
                }
                // The video uses the same curve on 100 − volumePercent. At 50 both tracks get
                // about 0.15; at 90 the video gets about 0.02 while the audio gets 0.5.
                float videoGain = (float) (1.0d - (Math.log(100 - (100 - PreviewOriginalPlusSelectedAudioActivity.this.volumePercent)) / Math.log(100.0d)));
                if (PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer != null) {
                    try {
                        PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer.setVolume(videoGain, videoGain);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Video playback starts here, right after the audio player was started above, so the two
        // begin together.
        this.videoView.start();
        // On a video error, both players stop. Returning true marks the error as handled, so
        // VideoView does not show its own error dialog or call the completion listener.
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PreviewOriginalPlusSelectedAudioActivity.this.videoView.pause();
                PreviewOriginalPlusSelectedAudioActivity.this.videoView.stopPlayback();
                if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.pause();
                }
                return true;
            }
        });

        // These labels get an initial value here; progressUpdater overwrites them every 100 ms
        // once it runs.
        long videoDuration = this.videoView.getDuration();
        long videoCurPos = this.videoView.getCurrentPosition();
        this.maxPosText.setText("" + this.timeFormatter.formatDuration(videoDuration));
        this.currentPosText.setText("" + this.timeFormatter.formatDuration(videoCurPos));
        startProgressUpdates();
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The video's playing state decides the toggle, and the audio player simply
                // follows, so the two always pause or resume together.
                if (PreviewOriginalPlusSelectedAudioActivity.this.videoView.isPlaying()) {
                    PreviewOriginalPlusSelectedAudioActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                    PreviewOriginalPlusSelectedAudioActivity.this.videoView.pause();
                    if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                        PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.pause();
                        return;
                    }
                    return;
                }
                PreviewOriginalPlusSelectedAudioActivity.this.playPauseButton.setBackgroundResource(R.drawable.pause);
                PreviewOriginalPlusSelectedAudioActivity.this.videoView.start();
                if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.start();
                }
            }
        });
        // When the video ends, the audio is reloaded from AppConstants.audioTempPath, prepared and
        // set to loop, but not started. It starts again only when play is pressed.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                PreviewOriginalPlusSelectedAudioActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.reset();
                    try {
                        PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.setDataSource(AppConstants.audioTempPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.prepare();
                        PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Pauses both players and opens AudioActivity with the current video so the user can pick
        // a different audio track.
        this.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PreviewOriginalPlusSelectedAudioActivity.this.videoView.pause();
                    if (PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer != null) {
                        PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.pause();
                    }
                    PreviewOriginalPlusSelectedAudioActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                    PreviewOriginalPlusSelectedAudioActivity.this.videoView.pause();
                    Intent intent = new Intent(PreviewOriginalPlusSelectedAudioActivity.this, AudioActivity.class);
                    intent.putExtra("videoUri", PreviewOriginalPlusSelectedAudioActivity.this.videoUri);
                    PreviewOriginalPlusSelectedAudioActivity.this.startActivityForResult(intent, 627);
                } catch (Exception e) {
                }
            }
        });
        // The range is 0..100. A value p shows p% for the audio and (100 − p)% for the video.
        this.volumeSeekBar.setMax(100);
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The export gives the new audio progress / 100 and the video's own sound the rest.
                PreviewOriginalPlusSelectedAudioActivity.this.audioVolumeText.setText(progress + "%");
                PreviewOriginalPlusSelectedAudioActivity.this.videoVolumeText.setText((100 - progress) + "%");
                PreviewOriginalPlusSelectedAudioActivity.this.volumePercent = progress;
                float audioGain = (float) (1.0d - (Math.log(100 - progress) / Math.log(100.0d)));
                try {
                    PreviewOriginalPlusSelectedAudioActivity.this.audioPlayer.setVolume(audioGain, audioGain);
                } catch (Exception e) {
                }
                float videoGain = (float) (1.0d - (Math.log(100 - (100 - progress)) / Math.log(100.0d)));
                if (PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer != null) {
                    try {
                        PreviewOriginalPlusSelectedAudioActivity.this.videoPlayer.setVolume(videoGain, videoGain);
                    } catch (Exception e) {
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                PreviewOriginalPlusSelectedAudioActivity.this.audioVolume = seekBar.getProgress() / 100.0f;
            }
        });
    }

    /**
     * Stops the position loop, releases the audio player and unregisters the receiver.
     * Unregistering is wrapped in a try because it throws when the receiver is not registered.
     */
    public void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacks(this.progressUpdater);
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
        }
        try {
            if (this.mediaReceiver != null) {
                unregisterReceiver(this.mediaReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the video position and pauses both players, setting the button to show play.
     */
    public void onPause() {
        super.onPause();
        try {
            if (this.videoView != null) {
                this.playPauseButton.setBackgroundResource(R.drawable.play);
                this.savedPosition = this.videoView.getCurrentPosition();
                this.videoView.pause();
                if (this.audioPlayer != null) {
                    this.audioPlayer.pause();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The VideoView's anonymous prepared listener in onCreate does the real work.
     */
    public void onPrepared(MediaPlayer arg0) {
    }

    /**
     * Only drags by the user seek. The slider's max is the video duration, so its value is a
     * millisecond position, and the audio player is moved to the same point.
     */
    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
        if (fromUser) {
            this.seekBar.setMax(this.videoView.getDuration());
            this.videoView.seekTo(this.seekBar.getProgress());
            if (this.audioPlayer != null) {
                this.audioPlayer.seekTo(this.seekBar.getProgress());
            }
        }
    }

    /**
     * Seeks both players back to savedPosition. Playback stays paused until play is pressed.
     */
    public void onResume() {
        super.onResume();
        try {
            if (this.videoView != null) {
                this.videoView.seekTo(this.savedPosition);
                if (this.audioPlayer != null) {
                    this.audioPlayer.seekTo(this.savedPosition);
                }
            }
        } catch (Exception e) {
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStartTrackingTouch(SeekBar arg0) {
    }

    public void onStop() {
        super.onStop();
    }

    public void onStopTrackingTouch(SeekBar arg0) {
    }

    // Kills the processes of the running cutAudio, mergeAudio and addAudio services.
    public void killProcesses() {
        // Up to 1000 running services are scanned, and the last one whose process name contains
        // the text is kept. With no match, the field keeps its earlier value, 0 at first, and that
        // value is still passed to killProcess. The same pattern repeats for each of the three
        // names.
        for (ActivityManager.RunningServiceInfo currentService : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000)) {
            if (currentService.process.contains("cutAudio")) {
                this.cutAudioPid = currentService.pid;
            }
        }
        android.os.Process.killProcess(this.cutAudioPid);

        for (ActivityManager.RunningServiceInfo currentService2 : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000)) {
            if (currentService2.process.contains("mergeAudio")) {
                this.mergeAudioPid = currentService2.pid;
            }
        }
        android.os.Process.killProcess(this.mergeAudioPid);
        for (ActivityManager.RunningServiceInfo currentService3 : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000)) {
            if (currentService3.process.contains("addAudio")) {
                this.addAudioPid = currentService3.pid;
            }
        }
        android.os.Process.killProcess(this.addAudioPid);
    }

    /**
     * Opening a PrintWriter on the file truncates it to zero length. Any error, such as a missing
     * directory, is ignored.
     */
    public void clearProgressFile() {
        try {
            PrintWriter writer = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            writer.print("");
            writer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Before KitKat, the secondary storage folder is used when SECONDARY_STORAGE is set, has at
     * least 150,000,000 bytes free, and the folder exists or can be created. Every other case, and
     * every release from KitKat on, uses AudioVideoMixer under external storage, creating it if
     * needed.
     */
    public String getOutputPath() {
        File filepath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                filepath = new File(System.getenv("SECONDARY_STORAGE") + "/AudioVideoMixer");
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000) {
                    filepath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer");
                    if (!filepath.exists()) {
                        filepath.mkdirs();
                    }
                } else if (!filepath.exists() && !filepath.mkdirs()) {
                    filepath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer");
                    if (!filepath.exists()) {
                        filepath.mkdirs();
                    }
                }
            } else {
                filepath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer");
                if (!filepath.exists()) {
                    filepath.mkdirs();
                }
            }
        } else {
            filepath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer");
            if (!filepath.exists()) {
                filepath.mkdirs();
            }
        }
        // The file name is AudioVideoMixer followed by the current time in milliseconds and .mp4,
        // so repeated exports get distinct names.
        return filepath.getAbsolutePath() + "/AudioVideoMixer" + System.currentTimeMillis() + ".mp4";
    }

    // Share of the video processed so far, from the last out_time_ms value and the video duration.
    public double getProgressPercent() {
        try {
            // For example, with out_time_ms at 5000000 and videoDuration at 10000: (5000000 /
            // 10000) × 100 / 1000 = 50, so the bar shows 50. Text that does not parse as a number
            // gives 0.
            return ((Double.parseDouble(getOutTimeMs("return")) / this.videoDuration) * 100.0d) / 1000.0d;
        } catch (Exception e) {
            return 0.0d;
        }
    }


    /**
     * Called on a success broadcast. It empties the progress file, asks the scanner to index the
     * output four times and finishes. The poll loop's final step also runs, because flag 1 ends
     * the loop.
     */
    public void cleanupAndFinish() {
        clearProgressFile();
        for (int i = 0; i < 4; i++) {
            scanMedia(AppConstants.lastAudioPath);
        }
        finish();
    }


    /**
     * Starts a background thread that polls the progress file while the export runs, then hands
     * the final ad and result step to the UI thread. progressHandler must already exist, because
     * the loop posts to it.
     */
    public void startProgressThread() {
        if (this.progressHandler != null) {
            Log.e("progressActivity", "progressshowActivity mhandler is not null");
        }
        new Thread(new Runnable() {
            public void run() {
                // The loop ends on any of three conditions: progress=end was read, the receiver
                // set flag 1, or a failure or cancel set flag 0.
                while (!PreviewOriginalPlusSelectedAudioActivity.this.finished && PreviewOriginalPlusSelectedAudioActivity.this.mergeState.getSuccessFlag() != 1 && PreviewOriginalPlusSelectedAudioActivity.this.mergeState.getSuccessFlag() != 0) {
                    try {
                        PreviewOriginalPlusSelectedAudioActivity.this.parseProgressFile(AddExternalAudio.getProgressFilePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Views may only be touched on the UI thread, so the bar update is posted
                    // rather than done here.
                    PreviewOriginalPlusSelectedAudioActivity.this.progressHandler.post(new Runnable() {
                        public void run() {
                            // Runs on the UI thread.
                            PreviewOriginalPlusSelectedAudioActivity.this.progressBar.setProgress((int) PreviewOriginalPlusSelectedAudioActivity.this.getProgressPercent());
                            PreviewOriginalPlusSelectedAudioActivity.this.audioProgress = PreviewOriginalPlusSelectedAudioActivity.this.progressBar.getProgress();
                            PreviewOriginalPlusSelectedAudioActivity.this.progressText.setText(PreviewOriginalPlusSelectedAudioActivity.this.progressBar.getProgress() + " %");
                        }
                    });
                    try {
                        // The file is polled about ten times a second, with one UI update posted
                        // per pass.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The ad and result logic needs the UI thread, so it is posted to mainHandler.
                    PreviewOriginalPlusSelectedAudioActivity.this.mainHandler.post(new Runnable() {
                        public void run() {
                            if (LauncherScreen.interstitialAd != null) {
                                // The listener replaces any earlier one. When a shown ad is
                                // closed, it counts the ad, restarts the launcher timer, loads the
                                // next ad, opens the result if the flag is not 0, cleans up and
                                // finishes.
                                LauncherScreen.interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        LauncherScreen.adsShown++;
                                        LauncherScreen.activeTimer.start();
                                        LauncherScreen.interstitialAd.loadAd(LauncherScreen.adRequest);
                                        if (PreviewOriginalPlusSelectedAudioActivity.this.mergeState.getSuccessFlag() != 0) {
                                            for (int i = 0; i < 4; i++) {
                                                PreviewOriginalPlusSelectedAudioActivity.this.scanMedia(AppConstants.lastAudioPath);
                                            }
                                            Intent intent = new Intent(PreviewOriginalPlusSelectedAudioActivity.this, ViewVideoActivity.class);
                                            intent.putExtra("path", AppConstants.lastAudioPath);
                                            PreviewOriginalPlusSelectedAudioActivity.this.startActivity(intent);
                                        }
                                        PreviewOriginalPlusSelectedAudioActivity.this.progressHandler.removeCallbacks(null);
                                        PreviewOriginalPlusSelectedAudioActivity.this.mainHandler.removeCallbacks(null);
                                        PreviewOriginalPlusSelectedAudioActivity.this.clearProgressFile();
                                        PreviewOriginalPlusSelectedAudioActivity.this.finish();
                                    }
                                });
                            }
                            // The result opens directly when timeUp is true and adsShown is not
                            // positive, or when timeUp is false and adsShown is nonzero. The else
                            // branch, which tries an ad, covers timeUp false with adsShown 0 and
                            // timeUp true with adsShown above 0.
                            if ((LauncherScreen.timeUp || LauncherScreen.adsShown != 0) && (!LauncherScreen.timeUp || LauncherScreen.adsShown <= 0)) {
                                if (PreviewOriginalPlusSelectedAudioActivity.this.mergeState.getSuccessFlag() != 0) {
                                    // The output is scanned into MediaStore before
                                    // ViewVideoActivity is opened with its path. Flag 0 skips
                                    // this, so a failed or cancelled export opens nothing.
                                    for (int i = 0; i < 4; i++) {
                                        PreviewOriginalPlusSelectedAudioActivity.this.scanMedia(AppConstants.lastAudioPath);
                                    }
                                    Intent intent = new Intent(PreviewOriginalPlusSelectedAudioActivity.this, ViewVideoActivity.class);
                                    intent.putExtra("path", AppConstants.lastAudioPath);
                                    PreviewOriginalPlusSelectedAudioActivity.this.startActivity(intent);
                                }
                            } else {
                                // The ad listener finishes the activity once a loaded ad is
                                // closed. Without an ad object, or a loaded ad, the result opens.
                                if (LauncherScreen.interstitialAd != null && LauncherScreen.interstitialAd.isLoaded()) {
                                    LauncherScreen.interstitialAd.show();
                                    return;
                                }
                                if (PreviewOriginalPlusSelectedAudioActivity.this.mergeState.getSuccessFlag() != 0) {
                                    for (int i = 0; i < 4; i++) {
                                        PreviewOriginalPlusSelectedAudioActivity.this.scanMedia(AppConstants.lastAudioPath);
                                    }
                                    Intent intent = new Intent(PreviewOriginalPlusSelectedAudioActivity.this, ViewVideoActivity.class);
                                    intent.putExtra("path", AppConstants.lastAudioPath);
                                    PreviewOriginalPlusSelectedAudioActivity.this.startActivity(intent);
                                }
                            }
                            // Reached after the result opens directly or when no loaded ad was
                            // available. The branch that shows an ad returns before this point and
                            // leaves the cleanup to the ad listener.
                            PreviewOriginalPlusSelectedAudioActivity.this.progressHandler.removeCallbacks(null);
                            PreviewOriginalPlusSelectedAudioActivity.this.mainHandler.removeCallbacks(null);
                            PreviewOriginalPlusSelectedAudioActivity.this.clearProgressFile();
                            PreviewOriginalPlusSelectedAudioActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }


    /**
     * Removing any pending run before posting keeps exactly one progressUpdater chain alive, even
     * when this is called again from onActivityResult.
     */
    public void startProgressUpdates() {
        this.handler.removeCallbacks(this.progressUpdater);
        this.handler.postDelayed(this.progressUpdater, 100);
    }
}
