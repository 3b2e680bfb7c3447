/*
 * Previews a video with a separately chosen audio track and then has a background service mix the
 * two into a new MP4. The video's own sound is muted and a second looping MediaPlayer plays the
 * audio, while seekUpdater keeps the seek bar and time labels in step. Done registers a result
 * receiver, sets the shared success flag to 200 and starts AddExternalAudio. A polling thread then
 * reads the ffmpeg progress file every 100 ms and updates the dialog until the flag becomes 1 or 0
 * or the file reports the end. Finally the main thread may show an interstitial ad, opens
 * ViewVideoActivity with AppConstants.lastAudioPath unless the flag is 0, and closes the screen.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.view.ViewGroup;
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
import com.bravarel.audio.video.mixer.ffmpeg.AddExternalAudio;
import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

/**
 * Of the listener methods, only onProgressChanged does any work. onPrepared and both
 * touch-tracking callbacks are empty, and the video's prepared listener is a separate anonymous
 * class set in onCreate.
 */
public class PreviewAddSelectedAudioActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    String videoUri, audioUri;
    public String extension;
    VideoView videoView;
    TextView currentPosText, durationText;
    Button playPauseButton, editButton, doneButton;
    com.bravarel.audio.video.mixer.Utils.TimeFormatter timeFormatter;
    MediaPlayer audioPlayer;
    long audioDuration;
   public SeekBar seekBar;
   public Handler seekHandler = new Handler();
    /**
     * Holds the success flag that links the three parties: 200 while mixing runs, 1 after a
     * success broadcast, 0 after a failure broadcast or Cancel. The polling thread stops as soon
     * as it reads 1 or 0.
     */
    public com.bravarel.audio.video.mixer.ffmpeg.MergeStatePrefs mergeState;
   public Dialog progressDialog;
    TextView progressText;
    ProgressBar progressBar;
   public int progressBarValueUnused;
    public int progressPercent;
    public Handler progressHandler;
    /**
     * Set to true only by readProgressFile when the last line read is progress=end, and reset only
     * in onCreate.
     */
    public boolean processFinished;
   /**
    * Length of the source video in milliseconds, read from metadata on Done. It stays 0 if
    * extraction fails, which getProgressPercent then divides by.
    */
   public int videoDurationMs;
    public android.os.Handler mainHandler;
    public FfmpegResultReceiver receiver;
    public IntentFilter receiverFilter;
    /**
     * savedPosition lets onResume return both players to where onPause stopped them. The three pid
     * fields keep the last matching process id that killServices found.
     */
    private int savedPosition = 0, cutServicePid, mergeServicePid, addServicePid;
    /**
     * Latest out_time_ms value from the progress file, kept as text. It starts at "0" so that
     * getProgressPercent parses a valid number before the first read.
     */
    private String progressTime = "0";
    private boolean isFromCamera;
    Toolbar toolbar;

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The argument is ignored, and the method always returns the stored progressTime.
     */
    public  String getProgressValue(String progress) {
        return progressTime;
    }

    // Reads the ffmpeg progress file and keeps the last out_time_ms value
    public void readProgressFile(String path) {
        String contents = "";
        try {
            // frames starts with one empty element. If no line contains out_time_ms, frames[1]
            // below throws and the catch swallows it. progressTime then keeps its old value, and
            // the file is neither cleared nor checked for the end marker.
            String[] frames = {""};
            Scanner sc = new Scanner(new File(path));
            while (sc.hasNextLine()) {
                contents = sc.nextLine();
                if (contents.contains("out_time_ms")) {
                    // "out_time_ms=15000000" splits into ["out_time_ms", "15000000"]. Each later
                    // match overwrites frames, so the last value in the file wins.
                    frames = contents.split("=");
                }
            }
            sc.close();


            progressTime = frames[1];
            getProgressValue(progressTime);
            // Truncating the file after every read means the next poll sees only lines the service
            // has appended since then.
            clearProgressFile();
            // contents holds only the final line read, so the end is noticed only when
            // progress=end is the last line in the file at the moment of the read.
            if (contents.contains("progress=end")){
                processFinished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void scanMediaFile(String path) {
        try {
            // Asks the system media scanner to index the output file so that gallery apps can list
            // it. The completion callback does nothing.
            MediaScannerConnection.scanFile(PreviewAddSelectedAudioActivity.this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        //scan completed
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the single result broadcast that AddExternalAudio sends. Its status extra decides
     * between saving the output and cleaning up.
     */
    private class FfmpegResultReceiver extends BroadcastReceiver {
        public int handledCount = 0;
        com.bravarel.audio.video.mixer.ffmpeg.MergeStatePrefs mergeState;

        public FfmpegResultReceiver() {
            this.handledCount = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag object is fetched through getInstance with the receiver's context, not
            // taken from the activity's field.
            mergeState = com.bravarel.audio.video.mixer.ffmpeg.MergeStatePrefs.getInstance(context);
            // handledCount lets each receiver instance act on only its first broadcast; later ones
            // are ignored. Done creates a fresh receiver, so each mixing run gets one handled
            // result.
            if (this.handledCount == 0) {
                handledCount++;
                String status = intent.getStringExtra("status");
                if (status.equals("success")) {

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A flag of 1 makes the polling thread leave its loop. saveAndFinish then
                        // scans the output and closes the screen.
                        mergeState.setSuccessFlag(1);
                        saveAndFinish();
                    } catch (Exception e) {
                    }

                } else {
                    // On failure the half-written output at lastAudioPath is removed from disk and
                    // from MediaStore, and the path is cleared. A flag of 0 tells the polling
                    // thread's final step not to open the viewer.
                    deleteVideoFile(com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                    com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath="";
                    mergeState.setSuccessFlag(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Removes the file and also any MediaStore video row whose DATA column equals the same path,
     * so galleries stop listing it.
     */
    public void deleteVideoFile(String fileName) {
        File file = new File(fileName);
        file.delete();
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{fileName});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 627 is the request code that the Edit button uses to start AudioActivity.
        if (requestCode == 627) {
            if (resultCode == RESULT_OK) {
                String newVideoUri = data.getStringExtra("videoUri");
                audioUri = data.getStringExtra("audioUri");
                String operation = data.getStringExtra("operation");
                // "single" keeps this screen but swaps in the new audio. videoUri is not replaced
                // by newVideoUri here, so a later Done mixes the old video with the new audioUri.
                if (operation.equalsIgnoreCase("single")) {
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
                            // reset returns the player to its idle state, which setDataSource
                            // requires before it accepts a new source.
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
                    // Restarts the seek bar updates. startProgressUpdates first removes any
                    // pending run, so this does not start a second chain.
                    startProgressUpdates();
                } else if (operation.equalsIgnoreCase("multiple")) {
                    Intent i = new Intent(PreviewAddSelectedAudioActivity.this, PreviewOriginalPlusSelectedAudioActivity.class);
                    i.putExtra("videoUri", newVideoUri);
                    i.putExtra("audioUri", audioUri);
                    startActivity(i);
                    finish();
                } else if (operation.equalsIgnoreCase("segment")) {
                    Intent i = new Intent(PreviewAddSelectedAudioActivity.this, SegmentActivity.class);
                    i.putExtra("videoUri", newVideoUri);
                    i.putExtra("audioUri", audioUri);
                    startActivity(i);
                    finish();
                }

            }
            // Cancelling the audio picker closes this preview as well.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_selected_audio_only);
        timeFormatter = new com.bravarel.audio.video.mixer.Utils.TimeFormatter();
        progressTime = "0";
        mergeState = com.bravarel.audio.video.mixer.ffmpeg.MergeStatePrefs.getInstance(PreviewAddSelectedAudioActivity.this);
        mainHandler = new android.os.Handler();
        processFinished = false;
        // A video that came from the camera hides the Edit button further down, so the audio can't
        // be changed on that path.
        isFromCamera = getIntent().getBooleanExtra("isFromCamera", false);
        try {
            audioUri = getIntent().getStringExtra("audioUri");
            videoUri = getIntent().getStringExtra("videoUri");
            Log.d("audioUri:preview " + audioUri, "");
            // Keeps the text after the last dot, for example "clip.mp4" gives "mp4". With no dot,
            // lastIndexOf returns -1, and the whole trimmed string becomes the extension. A null
            // videoUri throws here, is swallowed, and is handled by the null check below.
            extension = videoUri.trim().substring(videoUri.trim().lastIndexOf(".") + 1);
        } catch (Exception e) {
        }


        setupToolbar();
        videoView = findViewById(R.id.videoView1);
        // Without a video path there is nothing to preview, so the screen shows a toast and
        // closes.
        if (videoUri != null) {
            videoView.setVideoPath(videoUri);
        } else {
            Toast.makeText(PreviewAddSelectedAudioActivity.this, "Some error occur please try again!", Toast.LENGTH_LONG).show();
            finish();
        }
        playPauseButton = (Button) findViewById(R.id.play_pause);
        seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        editButton = (Button) findViewById(R.id.btn_edit);
        doneButton = (Button) findViewById(R.id.btn_done);
        currentPosText = (TextView) findViewById(R.id.mplayer_curpos);
        durationText = (TextView) findViewById(R.id.mplayer_maxpos);
        seekBar.setOnSeekBarChangeListener(PreviewAddSelectedAudioActivity.this);
        audioPlayer = new MediaPlayer();
        // Sets an initial output path. Done creates a new one before starting the service, and the
        // failure path deletes whichever path is stored there.
        com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath = createOutputPath();
        if (isFromCamera == true) {
            editButton.setVisibility(View.GONE);
        }

        try {
            Log.d("audioUri:11  " + audioUri, "audioUri:22 " + audioUri);
            // The audio plays in its own MediaPlayer, separate from the VideoView, and loops so it
            // never ends before the video does.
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

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // mp is the VideoView's player. Muting it leaves only the selected audio audible,
                // and audioDuration therefore receives the video's length.
                mp.setVolume(0, 0);
                audioDuration = mp.getDuration();
                durationText.setText("" + timeFormatter.formatDuration(audioDuration));
            }
        });

        videoView.start();

        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own. Both players are stopped so the audio doesn't keep playing over a failed video.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.pause();
                videoView.stopPlayback();
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.reset();
                }

                return true;
            }
        });

        // These labels are set once now; the prepared listener and each seekUpdater tick overwrite
        // them later.
        long duration = videoView.getDuration();
        long currentPos = videoView.getCurrentPosition();
        durationText.setText("" + timeFormatter.formatDuration(duration));
        currentPosText.setText("" + timeFormatter.formatDuration(currentPos));
        startProgressUpdates();

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video's playing state drives the toggle, and the audio player follows it.
                // Both therefore pause and resume together.
                if (videoView.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                    videoView.start();
                    if (audioPlayer != null) {
                        audioPlayer.start();
                    }
                }

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                // The dialog can't be dismissed by back or outside taps, so the cancel button is
                // the only way the user can leave it.
                progressDialog = new Dialog(PreviewAddSelectedAudioActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.dialog_progress);
                progressDialog.setCancelable(false);
                progressText = (TextView) progressDialog.findViewById(R.id.textprogress);
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

                progressDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                        killServices();
                        // A flag of 0 ends the polling thread, which then closes the screen
                        // without a result.
                        mergeState.setSuccessFlag(0);
                    }
                });

                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressDialog.setCancelable(false);
                progressDialog.show();

                try {
                    MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                    // Reads the duration straight from the video file, since progress is measured
                    // against it. If this fails, videoDurationMs keeps its previous value.
                    metaRetriver.setDataSource(videoUri);
                    String duration1 = metaRetriver.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    videoDurationMs = Integer.parseInt(duration1);
                    metaRetriver.release();
                } catch (Exception e) {
                }


                // A receiver from an earlier Done is dropped first.
                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
                receiver = new FfmpegResultReceiver();
                // The action string must match the one the service broadcasts, or the receiver
                // never fires and the thread waits on the progress file alone.
                receiverFilter = new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast");
                registerReceiver(receiver, receiverFilter);
                // The flag must be 200 before the thread starts. A 0 or 1 left over from an
                // earlier run would make the polling loop exit at once.
                mergeState.setSuccessFlag(200);

                // Clears any old progress lines so the first poll doesn't read values from a
                // previous run.
                clearProgressFile();
                Log.d("videoUri"+videoUri, "audioUri" + audioUri);
                // createOutputPath builds a new timestamped name on every call. The path logged
                // here can therefore differ from the one stored two lines below and sent to the
                // service.
                Log.d("extension"+extension, "ouputPath" + createOutputPath());
                Intent serviceIntent = new Intent(PreviewAddSelectedAudioActivity.this, AddExternalAudio.class);
                serviceIntent.putExtra("videoUri", videoUri);
                serviceIntent.putExtra("audioUri", audioUri);
                serviceIntent.putExtra("extension", extension);
                serviceIntent.putExtra("openActivityFlag", "singleAudio");
                com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath = createOutputPath();
                serviceIntent.putExtra("ouputPath", com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                serviceIntent.putExtra("flag", "single");
                // From Android O, background apps can't start plain services freely, so
                // startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                // Created on the UI thread, so runnables posted to it from the polling thread run
                // on the main looper and can touch the dialog views.
                progressHandler = new Handler();
                startProgressThread();

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                if (audioPlayer != null) {
                    audioPlayer.reset();
                    try {
                        Log.d("Constant.1222" + audioUri, "Constant.audiotemp: " + com.bravarel.audio.video.mixer.Utils.AppConstants.audioTempPath);
                        audioPlayer.setDataSource(audioUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        audioPlayer.prepare();
                        audioPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    // The result comes back to onActivityResult under request code 627.
                    Intent intent = new Intent(PreviewAddSelectedAudioActivity.this, AudioActivity.class);
                    intent.putExtra("videoUri", videoUri);
                    startActivityForResult(intent, 627);
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting seekUpdater so it doesn't touch the views after the activity is
        // gone.
        seekHandler.removeCallbacks(seekUpdater);
        if (audioPlayer != null) {
            audioPlayer.release();
        }

        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                // The position is saved before pausing, and onResume seeks both players back to
                // it. Playback is not restarted automatically; the play icon shows it is paused.
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek the players, because programmatic updates from seekUpdater would
        // otherwise feed back into seeks. Both players seek to the same millisecond, and the bar's
        // range is the video's length.
        if (fromUser) {
            seekBar.setMax(videoView.getDuration());
            videoView.seekTo(seekBar.getProgress());
            if (audioPlayer != null) {
                audioPlayer.seekTo(seekBar.getProgress());
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                videoView.seekTo(savedPosition);
                if (audioPlayer != null) {
                    audioPlayer.seekTo(savedPosition);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    Runnable seekUpdater = new Runnable() {
        public void run() {
            // The max is set again on every tick because the video's duration may not be known
            // when updates start.
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            long duration = videoView.getDuration();
            long currentPos = videoView.getCurrentPosition();
            durationText.setText("" + timeFormatter.formatDuration(duration));
            currentPosText.setText("" + timeFormatter.formatDuration(currentPos));
            // The runnable reposts itself, so once started it keeps updating every 100 ms until
            // onDestroy removes it.
            seekHandler.postDelayed(this, 100);
        }
    };

    public void killServices() {
        ActivityManager m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks up running services by process name and kills the matching ones. If no process
        // name matches, the pid field keeps its earlier value, 0 at first, and that value is still
        // passed to killProcess.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = m.getRunningServices(1000);
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).process.contains("cutAudio")) {
                cutServicePid = runningServiceInfos.get(i).pid;
            }
        }
        android.os.Process.killProcess(cutServicePid);


        m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        runningServiceInfos = m.getRunningServices(1000);
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).process.contains("mergeAudio")) {
                mergeServicePid = runningServiceInfos.get(i).pid;
            }
        }
        android.os.Process.killProcess(mergeServicePid);
        m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        runningServiceInfos = m.getRunningServices(1000);
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).process.contains("addAudio")) {
                addServicePid = runningServiceInfos.get(i).pid;
            }
        }
        android.os.Process.killProcess(addServicePid);
    }


    public void clearProgressFile() {
        try {
            // Opening a PrintWriter on the path truncates the file, so printing an empty string
            // leaves it empty. Any failure is ignored.
            PrintWriter pw = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            pw.print("");
            pw.close();
        } catch (Exception e) {

        }
    }

    public String createOutputPath() {
        File mediaStorageDir = null;
        // Only before KitKat is SECONDARY_STORAGE considered. It is used when it has at least
        // 150,000,000 bytes free and its folder can be created; otherwise, and on all later
        // versions, the folder goes under external storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String path = System.getenv("SECONDARY_STORAGE");
                String secondaryStoragePath = path;
                mediaStorageDir = new File(secondaryStoragePath + "/AudioVideoMixer" );
                File file = new File(System.getenv("SECONDARY_STORAGE"));
                if (file.getFreeSpace() < 150000000) {
                    String exs = Environment.getExternalStorageDirectory().getAbsolutePath();
                    mediaStorageDir = new File(exs + "/AudioVideoMixer");
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }
                } else {
                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            String exs = Environment.getExternalStorageDirectory().getAbsolutePath();
                            mediaStorageDir = new File(exs + "/AudioVideoMixer");
                            if (!mediaStorageDir.exists()) {
                                mediaStorageDir.mkdirs();
                            }

                        }

                    }
                }
            } else {
                String exs = Environment.getExternalStorageDirectory().getAbsolutePath();
                mediaStorageDir = new File(exs + "/AudioVideoMixer");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }

        } else {
            String exs = Environment.getExternalStorageDirectory().getAbsolutePath();
            mediaStorageDir = new File(exs + "/AudioVideoMixer");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        }

        // The result is an AudioVideoMixer folder holding a file named AudioVideoMixer followed by
        // the current time in milliseconds and .mp4, so each call gives a new name.
        return mediaStorageDir.getAbsolutePath() + "/" + "AudioVideoMixer" + System.currentTimeMillis() + ".mp4";
    }

    public double getProgressPercent() {
        try {
            double ratio = Double.parseDouble(getProgressValue("return"));
           // The formula treats progressTime as microseconds. For example, 15,000,000 / 30,000 ms
           // * 100 / 1000 = 50 percent. With videoDurationMs at 0 the double division gives
           // Infinity or NaN instead of throwing, and the int cast in the caller turns these into
           // Integer.MAX_VALUE or 0.
           return ratio/ (double) videoDurationMs*100/1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    public void saveAndFinish() {
        clearProgressFile();
        Log.d("save1111: " + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath, "Constant.audioOutputUri: " + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
        // Requests four scans of the same output path before the activity closes.
        for (int f = 0; f < 4; f++) {
            scanMediaFile(com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
        }
        finish();
    }

    public void startProgressUpdates() {
        // Removing first keeps only one chain of 100 ms updates alive. Without it, each call from
        // onCreate and onActivityResult would add another loop.
        seekHandler.removeCallbacks(seekUpdater);
        seekHandler.postDelayed(seekUpdater, 100);
    }

    public void startProgressThread(){
        if (progressHandler != null) {
            Log.e("progressActivity", "progressshowActivity mhandler is not null");
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The loop ends on the end marker, on a flag of 1 (success) or 0 (failure or
                // cancel), and otherwise polls every 100 ms. While the flag is 200 it keeps
                // polling.
                while (!processFinished) {
                    if (mergeState.getSuccessFlag() != 1) {
                        if (mergeState.getSuccessFlag() != 0) {
                            Log.e("progressActivity", "progressshowActivity thread is running");
                            try {
                                readProgressFile(AddExternalAudio.getProgressFilePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            progressHandler.post(new Runnable() {
                                public void run() {
                                    // Runs on the UI thread through progressHandler. The percent
                                    // is recomputed from the latest progressTime and shown both on
                                    // the bar and as text.
                                    progressPercent = (int) getProgressPercent();
                                    progressBar.setProgress(progressPercent);
                                    progressBarValueUnused = progressBar.getProgress();
                                    progressText.setText(progressBar.getProgress() + " %");
                                }
                            });
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                try {
                    // The final step always runs on the main thread, whichever way the loop ended.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // The listener is attached before deciding whether to show the ad, so
                            // that closing the ad finishes the work that the early return below
                            // skips.
                            if (LauncherScreen.interstitialAd != null) {
                                LauncherScreen.interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        // Counting the shown ad and restarting the timer changes
                                        // the condition below for the next result screen.
                                        LauncherScreen.adsShown++;
                                        LauncherScreen.activeTimer.start();
                                        LauncherScreen.interstitialAd.loadAd(LauncherScreen.adRequest);
                                        if (mergeState.getSuccessFlag() != 0) {
                                            for (int f = 0; f < 4; f++) {
                                                scanMediaFile(com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                            }
                                            Log.d("audioOutputUri: " + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath, "22212" + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                            Intent i = new Intent(PreviewAddSelectedAudioActivity.this, ViewVideoActivity.class);
                                            i.putExtra("path", com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                            startActivity(i);
                                        }
                                        progressHandler.removeCallbacks(null);
                                        mainHandler.removeCallbacks(null);
                                        clearProgressFile();
                                        finish();
                                    }
                                });
                            }

                            // An ad is considered only when the timer hasn't run out and no ad was
                            // shown yet, or when it has run out and at least one ad was shown.
                            if ((LauncherScreen.timeUp == false && LauncherScreen.adsShown == 0) || (LauncherScreen.timeUp == true && LauncherScreen.adsShown > 0)) {
                                // When an ad is loaded (b() is true), c() is called and this
                                // runnable returns early. The opening of ViewVideoActivity and
                                // finish() then happen only in the listener set above. Without an
                                // ad object, or a loaded ad, the result opens here.
                                if (LauncherScreen.interstitialAd != null && LauncherScreen.interstitialAd.isLoaded()) {
                                    LauncherScreen.interstitialAd.show();
                                    return;
                                } else {
                                    if (mergeState.getSuccessFlag() != 0) {
                                        for (int f = 0; f < 4; f++) {
                                            scanMediaFile(com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                        }
                                        Log.d("audioOutputUri: " + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath, "22212" + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                        Intent i = new Intent(PreviewAddSelectedAudioActivity.this, ViewVideoActivity.class);
                                        i.putExtra("path", com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                        startActivity(i);
                                    }
                                }
                            } else {
                                // When no ad is due, the viewer opens directly, unless the run
                                // failed or was cancelled.
                                if (mergeState.getSuccessFlag() != 0) {
                                    for (int f = 0; f < 4; f++) {
                                        scanMediaFile(com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                    }
                                    Log.d("audioOutputUri: " + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath, "22212" + com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                    Intent i = new Intent(PreviewAddSelectedAudioActivity.this, ViewVideoActivity.class);
                                    i.putExtra("path", com.bravarel.audio.video.mixer.Utils.AppConstants.lastAudioPath);
                                    startActivity(i);
                                }
                            }

                            // This cleanup and finish run on every path except the early return
                            // after showing an ad, where onAdClosed does the same.
                            progressHandler.removeCallbacks(null);
                            mainHandler.removeCallbacks(null);
                            clearProgressFile();
                            finish();
                        }
                    });


                } catch (Exception e) {
                }

            }
        });
        t.start();
    }
}
