/*
 * Runs as a foreground service that repeats an audio file until it covers a video's length, then
 * joins the copies into one output file with FFmpeg. onStartCommand reads the video, audio and
 * output paths from the intent and passes them to trimAndMerge. trimAndMerge measures both
 * durations, writes an FFmpeg concat list of repeated audio entries to a temp text file, and calls
 * startMerge. startMerge starts a MergeCommandRunner thread that runs the concat command, and its
 * MergeCommandCallback reports back through sendStatusBroadcast, which stops the service and kills
 * the process found in onStartCommand. The list text, segment count and total duration build up in
 * fields of the service.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravarel.audio.video.MergerApplication;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MergeAudio extends Service {

    private String videoUri;
    private String audioUri;
    public String outputPath;
    private Context appContext;
    /**
     * Copied from outputPath in startMerge and read by the runner, the callback and the success
     * broadcast.
     */
    String mergedOutputPath;
    String listFilePath;
    /**
     * Set by MergeCommandRunner to the list file path that FFmpeg reads with -i.
     */
    String concatCommandListPath;
    FFmpeg ffmpeg;
    /**
     * Set only by the loadBinary success callback.
     */
    private boolean ffmpegLoaded;
    private FFmpeg ffmpegLoader;
    /**
     * Number of audio entries the loop in trimAndMerge has added so far.
     */
    int segmentCount = 0;
    /**
     * Sum, in milliseconds, of the audio length for each entry written to the list.
     */
    long totalDurationMs;
    /**
     * Whole concat list text, one "file '...'" line per audio copy, rewritten to disk in full on
     * each change.
     */
    public String fileListContent = "";
    /**
     * Pid chosen in onStartCommand and killed by sendStatusBroadcast.
     */
    private int processId;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * On Android O and later, registers a high-importance channel with private lockscreen
     * visibility; re-registering the same id does not duplicate it. On older versions it only
     * returns the id.
     */
    private String ensureNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "CutSongForPreview";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays empty below Android O, where NotificationCompat ignores the channel id.
        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = ensureNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.app_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setCategory("service");
        // startForeground needs a non-zero notification id.
        int id = 101;
        // startForeground is to keep service alive even app is out of focus
        startForeground(id, notificationBuilder.build());
    }

    /**
     * Asks the media scanner to index one file with no MIME type, so the scanner infers it; the
     * completion callback does nothing and any exception is printed.
     */
    private static void scanMediaFile(Context context, File photo) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{photo.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as scanMediaFile but for a raw path, and exceptions are dropped without
     * logging.
     */
    private static void scanMediaPath(String mPath, Context context) {


        try {
            MediaScannerConnection.scanFile(context,

                    new String[]{mPath},

                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {


                        @Override
                        public void onScanCompleted(String path, Uri uri) {


                        }
                    });


        } catch (Exception e) {

        }


    }

    /**
     * On KitKat and later the list file always sits at primary external storage
     * /AudioVideoMixer/temp/textFile.txt. Below KitKat a SECONDARY_STORAGE volume is preferred
     * unless it has under 150,000,000 bytes free or the temp folder cannot be made there; then
     * primary storage is used. Folders are created on demand.
     */
    public static String getTempTextFilePath() {
        Log.d("started:", "started:123");
        File file;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String sdcardLocation = System.getenv("SECONDARY_STORAGE");
                file = new File(sdcardLocation + "/AudioVideoMixer/temp");

                // Free space is measured at the secondary volume root; for example 120,000,000
                // bytes free is under the limit and switches to primary storage.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000L) {
                    String sdcardLocation1 = Environment.getExternalStorageDirectory().getAbsolutePath();
                    file = new File(sdcardLocation1 + "/AudioVideoMixer/temp");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            String sdcardLocation1 = Environment.getExternalStorageDirectory().getAbsolutePath();
                            file = new File(sdcardLocation1 + "/AudioVideoMixer/temp");
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    }
                }
            } else {
                String sdcardLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
                file = new File(sdcardLocation + "/AudioVideoMixer/temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } else {
            String sdcardLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
            file = new File(sdcardLocation + "/AudioVideoMixer/temp");
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return file.getAbsolutePath() + "/textFile.txt";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = this;
        videoUri = intent.getStringExtra("videoUri");
        audioUri = intent.getStringExtra("audioUri");
        outputPath = intent.getStringExtra("outputPath");
        Log.d("path2: " + outputPath, ":path2" + outputPath);

        Log.d("Constant.audiotemp: " + AppConstants.audioTempPath, "Constant.audiotemp: " + AppConstants.audioTempPath);
        Log.e("Merge Process", "videoUri=" + videoUri);
        Log.e("Merge Process", "audioUri=" + audioUri);
        Log.e("Merge Process", "outputpath=" + outputPath);


        // Asks for up to 1000 running services and keeps the pid of the last one whose process
        // name contains mergeAudio. If none matches, processId keeps its current value.
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(1000);

        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).process.contains("mergeAudio")) {
                this.processId = serviceList.get(i).pid;

            }
        }

        // trimAndMerge runs synchronously here and reads the media metadata before startMerge
        // moves the FFmpeg call to a background thread. START_NOT_STICKY keeps the system from
        // restarting the service once it is killed.
        trimAndMerge(videoUri, audioUri, this);
        return START_NOT_STICKY;
    }

    /**
     * Exceptions are logged and not rethrown, so callers go on whether or not loading worked. Only
     * the onSuccess override sets ffmpegLoaded.
     */
    final void loadFFmpeg() {
        // Uses the ffmpeg field, so startMerge must assign it before MergeCommandRunner calls
        // this.
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    Log.d("Constraints", "<ffmpeg>mFFmpeg : correct Loaded");
                    Log.d("Command success", "Command Already running");

                    ffmpegLoaded = true;
                }

                @Override
                public void onFailure() {
                    Log.d("Constraints", "<ffmpeg>Failure");
                    Log.d("Command failure", "Command Already running");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            Log.d("Constraints", "<ffmpeg>FFmpegNotSupportedException: " + e.getMessage());
        } catch (Exception e) {
            // Handle no control
            Log.d("Constraints", "<ffmpeg>Exception no control: " + e.getMessage());
        }

    }

    /**
     * Instance wrapper so the runner and callback can reach the static list path through the
     * service.
     */
    public String getTextFilePath() {
        return getTempTextFilePath();

    }

    /**
     * mergedOutputPath and ffmpeg are set before the thread starts because MergeCommandRunner
     * reads both as soon as it runs.
     */
    public void startMerge(Context context, long totalduration) {
        mergedOutputPath = outputPath;
        Log.d("path2: " + mergedOutputPath, ":path2" + outputPath);

        ffmpeg = MergerApplication.getInstance().getFFmpeg();

        Log.e("Merge thread", "" + getTextFilePath());
        String finalto = mergedOutputPath;
        Log.d("path1: " + getTextFilePath(), ":path2" + mergedOutputPath);
        Log.e("Merge thread", "" + finalto);
        Thread regularCommand = new Thread(new MergeCommandRunner(this, context));
        regularCommand.start();
    }

    /**
     * Replaces the list file's contents with the given text because the stream does not append, so
     * callers pass the whole accumulated list each time. Any exception while writing is swallowed.
     */
    public void writeTextFile(String content) {

        FileOutputStream fileOutputStream = null;
        try {
            File textfile = new File(getTextFilePath());
            fileOutputStream = new FileOutputStream(textfile);
            textfile.createNewFile();
            //set the text in the file from here.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the video length in whole seconds and the audio length in seconds and milliseconds,
     * then lists the audio enough times to reach at least the video length. Example: a 25 s video
     * and 10 s audio give three loop entries, at counts 0, 1 and 2 (0, 10 and 20 s, each below
     * 25). The else branch adds a fourth, so there are four copies and totalDurationMs is 40000.
     */
    public void trimAndMerge(String videoFile, String croppedPath, Context context) {

        long toSec = 0;
        long timeInMillisec = 0;

        MediaMetadataRetriever mdr = null;
        try {
            String time = null;
            mdr = new MediaMetadataRetriever();
            mdr.setDataSource(videoFile);
            time = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            toSec = Long.parseLong(time);
            try {
                // Metadata durations are in milliseconds, and integer division truncates, so
                // 25,900 ms counts as 25 s.
                toSec = toSec / 1000;
                mdr.release();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            // If the video cannot be read, toSec stays 0, which later leads to the single-entry
            // branch; the audio length is still read into timeInMillisec.
            Log.e("trim service call yes", "max video time0==" + videoFile);
            try {
                mdr.release();
            } catch (Exception e) {
            }

            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(croppedPath);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long millSecond = Long.parseLong(durationStr);
                long maxtime = millSecond / 1000;

                try {
                    mmr.release();
                } catch (Exception e) {
                }
                Log.e("trim service call yes", "max audio time time" + maxtime + "==" + croppedPath);

                MediaMetadataRetriever mm = new MediaMetadataRetriever();
                mm.setDataSource(croppedPath);
                String s = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                timeInMillisec = Long.parseLong(s);
                try {
                    mm.release();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            Log.d("after finishing while", "yes");
        }

        Log.e("trim service call yes", "max video time" + toSec + "==" + videoFile);

        // songTime becomes the audio length in whole seconds and is copied into timePerSong, the
        // step of the loop below.
        long songTime = 0;
        long timePerSong = 1;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(croppedPath);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long millSecond = Long.parseLong(durationStr);

            try {
                songTime = millSecond / 1000;
                mmr.release();
            } catch (Exception e) {
                Log.e("trim service call yes", "max audio time time" + millSecond + "==" + croppedPath);

                MediaMetadataRetriever mms = new MediaMetadataRetriever();
                mms.setDataSource(croppedPath);
                String s = mms.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                timeInMillisec = Long.parseLong(s);
                mms.release();
                Log.d("after finishing while", "yes");
                songTime = millSecond;
            }
        } catch (Exception e) {
            Log.e("trim service call yes", "max audio time time0==" + croppedPath);

            try {
                MediaMetadataRetriever mms = new MediaMetadataRetriever();
                mms.setDataSource(croppedPath);
                String s = mms.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                timeInMillisec = Long.parseLong(s);
                try {
                    mms.release();
                } catch (Exception e1) {
                }
            } catch (Exception e2) {
            }
            Log.d("after finishing while", "yes");
            // A failed audio read leaves songTime 0, which the check below raises to 1.
            songTime = 0;
        }


        Log.e("trim service call yes", "max audio time time" + songTime + "==" + croppedPath);
        // Keeps the loop step above zero: audio under one second, such as 800 ms, truncates to 0
        // and would never move segmentCount*timePerSong toward toSec.
        if (songTime == 0) {
            songTime = 1;
        }

        timePerSong = songTime;

        // Re-reads the exact audio length, which is added to totalDurationMs for each entry; if
        // this fails, the earlier value is kept.
        try {
            MediaMetadataRetriever mms = new MediaMetadataRetriever();
            mms.setDataSource(croppedPath);
            String s = mms.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(s);
            mms.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (timePerSong < toSec) {

            // Adds one entry per pass while segmentCount*timePerSong is still below the video
            // length, rewriting the list file after each addition.
            while (true) {
                if (!(segmentCount * timePerSong < toSec)) {
                    break;
                } else {
                    segmentCount++;
                    Log.e("path call", "yes" + segmentCount);

                    // Uses the concat list quoting, where a single quote inside a quoted path is
                    // written as '\'' ; a path a'b.mp3 becomes file 'a'\''b.mp3'.
                    fileListContent +=
                            "file '" + croppedPath.replace("'", "'\\''") + "'\n";

                    totalDurationMs += timeInMillisec;
                    Log.e("Fimal merge path", "Path=" + fileListContent);
                    if (fileListContent == null) {
                        Log.e("path==null", "yes");
                    } else {
                        writeTextFile(fileListContent);
                    }

                }
            }
        }

        Log.d("after finishing while", "yes");

        // When the audio is at least as long as the video, the list holds it once. The list file
        // and the audio are then rescanned.
        if (timePerSong >= toSec) {
            fileListContent +=
                    "file '" + croppedPath.replace("'", "'\\''") + "'\n";
            writeTextFile(fileListContent);

            try {
                scanMediaFile(context, new File(getTextFilePath()));

            } catch (Exception e) {

            }

            // scanMediaPath catches its own exceptions, so k always advances and the audio path is
            // submitted exactly twice.
            int k = 0;
            while (k < 2) {
                try {
                    scanMediaPath(croppedPath, context);
                    k++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } else {
            // In the looped case one more entry is appended and its length added, so the list runs
            // past the video length; in the 25 s and 10 s example this is the fourth copy.
            try {
                MediaMetadataRetriever mms = new MediaMetadataRetriever();
                mms.setDataSource(croppedPath);
                String s = mms.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                timeInMillisec = Long.parseLong(s);
                totalDurationMs += timeInMillisec;
                mms.release();
            } catch (Exception e) {

            }

            fileListContent +=
                    "file '" + croppedPath.replace("'", "'\\''") + "'\n";

            writeTextFile(fileListContent);


        }
        // Runs in both branches.
        startMerge(context, totalDurationMs);
    }

    /**
     * Sends the given action and status through the given context; only the status success also
     * carries mergedOutputPath as outputpath, and status must not be null. It then calls stopSelf
     * and killProcess on processId.
     */
    public void sendStatusBroadcast(String action, String status, Context instance) {
        boolean equals = status.equals("success");
        Log.d("equals:1234 " + equals, "equals: " + equals);
        Intent broadcastIntent;
        if (equals) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.putExtra("status", status);
            broadcastIntent.putExtra("outputpath", mergedOutputPath);
        } else {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.putExtra("status", status);
        }


        instance.sendBroadcast(broadcastIntent);

        stopSelf();

        android.os.Process.killProcess(this.processId);
    }

}
