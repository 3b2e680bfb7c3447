/*
 * Plays a single video file, given by the "path" extra, with the standard MediaController, and
 * lets the user share or delete that file. onStart reads the path and sets up the player and
 * controller each time the activity becomes visible, and onPause pauses playback. The activity is
 * the click listener for the share and delete icons. Delete asks for confirmation, then removes
 * the file and its media-store row and closes; share sends the file as video/mp4 through a
 * chooser. Two public handlers that take a View open a feedback mail and the app's store page.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bravarel.audio.video.R;

import java.io.File;

public class ViewVideoActivity extends AppCompatActivity implements View.OnClickListener {
    public String fileUri;
    public String videoPath;
    /**
     * onStart starts playback while this is true and otherwise only seeks to 1 ms; the completion
     * listener sets it to true.
     */
    boolean playFromStart = true;
    MediaController mediaController;
    ImageView deleteButton;
    ImageView shareButton;
    Toolbar toolbar;
    VideoView videoView;

    /**
     * Setup Toolbar
     */
    private void setupToolbar() {
        try {
            this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
            setSupportActionBar(this.toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.app_name));
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewVideoActivity.this.finish();
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void doNothing() {
        new StringBuilder().append("");
        new StringBuilder().append("");
    }

    /**
     * Called with videoPath: deletes the file, then the media-store row whose _data equals that
     * path, so the folder and search screens no longer list it. Then the activity closes.
     */
    public void deleteVideo(String rowid) {
        new File(rowid).delete();
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{rowid});
        finish();
    }

    @Override
    public void onBackPressed() {
        // Hides the controller overlay if it is showing, then runs the normal back handling.
        if (this.mediaController != null && this.mediaController.isShowing()) {
            this.mediaController.hide();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any other id does nothing.
        switch (v.getId()) {
            case R.id.img_delete:
                showDeleteDialog();
                return;
            case R.id.img_share:
                shareVideo();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNothing();
        setContentView(R.layout.videoplayer_activity);
        setupToolbar();
        this.videoView = (VideoView) findViewById(R.id.videoplayer);
        this.shareButton = (ImageView) findViewById(R.id.img_share);
        this.deleteButton = (ImageView) findViewById(R.id.img_delete);
        this.shareButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.videoviewParent);
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ViewVideoActivity.this.playFromStart = true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onFeedback(View view) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto, with the
        // subject prefilled.
        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(Uri.fromParts("mailto", "feedback@mixer.example", null));
        send.putExtra(Intent.EXTRA_SUBJECT, "Add Audio Video Mixer Feedback");
        startActivity(Intent.createChooser(send, "Send Feedback:"));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.videoView != null) {
            this.videoView.pause();
        }
    }

    public void onRateUs(View view) {
        // The market: scheme targets an installed store app; when none handles it, the fallback
        // opens an http store page in whatever handles web links.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravarel.audio.video.mixer")));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every onStart, so each return to the foreground sets the video path again and
        // attaches a new controller.
        this.videoPath = getIntent().getExtras().getString("path");
        this.videoView.setVideoPath(this.videoPath);
        this.mediaController = new MediaController(this);
        this.mediaController.setMediaPlayer(this.videoView);
        this.videoView.setMediaController(this.mediaController);
        this.videoView.requestFocus();
        // When playFromStart is false, playback does not start; the player is only positioned at 1
        // ms.
        if (this.playFromStart) {
            this.videoView.start();
        } else {
            this.videoView.seekTo(1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder;
        // Lollipop and later use the platform material alert theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Delete Video");
        builder.setMessage("Are you sure you want to delete this Video?");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes deletes the file currently shown; No only closes the dialog.
                ViewVideoActivity.this.deleteVideo(ViewVideoActivity.this.videoPath);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void shareVideo() {
        this.fileUri = "file://" + this.videoPath;
        // Posting to a Handler runs the share on the main thread after the current click handling
        // returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                    shareIntent.setType("video/mp4");
                    Uri photoURI = FileProvider.getUriForFile(ViewVideoActivity.this, "com.bravarel.audio.video.mixer.provider", new File(ViewVideoActivity.this.videoPath));
                    // The flag grants the receiving app read permission on the content URI.
                    // Without it the receiver cannot open the stream.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    try {
                        ViewVideoActivity.this.startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ViewVideoActivity.this.fileUri));
                    ViewVideoActivity.this.startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
                }
            }
        });
    }
}
