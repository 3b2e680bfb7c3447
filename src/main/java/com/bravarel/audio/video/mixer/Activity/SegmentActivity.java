/*
 * Plays a chosen video muted, lets the user mark a time range on a windowed seek bar, and plays a
 * separate audio file looping only while playback is inside that range. Done starts the
 * AddExternalAudio service with the range in whole seconds and a new output path. A background
 * thread then polls the service's progress file every 100 ms to drive a progress dialog. A
 * broadcast receiver and the polling loop share the MergeStatePrefs success flag: 200 keeps
 * polling, 1 marks success and 0 marks failure or cancel. When polling stops, the activity opens
 * the result in ViewVideoActivity (possibly after an interstitial ad) or just finishes.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import com.bravarel.audio.video.mixer.rangeseekbar.RangeSeekValues;
import com.bravarel.audio.video.mixer.rangeseekbar.WindowedSeekBar;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * The activity itself is registered as the seek bar's change listener; its own onPrepared is empty
 * because the video view gets a separate anonymous prepared listener in onCreate.
 */
public class SegmentActivity extends AppCompatActivity implements OnPreparedListener, OnSeekBarChangeListener {

    /**
     * Created and registered fresh on each Done click, and unregistered in onDestroy or before the
     * next registration.
     */
    public IntentFilter receiverFilter;
    public SegmentReceiver receiver;
    /**
     * Holds the success flag that the polling thread, the receiver and the cancel button read and
     * write; see startProgressThread for how its values end the loop.
     */
    public MergeStatePrefs mergeState;
    /**
     * Video length in milliseconds, read from file metadata on Done; it is the denominator in
     * getProgressPercent, so it stays 0 if the metadata read fails.
     */
    public int durationMs;
    public Dialog progressDialog;
    public TextView leftThumbTime;
    public TextView rightThumbTime;
    public LinearLayout bottomLayout;
    public SeekBar seekBar;

    /**
     * Range start and end in milliseconds; the end defaults to the full video length on first
     * prepare, and Done sends both divided by 1000, so 12345 ms becomes "12".
     */
    public long audioStartTime;
    public long audioEndTime;
    public Handler uiHandler;
    public Handler progressHandler;
    /**
     * Written by the UI-side progress update each poll; progressPercent is the truncated value of
     * getProgressPercent.
     */
    public int lastProgress;
    public int progressPercent;
    /**
     * Set by readProgressFile once the last line it reads contains "progress=end"; it is one of
     * the exits from the polling loop.
     */
    public boolean processingDone;
    TextView currentPosText, maxPosText, progressText;
    ProgressBar progressBar;
    VideoView videoView;
    TimeFormatter timeFormatter;
    MediaPlayer audioPlayer;
    String audioPath;
    Button editButton, doneButton, playPauseButton;
    String videoPath;
    long duration;
    Toolbar toolbar;
    /**
     * Filled by killEncodingProcesses from running-service lookups; each keeps its previous value,
     * 0 at first, when no matching process is found.
     */
    private int cutAudioPid, mergeAudioPid, addAudioPid, screenWidth;

    /**
     * Text after the last dot of the video path, for example "mp4" for "/x/clip.mp4"; passed to
     * the service as "extension".
     */
    public static String videoExtension;
    private Handler handler = new Handler();
    /**
     * Starts at 100.00 and is replaced by the video duration in milliseconds on first prepare;
     * thumb percentages and range times are computed against it.
     */
    public double totalDuration = 100.00;
    /**
     * Guards the one-time setup in the prepared callback, so the range bar is added only once even
     * if the video is prepared again.
     */
    boolean firstPrepare = true;


    /**
     * Each run calls syncAudioWithVideo, which reposts this runnable after 200 ms, so the chain
     * keeps running once the first play/pause click starts it, until onDestroy removes it.
     */
    private Runnable audioSyncRunnable = new Runnable() {
        public void run() {
            syncAudioWithVideo();
        }
    };
    /**
     * Offset in milliseconds added to both range ends in onRangeChanged; nothing in this class
     * changes it from 0.00.
     */
    public double rangeOffset = 0.00;
    /**
     * The video view's underlying player, captured in the prepared callback so syncAudioWithVideo
     * can mute and unmute the video track.
     */
    public MediaPlayer videoPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the video plays and while encoding runs behind the progress
        // dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_segment_player);
        Display display = getWindowManager().getDefaultDisplay();

