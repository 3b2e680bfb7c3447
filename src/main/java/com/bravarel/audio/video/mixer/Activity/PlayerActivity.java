/*
 * Plays one video file whose path arrives in the "path" extra, with a play/pause button, a seek
 * bar and current and total time labels. A Handler-driven runnable copies the VideoView's duration
 * and position into the seek bar and labels every 100 ms, and user drags on the seek bar seek the
 * video. Tapping the add-audio row pauses playback and starts AudioActivity for a result.
 * onActivityResult reads back the video URI, audio URI and operation name, opens the matching
 * preview or segment screen and finishes this one. onPause stores the playback position and
 * onResume seeks back to it.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Utils.TimeFormatter;

public class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set to this activity in onCreate and used as the context for the error toast.
     */
    public static Context appContext;
    TimeFormatter timeFormatter;
    LinearLayout addAudioLayout;
    Button playPauseButton;
    TextView currentPositionText;
    TextView maxPositionText;
    /**
     * Created with the activity on the main thread, so progressUpdater runs on that thread and may
     * touch views.
     */
    public Handler handler = new Handler();
    public SeekBar seekBar;
    Toolbar toolbar;
    VideoView videoView;
    /**
     * Playback position in milliseconds, captured in onPause and sought to in onResume; 0 until
     * the first pause.
     */
    private int savedPosition = 0;
    String videoPath;
    /**
     * Filled in milliseconds from the prepared MediaPlayer.
     */
    long duration;
    Dialog loadingDialog;

    /**
     * Set up Toolbar
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 627 is the request code used when AudioActivity is launched below. Cancelled picks are
        // ignored.
        if (requestCode == 627 && resultCode == RESULT_OK) {
            String videoUri = data.getStringExtra("videoUri");
            String audioUri = data.getStringExtra("audioUri");
            String operation = data.getStringExtra("operation");
            Log.e("Preview play url", "Video url" + videoUri);
            Log.e("Preview play url", "Video url" + audioUri);
            Log.e("Preview play url", "Video url" + operation);
            Intent intent;
            // The operation string chooses the next screen, compared case-insensitively: "single"
            // opens PreviewAddSelectedAudioActivity, "multiple" opens
            // PreviewOriginalPlusSelectedAudioActivity and "segment" opens SegmentActivity, each
            // given both URIs. Any other value opens nothing, but finish still runs.
            if (operation.equalsIgnoreCase("single")) {
                intent = new Intent(this, PreviewAddSelectedAudioActivity.class);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("audioUri", audioUri);
                startActivity(intent);
            } else if (operation.equalsIgnoreCase("multiple")) {
                intent = new Intent(this, PreviewOriginalPlusSelectedAudioActivity.class);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("audioUri", audioUri);
                startActivity(intent);
            } else if (operation.equalsIgnoreCase("segment")) {
                intent = new Intent(this, SegmentActivity.class);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("audioUri", audioUri);
                startActivity(intent);
            }
            // Finishing removes the player from the back stack, so backing out of the next screen
            // does not return here.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        // Stops the display sleeping during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        this.timeFormatter = new TimeFormatter();
        try {
            // A missing extra leaves videoPath null, which the check below turns into an error
            // toast and finish.
            this.videoPath = getIntent().getStringExtra("path");
            this.videoPath.trim().substring(this.videoPath.trim().lastIndexOf(".") + 1);
        } catch (Exception e) {
        }
        setupToolbar();
        this.videoView = (VideoView) findViewById(R.id.videoView1);
        if (this.videoPath != null) {
            this.videoView.setVideoPath(this.videoPath);
        } else {
            Toast.makeText(appContext, "Some error occur please try again!", Toast.LENGTH_LONG).show();
            finish();
        }
        this.playPauseButton = (Button) findViewById(R.id.play_pause);
        this.seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        this.addAudioLayout = (LinearLayout) findViewById(R.id.linear_add_audio);
        this.currentPositionText = (TextView) findViewById(R.id.mplayer_curpos);
        this.maxPositionText = (TextView) findViewById(R.id.mplayer_maxpos);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared the real length is known, so the total-time label is set from it
                // here.
                PlayerActivity.this.duration = mp.getDuration();
                PlayerActivity.this.maxPositionText.setText("" + PlayerActivity.this.timeFormatter.formatDuration(PlayerActivity.this.duration));
                try {
                    PlayerActivity.this.loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        // VideoView holds this start request until the player is prepared.
        this.videoView.start();
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlayerActivity.this.videoView.pause();
                PlayerActivity.this.videoView.stopPlayback();
                return true;
            }
        });
        // Before preparation these readings may not be final; onPrepared and progressUpdater
        // overwrite both labels.
        long totalTime = this.videoView.getDuration();
        long currentPosition = this.videoView.getCurrentPosition();
        this.maxPositionText.setText("" + this.timeFormatter.formatDuration(totalTime));
        this.currentPositionText.setText("" + this.timeFormatter.formatDuration(currentPosition));
        // First refresh runs 100 ms from now and then keeps reposting itself.
        startProgressUpdates();
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button background shows the action the next tap takes: the play icon while
                // paused, the pause icon while playing.
                if (PlayerActivity.this.videoView.isPlaying()) {
                    PlayerActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                    PlayerActivity.this.videoView.pause();
                    return;
                }
                PlayerActivity.this.playPauseButton.setBackgroundResource(R.drawable.pause);
                PlayerActivity.this.videoView.start();
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the video the button returns to the play icon so the next tap
                // starts playback again.
                PlayerActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
            }
        });
        this.addAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Playback is paused and the icon reset before leaving; request code 627 is
                    // the one onActivityResult matches.
                    PlayerActivity.this.videoView.pause();
                    PlayerActivity.this.playPauseButton.setBackgroundResource(R.drawable.play);
                    Intent intent = new Intent(PlayerActivity.this, AudioActivity.class);
                    intent.putExtra("videoUri", PlayerActivity.this.videoPath);
                    PlayerActivity.this.startActivityForResult(intent, 627);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending updater stops its 100 ms reposting once the activity is gone.
        this.handler.removeCallbacks(this.progressUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.videoView != null) {
                this.playPauseButton.setBackgroundResource(R.drawable.play);
                // The position is read before pausing so onResume can seek back to the same point.
                this.savedPosition = this.videoView.getCurrentPosition();
                this.videoView.pause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, so the setProgress calls from progressUpdater do not trigger
        // seeks. Max is set to the duration, so progress is in milliseconds: dragging to 45000
        // seeks to 45 s.
        if (fromUser) {
            this.seekBar.setMax(this.videoView.getDuration());
            this.videoView.seekTo(this.seekBar.getProgress());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.videoView != null) {
                // Returns to the position stored by onPause; on the first resume that is 0.
                this.videoView.seekTo(this.savedPosition);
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

    public void startProgressUpdates() {
        this.handler.postDelayed(this.progressUpdater, 100);
    }

    /**
     * Refreshes the seek bar and both time labels, then reposts itself every 100 ms until onDestroy
     * removes it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Max is refreshed on every tick because the duration is not known until preparation.
            // With a 90000 ms video at 30000 ms the bar sits at one third.
            PlayerActivity.this.seekBar.setMax(PlayerActivity.this.videoView.getDuration());
            PlayerActivity.this.seekBar.setProgress(PlayerActivity.this.videoView.getCurrentPosition());
            long totalTime = PlayerActivity.this.videoView.getDuration();
            long currentPos = PlayerActivity.this.videoView.getCurrentPosition();
            PlayerActivity.this.maxPositionText.setText("" + PlayerActivity.this.timeFormatter.formatDuration(totalTime));
            PlayerActivity.this.currentPositionText.setText("" + PlayerActivity.this.timeFormatter.formatDuration(currentPos));
            PlayerActivity.this.handler.postDelayed(this, 100);
        }
    };
}
