/*
 * Lists the device's music from MediaStore in a searchable RecyclerView, lets the user cut a
 * preview from a track or record one, and returns the resulting paths to the activity that started
 * it. startCutting clears the service's text file, picks a temp output path and starts the
 * CutSongForPreview service, whose status broadcast is caught by ProcessingReceiver. On success
 * finishWithResult either returns at once when launched from the camera or opens the trim dialog,
 * whose Done button returns the chosen operation. Recording goes through AudioRecorderActivity
 * under request code 750 and ends in the same two paths. The static AppConstants.audioPreviewUri
 * is cleared in onCreate, then set and read across these steps.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.adapter.AudioListAdapter;
import com.bravarel.audio.video.media.model.MediaCategory;
import com.bravarel.audio.video.media.model.Track;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.bravarel.audio.video.mixer.ffmpeg.CutSongForPreview;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AudioActivity extends AppCompatActivity {
    /**
     * Created in startCutting and shown while the service runs; the receiver dismisses it on
     * success, and its Cancel button kills the worker processes.
     */
    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    /**
     * Created in onCreate only when at least one track is found, so it stays null for an empty
     * library; startCutting reads its player without a null check, so it must only be reached once
     * the list exists.
     */
    public AudioListAdapter adapter;
    private Toolbar toolbar;
    /**
     * videoUri comes from the launching Intent and is passed unchanged to the service and to every
     * result; audioPath holds the source audio and is returned as songPath.
     */
    String audioPath, videoUri;
    /**
     * Read from the isFromCamera extra; when true, results are returned without showing the trim
     * dialog.
     */
    private boolean fromCamera;
    /**
     * Set by startCutting and shown as the song name when finishWithResult opens the trim dialog.
     */
    public String sourcePath;
    /**
     * One of "single", "multiple" or "segment"; startCutting overwrites it with its argument and
     * the trim dialog's radio group changes it before it is returned.
     */
    String operation = "single";
    /**
     * Set in startCutting before createTempPath runs, because that method appends it to the output
     * file name.
     */
    public String audioExtension;
    /**
     * Pid of the last running service process whose name contains cutAudio, as found by
     * killProcesses.
     */
    private int cutPid = 0;
    IntentFilter filter;
    EditText searchBox;
    /**
     * UI widgets
     */
    RelativeLayout errorLayout;
    /**
     * Pid of the last running service process whose name contains mergeAudio, as found by
     * killProcesses.
     */
    private int mergePid;
    /**
     * Set by queryTracks and closed through closeCursor, which works on this field rather than on
     * the toTrackList parameter; both refer to the same cursor when called from queryTracks.
     */
    private Cursor cursor = null;
    ArrayList<Track> songs = new ArrayList<>();
    /**
     * Columns every query returns; each index that toTrackList looks up by name must be one of
     * these.
     */
    private final String[] projection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION
    };
    /**
     * Replaced on each startCutting after the previous instance is unregistered, and unregistered
     * again in onDestroy.
     */
    ProcessingReceiver receiver;
    /**
     * Turns each cursor row into a Track, keeping only rows whose duration is at least 100 ms. For
     * example, a 50 ms clip is dropped and a 215000 ms song is kept. A null or empty cursor gives
     * an empty list. If reading a row throws, the loop stops, the rows already added are kept and
     * the cursor is closed.
     */
    private ArrayList<Track> toTrackList(Cursor cursor) {
        ArrayList<Track> result = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.getCount() >= 1) {
                    int idindex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    // Despite the variable name, this is the ARTIST column index, and it is passed
                    // as the Track's artist.
                    int albumnindex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int albumidindex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int pathindex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int displayIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    int durationindex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    // The cursor starts before the first row, so the first moveToNext lands on row
                    // 0 and the loop ends after the last row.
                    while (cursor.moveToNext()) {
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        if (duration >= 100) {
                            int pkid = cursor.getInt(idindex);
                            String artist = cursor.getString(albumnindex);
                            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            String title = cursor.getString(titleIndex);
                            String display = cursor.getString(displayIndex);
                            String durartion = cursor.getString(durationindex);
                            String audioUri = cursor.getString(pathindex);
                            // DISPLAY_NAME goes into the album image slot, and the duration is
                            // passed as the raw millisecond string.
                            result.add(new Track(false, pkid, cursor.getInt(albumidindex), artist, title, audioUri, display, durartion, album));
                        }
                    }
                }
            } catch (Exception e) {
                closeCursor();
                e.printStackTrace();
            }
        }

        // Runs on every path, including after the catch has already closed the cursor, so the
        // field is always closed before returning.
        closeCursor(); // closing cursor after completing operation
        return result;

    }

    /**
     * A failure while closing is logged and swallowed so toTrackList can still return what it
     * read.
     */
    private void closeCursor() {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("tmessages", e.toString());
            }
        }
    }

    /**
     * The up arrow only finishes the activity without calling setResult, so the caller receives
     * RESULT_CANCELED.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Music");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Picks the URI and selection for the category. All reads every entry with is_music non-zero,
     * sorted by title_key. Gener reads the members of genre parentId. Artis and Album filter by
     * artist_id or album_id together with is_music=1. Every other category returns an empty list
     * without querying. onCreate passes -1 with All, where parentId is not read.
     */
    public ArrayList<Track> queryTracks(Context context, long parentId, MediaCategory categoryType, String genreName) {
        ArrayList<Track> result = new ArrayList();
        switch (categoryType) {
            case All:
                this.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.projection, "is_music != 0", null, "title_key");
                break;
            case Gener:
                this.cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", parentId), this.projection, null, null, null);
                break;
            case Artis:
                this.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.projection, "artist_id=" + parentId + " AND is_music=1", null, "title_key");
                break;
            case Album:
                this.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.projection, "album_id=" + parentId + " AND is_music=1", null, "title_key");
                break;
            default:
                return result;
        }
        // A null cursor from the resolver is turned into an empty list by toTrackList.
        return toTrackList(this.cursor);
    }


    /**
     * Starts a preview cut of audioUri between startTime and endtime. It pauses any playback in
     * the list, shows a non-cancelable progress dialog and registers a fresh receiver. It then
     * empties the service's text file, works out the output path and starts CutSongForPreview. The
     * outcome arrives later through ProcessingReceiver, not as a return value.
     */
    public void startCutting(String sourcePath, String audioUri, String operation, String startTime, String endtime
                               ) {
        this.operation = operation;
        this.audioPath = audioUri;
        this.sourcePath = sourcePath;
        if((adapter.mediaPlayer != null) && (adapter.mediaPlayer.isPlaying())) {
            adapter.mediaPlayer.pause();
        }
        progressDialog = new ProgressDialog(AudioActivity.this);
        progressDialog.setMessage("Audio Processing...");
        progressDialog.setCancelable(false);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Stop process
                killProcesses();
                dialog.dismiss();

            }
        });
        progressDialog.show();
        Log.d("imges:", "images: " + "11");
        // The old receiver is unregistered before it is replaced, so only one instance handles
        // this run's broadcast.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new ProcessingReceiver();
        filter = new IntentFilter("com.bravarel.audio.video.ffmpeg.FFMPEGBroadcast");
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(AudioActivity.this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d("imges:", "images: " + "21");
        clearOutputFile();
        Log.d("audio1:" + audioUri, "video: " + videoUri);
        Log.d("startTime:" + startTime, "images: " + "21" + startTime);
        Log.d("endTime:" + endtime, "images: 21");
        Intent intent = new Intent(AudioActivity.this, CutSongForPreview.class);
        intent.putExtra("audioUri", audioUri);

        intent.putExtra("videoUri", videoUri);
        // The extension is everything after the last dot of the trimmed path; for example,
        // /music/song.mp3 gives mp3. With no dot, lastIndexOf returns -1, so the whole trimmed
        // path is used.
        audioExtension = audioUri.trim().
                substring(
                        audioUri.trim().lastIndexOf(".") + 1);
        // Must follow the extension step, because createTempPath reads audioExtension. The path is
        // also kept in AppConstants so the failure branch of the receiver can delete it.
        AppConstants.audioPreviewUri = createTempPath();
        Log.d("outputPath:" + AppConstants.audioPreviewUri, "images: 21");
        intent.putExtra("startTime", startTime);
        intent.putExtra("outputPath", AppConstants.audioPreviewUri);
        intent.putExtra("endTime", endtime);
        // Runs just before the service starts, so a cutAudio or mergeAudio process left from an
        // earlier request is killed first.
        killProcesses();
        // From Android O on, a service started from the app is started as a foreground service,
        // which must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("starttimeeeeeeeeeee11", "" + endtime);
            ContextCompat.startForegroundService(AudioActivity.this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Shows songName and a radio group for the operation. Done returns RESULT_OK with
     * audioPreviewUri, videoUri and operation, then finishes. Cancel only closes the dialog and
     * leaves this screen open.
     */
    public void showTrimDialog(final String songName) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_trim_audio);
        final Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        final RadioGroup rg = dialog.findViewById(R.id.radioGroup);
        final Button btn_done = dialog.findViewById(R.id.btn_done);
        final TextView et_songname = dialog.findViewById(R.id.tv_songname);
        et_songname.setText(songName);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();


        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.d("chk", "id" + i);
                // An unknown id leaves operation unchanged, and if the group is never touched, the
                // value from startCutting or the default "single" is returned.
                switch (i) {
                    case R.id.radioButton1:
                        operation = "single";
                        break;
                    case R.id.radioButton2:
                        operation = "multiple";
                        break;
                    case R.id.radioButton3:
                        operation = "segment";
                        break;
                }
            }
        });
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.e("starttimeeeeeeeeeee6633",
                        "audioPreviewUri" + AppConstants.audioPreviewUri);

                // Reuses the launching Intent as the result, so its original extras go back along
                // with the ones added here.
                Intent intent = getIntent();
                intent.putExtra("audioUri", AppConstants.audioPreviewUri);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("operation", operation);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes the file and any MediaStore Video row whose DATA equals path; the path is bound to
     * the ? placeholder rather than pasted into the selection.
     */
    public void deleteVideoFile(String path) {
        File file = new File(path);
        file.delete();
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{path});
    }

    /**
     * Handles only request code 750, from AudioRecorderActivity, and only with RESULT_OK. The
     * recorded audioUrl becomes both the preview and the source path. When launched from the
     * camera, the result is returned at once; otherwise the trim dialog opens with the URL as its
     * title.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 750:
                    String url = data.getStringExtra("audioUrl");
                    AppConstants.audioPreviewUri = url;
                    audioPath = url;
                    if (fromCamera) {
                        Intent intent = getIntent();
                        intent.putExtra("audioUri", AppConstants.audioPreviewUri);
                        intent.putExtra("videoUri", videoUri);
                        intent.putExtra("songPath", audioPath);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    } else {
                        showTrimDialog(url);
                    }
            }
        }
    }

    /**
     * Reads videoUri and isFromCamera from the Intent, clears the shared preview path, loads every
     * music track, and shows either the error layout when none are found or the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_allsongs);
        // Reset on each creation so a path left from an earlier run of this screen is not
        // returned.
        AppConstants.audioPreviewUri = "";
        recyclerView = findViewById(R.id.recycler_allSongs);
        searchBox = findViewById(R.id.edit_query);
        errorLayout = findViewById(R.id.relative_layout_error);
        LinearLayoutManager mHourGlassLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mHourGlassLayoutManager);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        videoUri = getIntent().getStringExtra("videoUri");
        fromCamera = getIntent().getBooleanExtra("isFromCamera", false);
        setupToolbar();

        songs = queryTracks(AudioActivity.this, -1, MediaCategory.All, "");
        // With no tracks the adapter stays null, and the search listener's try/catch then absorbs
        // the exception its filter call raises.
        if (songs.size() <= 0) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter = new AudioListAdapter(AudioActivity.this, songs);
                recyclerView.setAdapter(adapter);
            }
        }

        /*
         * search view listener
         */
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke filters the adapter's list again with the full current text
                    // of the box.
                    adapter.getFilter().filter(s.toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Stops and releases the list's player and unregisters the receiver. All of this is in one
     * try, so an exception at any step, such as a null adapter, skips the remaining steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if((adapter.mediaPlayer != null) && (adapter.mediaPlayer.isPlaying())) {
                adapter.mediaPlayer.stop();
            }
            if (adapter.mediaPlayer != null) {
                adapter.mediaPlayer.release();
            }
           if(receiver!=null){
              unregisterReceiver(receiver);
           }
        } catch (Exception e) {

        }
    }

    /**
     * Pauses playback when the screen leaves the foreground; a null adapter throws inside the try
     * and is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if((adapter.mediaPlayer != null) && (adapter.mediaPlayer.isPlaying())) {
                adapter.mediaPlayer.pause();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks for RECORD_AUDIO through Dexter. If granted, it opens AudioRecorderActivity with
     * request code 750, handled in onActivityResult. If denied, a dialog's OK button opens this
     * app's settings page. When a rationale is due, OK continues the request and Cancel cancels
     * it.
     */
    public void onRecordAudio(View view) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioActivity.this);
                        builder.setTitle(R.string.permission_rationale_title);
                        builder.setMessage(R.string.permission_rationale_message);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package URI carrying this app's package name selects its
                                // details page in system settings.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(AudioActivity.this, AudioRecorderActivity.class);
                        startActivityForResult(intent, 750);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioActivity.this);
                        builder.setTitle(R.string.permission_rationale_title);
                        builder.setMessage(R.string.permission_rationale_message);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                token.cancelPermissionRequest();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                token.continuePermissionRequest();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                token.cancelPermissionRequest();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }).check();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Kills the running cut and merge service processes
    public void killProcesses() {
        // Scans up to 1000 running services; if more than one process name contains cutAudio, the
        // last match in the list sets cutPid.
        List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(1000);
        int i = 0;
        while (i < services.size()) {
            if (services.get(i).process.contains("cutAudio")) {
                cutPid = services.get(i).pid;


            }
            i++;
        }

        android.os.Process.killProcess(cutPid);
        // The service list is fetched again after the cut process is killed, and the same scan is
        // repeated for mergeAudio.
        List<ActivityManager.RunningServiceInfo> services1 = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(1000);
        int j = 0;
        while (j < services1.size()) {
            if (services1.get(j).process.contains("mergeAudio")) {
                mergePid = services1.get(j).pid;
            }
            j++;
        }
        android.os.Process.killProcess(mergePid);
    }

    /**
     * Opening a PrintWriter on the file truncates it or creates it if absent, so it ends empty;
     * any failure, such as a missing directory, is caught and ignored.
     */
    public void clearOutputFile() {
        try {
            PrintWriter writer = new PrintWriter(new File(CutSongForPreview.getTextFilePath()));
            writer.print("");
            writer.close();
        } catch (Exception e) {
        }

    }

    /**
     * Makes sure an AudioVideoMixer/temp directory exists and returns a fixed file name made from
     * AdToV and audioExtension. For example, mp3 gives <external
     * storage>/AudioVideoMixer/temp/AdToV.mp3, so every call with the same extension returns the
     * same path.
     */
    public String createTempPath() {

        // Below KitKat, a directory on SECONDARY_STORAGE is tried first when that variable is set;
        // otherwise the primary external storage directory is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.d(" below19", "below19 ");
            File file = null;
            if (System.getenv("SECONDARY_STORAGE") != null) {
                File dir = new File(System.getenv("SECONDARY_STORAGE") + "/AudioVideoMixer");
                file = new File(dir, "temp");
                // getFreeSpace returns bytes, so under 150000000 free bytes on the secondary
                // storage switches to the primary external directory.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000) {
                    String intrnalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp";
                    file = new File(intrnalDir);
                    if (!file.exists()) {
                        file.mkdirs();

                    }

                } else {
                    // mkdirs is only attempted when the directory is missing, and if it fails the
                    // primary external directory is created instead.
                    if (!file.exists() && !file.mkdirs()) {
                        String intrnalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp";
                        file = new File(intrnalDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                    }


                }

            } else {
                String intrnalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp";
                file = new File(intrnalDir);
                if (!file.exists()) {
                    file.mkdirs();

                }
            }

        } else {
            Log.d(" abov19", "abov19 ");
            File file = null;

            String intrnalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp";
            file = new File(intrnalDir);
            if (!file.exists()) {
                file.mkdirs();

                Log.d(" abov19" + file, "abov19 " + file);
            }
            Log.d(" abov19" + file, "abov19 " + file);
        }

        // The returned path is always built from the primary external storage directory and the
        // current audioExtension.
        String tempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp" + "/AdToV" + "." + audioExtension;
        Log.d(" abov19" + tempPath, "abov19 " + tempPath);
        return tempPath;
    }

    /**
     * Receives the cut service's status broadcast. On success it stores the output path, dismisses
     * the progress dialog and calls finishWithResult. Otherwise it deletes the planned output,
     * shows a toast and closes the activity.
     */
    private class ProcessingReceiver extends BroadcastReceiver {
        public ProcessingReceiver() {
        }

        // only the first broadcast is handled
        public int handledCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("imges:221112 " + handledCount, "images: " + "111121 " + handledCount);
            // A new receiver is created for each startCutting, so this allows one handled
            // broadcast per cut; later broadcasts to the same instance are ignored.
            if (handledCount == 0) {
                handledCount++;
                String result = intent.getStringExtra("status");
                String outpath = intent.getStringExtra("outputpath");

                Log.d("imges:2212 " + outpath, "images: " + "1121 " + outpath);
                // The status extra must be present, since equals is called on it; any value other
                // than "success" takes the failure branch.
                if (result.equals("success")) {

                    try {
                        // A missing or empty outputpath keeps the temp path that startCutting
                        // stored.
                        if (outpath != null && !outpath.isEmpty()) {
                            AppConstants.audioPreviewUri = outpath;
                        }

                    } catch (Exception e) {
                        return;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    finishWithResult();
                } else {
                    // The shared path is cleared after the delete so no later result can return
                    // the failed output.
                    deleteVideoFile(AppConstants.audioPreviewUri);
                    AppConstants.audioPreviewUri = "";
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File." , Toast.LENGTH_LONG).show();
                    this.setResultCode(Activity.RESULT_CANCELED);
                    // Finishing without setResult gives the calling activity RESULT_CANCELED.
                    AudioActivity.this.finish();
                }
            }
        }
    }


    /**
     * When launched from the camera, returns audioUri (the cut preview), videoUri and songPath
     * (the source) to the caller at once. Otherwise it opens the trim dialog titled with
     * sourcePath, and that dialog's Done button returns the result.
     */
    public void finishWithResult() {
        if (fromCamera) {
            Intent intent = getIntent();
            intent.putExtra("audioUri", AppConstants.audioPreviewUri);
            intent.putExtra("videoUri", videoUri);
            intent.putExtra("songPath", audioPath);


            setResult(RESULT_OK, intent);
            finish();
        } else {
            showTrimDialog(sourcePath);
        }

    }
}