        // The width in pixels is later used to size the windowed seek bar.
        screenWidth = display.getWidth();
        display.getHeight();
        timeFormatter = new TimeFormatter();
        lastOutTime = "0";
        mergeState = MergeStatePrefs.getInstance(this);

        uiHandler = new Handler();
        processingDone = false;
        videoView = (VideoView) findViewById(R.id.videoView1);
        // If either extra is missing, the substring call throws and is swallowed; a null videoPath
        // is then caught by the check below, which finishes the activity.
        try {
            videoPath = getIntent().getStringExtra("videoUri");
            audioPath = getIntent().getStringExtra("audioUri");
            videoExtension = videoPath.trim().substring(videoPath.trim().lastIndexOf(".") + 1);
        } catch (Exception e) {
        }

        setupToolbar();

        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
        } else {
            Toast.makeText(this, "Some error occur please try again!", Toast.LENGTH_LONG).show();
            finish();
        }
        playPauseButton = (Button) findViewById(R.id.play_pause);
        seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        editButton = (Button) findViewById(R.id.btn_edit);
        currentPosText = (TextView) findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) findViewById(R.id.mplayer_maxpos);

        seekBar.setOnSeekBarChangeListener(this);

        doneButton = (Button) findViewById(R.id.btn_done);

        //Assign onPreparedListener
        videoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Muting the video track means that only the external audio is heard while the
                // range is active; syncAudioWithVideo unmutes it outside the range.
                videoPlayer = mp;
                mp.setVolume(0, 0);
                //initializing the duration after the video has started
                duration = mp.getDuration();
                maxPosText.setText("" + timeFormatter.formatDuration(duration));
                


                // On the first prepare the duration becomes the range scale and the default range
                // end, so a Done without touching the range covers the whole video.
                if (firstPrepare) {
                    videoView.seekTo(5);
                    totalDuration = duration;
                    audioEndTime = duration;
                    firstPrepare = false;



//						Set default range...
                    RangeSeekValues rangeSeekValue = new RangeSeekValues("name-", 0, 100, 0, totalDuration);
                    bottomLayout = findViewById(R.id.linearbottem);
                    // createRangeSeekView converts thumb times to percentages of totalDuration, so
                    // it must run after totalDuration is set above; it also assigns leftThumbTime
                    // and rightThumbTime, which the next lines need.
                    View view = createRangeSeekView(SegmentActivity.this, rangeSeekValue.getLeft(), rangeSeekValue.getRight(), 0);
                    bottomLayout.addView(view);

                    leftThumbTime.setText("" + timeFormatter.formatDuration((int) rangeSeekValue.getLeft()));
                    rightThumbTime.setText("" + timeFormatter.formatDuration((int) rangeSeekValue.getRight()));


                }

            }
        });
        // Stops both players on a playback error; returning true marks the error handled, so
        // MediaPlayer does not go on to call the completion listener.
        videoView.setOnErrorListener(new OnErrorListener() {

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

        //Finally to show the video currentPosition and MaxPosition
        long maxPosition = videoView.getDuration();
        long currentPosition = videoView.getCurrentPosition();
        maxPosText.setText("" + timeFormatter.formatDuration(maxPosition));
        currentPosText.setText("" + timeFormatter.formatDuration(currentPosition));

        startPositionUpdates();

        playPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs the sync check before toggling, and its self-reposting starts the 200 ms
                // audio sync loop.
                syncAudioWithVideo();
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

        // At the end of the video the audio player is reloaded from AppConstants.audioTempPath and
        // prepared for looping but not started; the next play click starts it.
        videoView.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer aa) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                if (audioPlayer != null) {
                    audioPlayer.reset();
                    try {
                        audioPlayer.setDataSource(AppConstants.audioTempPath);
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

        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                // The dialog is not cancelable, so its cancel button is the only way to close it
                // during encoding.
                progressDialog = new Dialog(SegmentActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                progressDialog.setContentView(R.layout.dialog_progress);
                progressDialog.setCancelable(false);
                progressText = progressDialog.findViewById(R.id.textprogress);
                progressBar = progressDialog.findViewById(R.id.progressBar);


                View btn_cancel = progressDialog.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.dismiss();
                        // Stops any running cutAudio, mergeAudio or addAudio service process
                        // before the flag change below ends polling.
                        killEncodingProcesses();
                        // A flag of 0 ends the polling loop, which then closes the screen without
                        // a result.
                        mergeState.setSuccessFlag(0);

                    }
                });
                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressDialog.show();

                try {
                    // Reads the duration from file metadata rather than from the player; if
                    // parsing fails, durationMs keeps its previous value.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    durationMs = Integer.parseInt(time);
                    retriever.release();
                } catch (Exception e) {
                }

                // Registered before the service is started so its status broadcast cannot be
                // missed. It is unregistered in onDestroy, or here on a later Done.
                if (receiver != null) {
                    SegmentActivity.this.unregisterReceiver(receiver);
                }
                receiver = new SegmentReceiver();
                receiverFilter = new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast");
                SegmentActivity.this.registerReceiver(receiver, receiverFilter);

                // Any flag other than 0 or 1 keeps the polling loop alive, so it must be set
                // before startProgressThread; otherwise a 1 or 0 left from an earlier run would
                // end the loop at once.
                mergeState.setSuccessFlag(200);
                // Empties the shared progress file so readProgressFile does not read lines left
                // over from an earlier run.
                clearProgressFile();


                Intent intent = new Intent(SegmentActivity.this, AddExternalAudio.class);
                intent.putExtra("videoUri", videoPath);
                intent.putExtra("audioUri", audioPath);
                intent.putExtra("extension", videoExtension);
                intent.putExtra("openActivityFlag", "segment");

                // Stored in a static field so the receiver can delete it on failure and the end of
                // the polling thread can scan and open it.
                AppConstants.lastAudioPath = createOutputPath();
                intent.putExtra("ouputPath", AppConstants.lastAudioPath);

                intent.putExtra("mintime", "" + (audioStartTime / 1000));
                intent.putExtra("maxvalue", "" + (audioEndTime / 1000));
                intent.putExtra("flag", "segments");


                // From Android O on, a background start must be a foreground service start; the
                // service is then expected to call startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                // Created on the main thread, so runnables that the polling thread posts to it
                // update the dialog views on the UI thread.
                progressHandler = new Handler();
                startProgressThread();
            }
        });

        // Pauses playback and opens AudioActivity for result code 627; onActivityResult decides
        // what to do with the chosen audio.
        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    Intent i = new Intent(SegmentActivity.this, AudioActivity.class);
                    i.putExtra("videoUri", videoPath);
                    startActivityForResult(i, 627);

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Helper to setup toolbar
     */
    private void setupToolbar() {
        // The toolbar's up arrow finishes the activity, just as the back key does.
        toolbar = findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the position saved in onPause to both players; on the first resume
        // savedPositionValue is still 0.
        try {
            if (videoView != null) {
                videoView.seekTo(savedPositionValue);
                if (audioPlayer != null) {
                    audioPlayer.seekTo(savedPositionValue);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the video position before pausing so onResume can seek both players back to it;
        // the button is reset to show play.
        try {
            if (videoView != null) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                savedPositionValue = videoView.getCurrentPosition();
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
            }
        } catch (Exception e) {
        }
    }

    private int savedPositionValue = 0;

    /**
     * Removing any pending run before posting keeps only one 100 ms chain alive when this is
     * called again after the segment result.
     */
    public void startPositionUpdates() {
        progressUpdateHandler.removeCallbacks(positionUpdater);
        progressUpdateHandler.postDelayed(positionUpdater, 100);
    }

    public Handler progressUpdateHandler = new Handler();

    /**
     * Reschedules itself every 100 ms. Each call to startPositionUpdates drops a pending run before
     * it starts the chain again, and onDestroy removes it.
     */
    Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The max is set again on every tick because the duration is only known once the video
            // is prepared.
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            long maxPosition = videoView.getDuration();
            long currentPosition = videoView.getCurrentPosition();
            maxPosText.setText("" + timeFormatter.formatDuration(maxPosition));
            currentPosText.setText("" + timeFormatter.formatDuration(currentPosition));

            progressUpdateHandler.postDelayed(this, 100);

        }
    };


    /**
     * Scales dp by densityDpi/160; for example, 25 dp at 480 dpi gives 25 × 3 = 75 px.
     */
    public float dpToPixels(Context context, int dp) {
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    /**
     * Inflates the range view, sizes the windowed bar to the screen width minus 25 dp, and places
     * its thumbs as percentages of totalDuration; it also sets the thumb time label fields that
     * other code writes to.
     */
    public View createRangeSeekView(Context context, double leftThumb, double rightThumb, int positon) {
        View view = LayoutInflater.from(context).inflate(R.layout.videorange_seekbar_view, null);
        leftThumbTime = (TextView) view.findViewById(R.id.videorage_leftthumb_time);
        rightThumbTime = (TextView) view.findViewById(R.id.videorage_rightthumb_time);
        WindowedSeekBar windowedSeekBar = (WindowedSeekBar) view.findViewById(R.id.windowedseekbar);
        windowedSeekBar.setViewWidth(screenWidth - (int) dpToPixels(context, 25));
        windowedSeekBar.getLayoutParams().width = windowedSeekBar.getWidth1();
        windowedSeekBar.invalidate();
        windowedSeekBar.refresh();

        // Times in milliseconds become percentages: with totalDuration 60000, a right thumb at
        // 30000 ms goes to 50 and one at 60000 goes to 100.
        windowedSeekBar.setLeftThumb(((double) leftThumb * 100) / (double) totalDuration);
        windowedSeekBar.setRightThumb(((double) rightThumb * 100) / (double) totalDuration);

        TextView sb_pl_left_thumb_time = (TextView) view.findViewById(R.id.videorage_leftthumb_time);
        TextView sb_pl_right_thumb_time = (TextView) view.findViewById(R.id.videorage_rightthumb_time);

        View delete_view = view.findViewById(R.id.btnDeleteView);
        delete_view.setTag(positon);
        windowedSeekBar.setTag(positon);
        windowedSeekBar.setSeekBarChangeListener(new WindowedSeekBar.WindowedSeekBarListener() {
            double realLeftThumbTime, realRightThumbTime, totalRange;

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onRangeChanged(int leftThumbPos, int leftThumbTimeMS,
                                       int rightThumbPos, int rightThumbTimeMS, int progress, int leftorRight) {

                // Thumb positions are percentages of the span after rangeOffset; with
                // totalDuration 60000 and offset 0, positions 25 and 80 give 15000 ms and 48000
                // ms.
                totalRange = (totalDuration - rangeOffset);

                realLeftThumbTime = rangeOffset + ((totalRange / 100) * (double) leftThumbPos);
                realRightThumbTime = rangeOffset + ((totalRange / 100) * (double) rightThumbPos);

                leftThumbTime.setText("" + timeFormatter.formatDuration((int) realLeftThumbTime));
                rightThumbTime.setText("" + timeFormatter.formatDuration((int) realRightThumbTime));
                // Labels follow every move, but the range used for audio sync and for Done changes
                // only when leftorRight is 2.
                if (leftorRight == 2) {

                    audioStartTime = (long) realLeftThumbTime;
                    audioEndTime = (long) realRightThumbTime;
                    Log.e("seekbar", "sss=" + audioStartTime);
                    Log.e("seekbar", "eee=" + audioEndTime);

                }


            }
        });
        return view;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and stops both self-reposting runnables, so no callback touches
        // views or players after the activity is gone; errors are swallowed.
        super.onDestroy();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            handler.removeCallbacks(audioSyncRunnable);
            progressUpdateHandler.removeCallbacks(positionUpdater);
            if (audioPlayer != null) {
                audioPlayer.release();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Reacts only to user drags; positionUpdater's own setProgress calls would otherwise seek the
     * video back to where it already is on every tick.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // If change from user called
        if (fromUser) {


            // Change seekbar  max value to videoView duration
            seekBar.setMax(videoView.getDuration());

            // Change played duration
            videoView.seekTo(seekBar.getProgress());

            if (audioPlayer != null) {
                // The audio is sought to the same millisecond as the video.
                audioPlayer.seekTo(seekBar.getProgress());
            }
        }

    }//end of onProgressChanged

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }//end of onStartTrackingTouch

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }//end of onStopTrackingTouch

    /**
     * Handles the service's status broadcast; resultHandled lets only the first broadcast per
     * receiver instance act, and each Done creates a new instance, which resets that count.
     */
    private class SegmentReceiver extends BroadcastReceiver {

        public int resultHandled = 0;
        MergeStatePrefs mergeState;

        public SegmentReceiver() {
            resultHandled = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mergeState = MergeStatePrefs.getInstance(context);


            if (resultHandled == 0) {
                resultHandled++;
                String res = intent.getStringExtra("status");
                // On success, flag 1 also ends the polling loop, whose final post opens the result
                // screen; cleanupAndFinish here scans the output and closes this screen.
                if (res.equals("success")) {
                    try {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        mergeState.setSuccessFlag(1);
                        cleanupAndFinish();
                    } catch (Exception e) {


                    }


                } else {
                    // On failure the partial output and its media store entry are removed, and
                    // flag 0 ends polling without opening a result.
                    deleteMediaFile(AppConstants.lastAudioPath);
                    AppConstants.lastAudioPath = "";
                    mergeState.setSuccessFlag(0);

                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Ignores its argument and returns the last out_time_ms value stored by readProgressFile.
     */
    public String getOutTime(String key) {

        return lastOutTime;
    }

    private String lastOutTime = "0";

    /**
     * Keeps the last line containing out_time_ms and stores its text after "=", so
     * "out_time_ms=5000000" yields "5000000". If no such line exists, in[1] throws, the exception
     * is swallowed, and lastOutTime keeps its old value. After a successful read the file is
     * emptied, so each poll sees only new lines, and a last line containing "progress=end" sets
     * processingDone.
     */
    public void readProgressFile(String path) {
        String lastLine = "";
        try {
            String[] in = {""};
            File file = new File(path);
            Scanner sc = new Scanner(file);
            while (sc.hasNextLine()) {
                lastLine = sc.nextLine();
                Log.d("string ==", lastLine);

                if (lastLine.contains("out_time_ms")) {
                    in = lastLine.split("=");
                }
            }
            sc.close();
            lastOutTime = in[1];
            getOutTime(lastOutTime);
            clearProgressFile();
            if (lastLine.contains("progress=end")) {
                processingDone = true;

            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the media scanner to index the file at path so it appears in media queries; the
     * completion callback does nothing.
     */
    public void refreshMediaScan(String path) {
        try {
            MediaScannerConnection.scanFile(SegmentActivity.this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes the file and any video media store row whose DATA column equals the path, so no
     * entry is left pointing at a missing file.
     */
    public void deleteMediaFile(String audioPath) {
        File f = new File(audioPath);
        f.delete();
        SegmentActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{audioPath});
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("audiopath:111 " + audioPath, "videopath: ");

        // Only request 627 from the edit button is handled. The "single" and "multiple" operations
        // hand the returned paths to a preview screen and close this one; "segment" restarts the
        // video and the new audio here; a cancelled result closes this screen.
        switch (requestCode) {

            case 627:

                if (resultCode == Activity.RESULT_OK) {

                    String path = data.getStringExtra("videoUri");
                    audioPath = data.getStringExtra("audioUri");
                    String singleFlag = data.getStringExtra("operation");

                    Log.d("audiopath: " + audioPath, "videopath: " + path);

                    Intent intent = null;
                    if (singleFlag.equalsIgnoreCase("single")) {
                        intent = new Intent(SegmentActivity.this, PreviewAddSelectedAudioActivity.class);
                    } else if (singleFlag.equalsIgnoreCase("multiple")) {
                        intent = new Intent(SegmentActivity.this, PreviewOriginalPlusSelectedAudioActivity.class);
                    } else if (singleFlag.equalsIgnoreCase("segment")) {
                        try {
                            if (videoView != null) {
                                // Restarts the video from 0 with the button showing pause.
                                videoView.seekTo(0);
                                videoView.start();
                                playPauseButton.setBackgroundResource(R.drawable.pause);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (audioPlayer != null)
                                audioPlayer.reset();
                            // Loads the newly chosen audio into the existing player, then plays it
                            // looping from its start.
                            audioPlayer.setDataSource(audioPath);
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

                        // Restarts the 100 ms position chain; startPositionUpdates removes any
                        // pending run first, so the chain is not doubled.
                        startPositionUpdates();
                    }
                    if (intent != null) {
                        intent.putExtra("videoUri", path);
                        intent.putExtra("audioUri", audioPath);
                        startActivity(intent);
                        finish();

                    }

                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }

                break;

        }
    }

    /**
     * For each process-name substring in turn, it scans up to 1000 running services, keeps the pid
     * of the last match, and kills that pid.
     */
    public void killEncodingProcesses() {
        final ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(1000)) {
            //The service we want to stop
            if (service.process.contains("cutAudio")) {
                cutAudioPid = service.pid;
            }
        }
        Process.killProcess(cutAudioPid);

        final ActivityManager manager2 = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service2 : manager2.getRunningServices(1000)) {
            //The service we want to stop
            if (service2.process.contains("mergeAudio")) {
                mergeAudioPid = service2.pid;
            }
        }
        Process.killProcess(mergeAudioPid);

        final ActivityManager manager3 = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service3 : manager3.getRunningServices(1000)) {
            //The service we want to stop
            if (service3.process.contains("addAudio")) {
                addAudioPid = service3.pid;
            }
        }
        Process.killProcess(addAudioPid);

    }

    /**
     * Opening a PrintWriter on the file truncates it, so the progress file is left empty; failures
     * are swallowed.
     */
    public void clearProgressFile() {
        try {

            PrintWriter out = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            out.print("");
            out.close();
        } catch (Exception e) {

        }
    }


    /**
     * A worker thread repeats a file read and a UI progress update every 100 ms until
     * processingDone is set or the success flag becomes 1 or 0, then posts one final step to the
     * UI thread. That step either shows an interstitial, deferring the finish to its close
     * listener, or opens the result at once when the flag is not 0, and then finishes.
     */
    public void startProgressThread() {
        if (progressHandler != null) {
            Log.e("progressActivity", "progressshowActivity mhandler is not null");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag set to 200 on Done keeps this running; the receiver sets 1 or 0, the
                // cancel button sets 0, and readProgressFile sets processingDone.
                while (!processingDone && (mergeState.getSuccessFlag() != 1 && mergeState.getSuccessFlag() != 0)) {
                    Log.e("progressActivity", "progressshowActivity thread is running");
                    try {
                        readProgressFile(AddExternalAudio.getProgressFilePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posts rather than touching views from the worker thread; progressHandler
                    // belongs to the main thread.
                    progressHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressPercent = (int) getProgressPercent();
                            progressBar.setProgress(progressPercent);
                            lastProgress = progressBar.getProgress();
                            progressText.setText(progressBar.getProgress() + " %");
                        }
                    });

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                try {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // When the ad closes, the ad counters and timer are updated and a new
                            // ad is loaded; then, unless the run was cancelled or failed with flag
                            // 0, the output is scanned and opened before this screen finishes.
                            if (LauncherScreen.interstitialAd != null) {
                                LauncherScreen.interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        LauncherScreen.adsShown += 1;
                                        LauncherScreen.activeTimer.start();
                                        LauncherScreen.interstitialAd.loadAd(LauncherScreen.adRequest);
                                        if (mergeState.getSuccessFlag() != 0) {
                                            refreshMediaScan(AppConstants.lastAudioPath);
                                            refreshMediaScan(AppConstants.lastAudioPath);
                                            refreshMediaScan(AppConstants.lastAudioPath);
                                            refreshMediaScan(AppConstants.lastAudioPath);
                                            Intent intent = new Intent(SegmentActivity.this, ViewVideoActivity.class);

                                            intent.putExtra("path", AppConstants.lastAudioPath);

                                            startActivity(intent);
                                        }

                                        progressHandler.removeCallbacks(null);
                                        uiHandler.removeCallbacks(null);
                                        clearProgressFile();
                                        finish();

                                    }
                                });
                            }

                            // An interstitial is considered only when ads are not yet timed out and
                            // none has been shown, or when they are timed out and at least one has
                            // been shown. Without an ad object, or a loaded ad, the result opens.
                            if ((!LauncherScreen.timeUp && LauncherScreen.adsShown == 0) || (LauncherScreen.timeUp && LauncherScreen.adsShown > 0)) {
                                if (LauncherScreen.interstitialAd != null && LauncherScreen.interstitialAd.isLoaded()) {
                                    // Returning here leaves the navigation and finish to
                                    // onAdClosed above.
                                    LauncherScreen.interstitialAd.show();
                                    return;
                                } else {
                                    // With flag 0, after a cancel or failure, no result screen
                                    // opens and the activity just finishes below.
                                    if (mergeState.getSuccessFlag() != 0) {
                                        refreshMediaScan(AppConstants.lastAudioPath);
                                        refreshMediaScan(AppConstants.lastAudioPath);
                                        refreshMediaScan(AppConstants.lastAudioPath);
                                        refreshMediaScan(AppConstants.lastAudioPath);
                                        Intent intent = new Intent(SegmentActivity.this, ViewVideoActivity.class);
                                        intent.putExtra("path", AppConstants.lastAudioPath);

                                        startActivity(intent);
                                    }
                                }
                            } else {
                                if (mergeState.getSuccessFlag() != 0) {
                                    refreshMediaScan(AppConstants.lastAudioPath);
                                    refreshMediaScan(AppConstants.lastAudioPath);
                                    refreshMediaScan(AppConstants.lastAudioPath);
                                    refreshMediaScan(AppConstants.lastAudioPath);
                                    Intent intent = new Intent(SegmentActivity.this, ViewVideoActivity.class);
                                    intent.putExtra("path", AppConstants.lastAudioPath);

                                    startActivity(intent);
                                }
                            }


                            // Empties the progress file and finishes, whichever branch ran above,
                            // except when an ad was shown.
                            progressHandler.removeCallbacks(null);
                            uiHandler.removeCallbacks(null);
                            clearProgressFile();
                            finish();
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).start();

    }

    /**
     * Divides the last out_time_ms value by durationMs, then multiplies by 100 and divides by
     * 1000; with 5000000 and 10000 ms that gives 500 × 100 / 1000 = 50 %. Any parse error returns
     * 0.0.
     */
    public double getProgressPercent() {
        double percentTime = 0.0;
        try {
            double duration = Double.parseDouble(getOutTime("return"));
            percentTime = (duration / durationMs);
            percentTime = percentTime * 100.00 / 1000.00;
            return percentTime;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * On KitKat and later the directory is always AudioVideoMixer on primary external storage.
     * Below that, SECONDARY_STORAGE is used if it is set, has at least 150,000,000 bytes free and
     * its folder exists or can be made; otherwise primary storage is used. The name adds the
     * current time in milliseconds, giving ".../AudioVideoMixer/AudioVideoMixer<millis>.mp4".
     */
    public String createOutputPath() {

        File outputDir = null;
        File outputFile = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String outputDirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer";
            outputDir = new File(outputDirStr);
            if (!outputDir.exists())
                outputDir.mkdirs();
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String outputDirStr = System.getenv("SECONDARY_STORAGE") + "/AudioVideoMixer";
                outputDir = new File(outputDirStr);
                File secondaryStorage = new File(System.getenv("SECONDARY_STORAGE"));
                if (secondaryStorage.getFreeSpace() < 150000000) {
                    outputDirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer";
                    outputDir = new File(outputDirStr);
                    if (!outputDir.exists())
                        outputDir.mkdirs();
                } else if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        outputDirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer";
                        outputDir = new File(outputDirStr);
                        if (!outputDir.exists())
                            outputDir.mkdirs();
                    }
                }
            } else {
                String outputDirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer";
                outputDir = new File(outputDirStr);
                if (!outputDir.exists())
                    outputDir.mkdirs();
            }
        }
        String nameExtension = ".mp4";
        outputFile = new File(outputDir.getAbsolutePath() + "/AudioVideoMixer" + System.currentTimeMillis() + nameExtension);

        return outputFile.getAbsolutePath();

    }

    /**
     * Compares the video position in milliseconds with the range. Inside the range while playing,
     * it creates and starts a looping audio player if none exists and mutes the video. At or past
     * the end, or at or before the start, it drops the audio player and unmutes the video. With
     * range 10000 to 20000, position 15000 starts the audio and 25000 stops it. It always reposts
     * itself after 200 ms.
     */
    public void syncAudioWithVideo() {


        Log.e("MediaPlayer", "runTime calling ....");
        Log.e("MediaPlayer", "v c d=" + videoView.getCurrentPosition());
        Log.e("MediaPlayer", "audio s=" + audioStartTime);
        Log.e("MediaPlayer", "audio e" + audioEndTime);
        // A new player is created only when audioPlayer is null; the branches below set it back to
        // null so the audio restarts from its beginning on the next entry into the range.
        if (videoView.getCurrentPosition() >= audioStartTime && videoView.getCurrentPosition() <= audioEndTime && videoView.isPlaying()) {
            if (audioPlayer == null) {
                String returnAudiotoPlay = audioPath;
                try {
                    audioPlayer = new MediaPlayer();
                    audioPlayer.setDataSource(returnAudiotoPlay);
                    audioPlayer.prepare();
                    audioPlayer.setLooping(true);
                    audioPlayer.start();
                } catch (Exception e) {
                }

                Log.e("MediaPlayer", "start11");
                if (videoPlayer != null) {
                    videoPlayer.setVolume(0, 0);
                }
            }

        }
        if (videoView.getCurrentPosition() >= audioEndTime && videoView.isPlaying()) {

            if (audioPlayer != null && audioPlayer.isPlaying()) {

                audioPlayer.pause();
                audioPlayer.pause();
                audioPlayer.reset();
                audioPlayer = null;

            }

            if (videoPlayer != null) {
                videoPlayer.setVolume(1, 1);
            }
            Log.e("MediaPlayer", "start22");

        }
        if (videoView.getCurrentPosition() <= audioStartTime && videoView.isPlaying()) {

            if (audioPlayer != null && audioPlayer.isPlaying()) {

                audioPlayer.pause();
                audioPlayer.reset();
                audioPlayer = null;
            }
            if (videoPlayer != null) {
                videoPlayer.setVolume(1, 1);
            }

            Log.e("MediaPlayer", "start33");
        }

        handler.postDelayed(audioSyncRunnable, 200);
    }

    /**
     * Empties the progress file, asks the media scanner to index the output and closes this
     * screen; the receiver calls it on success.
     */
    public void cleanupAndFinish() {

        clearProgressFile();
        refreshMediaScan(AppConstants.lastAudioPath);
        refreshMediaScan(AppConstants.lastAudioPath);
        refreshMediaScan(AppConstants.lastAudioPath);
        refreshMediaScan(AppConstants.lastAudioPath);
        finish();

    }
}
