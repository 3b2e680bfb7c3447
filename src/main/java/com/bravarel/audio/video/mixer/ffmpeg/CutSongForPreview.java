/*
 * Foreground service that trims an audio file with ffmpeg. onCreate takes the shared FFmpeg
 * instance and goes to the foreground. onStartCommand finds the pid of the process whose name
 * contains "cutAudio". It turns the millisecond extras into an HH:MM:SS start and duration, takes
 * the extension from the audio path and builds a temp output path, which it also stores in
 * AppConstants. Then it runs TrimTask on a new thread. TrimTask and TrimCallback read and write
 * this service's fields. sendStatusBroadcast is the final step: it broadcasts, stops the service
 * and kills the process.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravarel.audio.video.MergerApplication;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that cuts a section of audioUri into a temp file with ffmpeg, then reports
 * success or failure, or hands off to MergeAudio. On completion it kills the process at
 * processPid.
 */
public class CutSongForPreview extends Service {


    Context context;
    String audioUri;
    /**
     * Holds the raw millisecond string from the intent, then the HH:MM:SS start offset.
     */
    String startTime;
    /**
     * After onStartCommand this holds the length to cut (end minus start), not the end position.
     */
    String endTime;
    String tempPath;
    String extension;
    public String outputPath;
    /**
     * Stays 0 when no running service's process name contains "cutAudio".
     */
    public int processPid;
    FFmpeg ffmpeg;
    /**
     * Both durations are written by TrimCallback, in whole seconds.
     */
    long audioDurationSec;
    long videoDurationSec;

    /**
     * Hours are not capped at 24; e.g. 3725000 ms gives "01:02:05".
     */
    public static String formatTime(long milliseconds) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    /**
     * The channel is created only on Android O and later, but the fixed id is returned either way.
     */
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "CutSongForPreview";
            NotificationChannel chan = new NotificationChannel("my_service_channelid",
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setImportance(NotificationManager.IMPORTANCE_HIGH);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(chan);
        }
        return channelId;
    }

    /**
     * Before KitKat the folder goes on SECONDARY_STORAGE, unless it has under 150,000,000 bytes
     * free or mkdirs fails; then it goes on primary external storage. From KitKat on, primary
     * storage is always used. The text file's name is appended to that folder.
     */
    public static String getTextFilePath() {
        File file;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String extStorageDirectory = System.getenv("SECONDARY_STORAGE");
                file = new File(extStorageDirectory + "/AudioVideoMixer/temp");
                File externalFilesDir_sdcard = new File(System.getenv("SECONDARY_STORAGE"));
                if (externalFilesDir_sdcard.getFreeSpace() < 150000000) {
                    String extStorageDirectory2 = Environment.getExternalStorageDirectory().getAbsolutePath();
                    file = new File(extStorageDirectory2 + "/AudioVideoMixer/temp");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            String extStorageDirectory3 = Environment.getExternalStorageDirectory().getAbsolutePath();
                            file = new File(extStorageDirectory3 + "/AudioVideoMixer/temp");
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    }
                }
            } else {
                String extStorageDirectory4 = Environment.getExternalStorageDirectory().getAbsolutePath();
                file = new File(extStorageDirectory4 + "/AudioVideoMixer/temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } else {
            String extStorageDirectory5 = Environment.getExternalStorageDirectory().getAbsolutePath();
            file = new File(extStorageDirectory5 + "/AudioVideoMixer/temp");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file.getAbsolutePath() + "/textFile.txt";
    }

    /**
     * Uses the same folder choice as getTextFilePath. The name is AdToV1 plus the extension field,
     * so that field must be set first. Example: audio "/a/song.mp3" gives
     * ".../AudioVideoMixer/temp/AdToV1.mp3". Every run reuses this name.
     */
    public String getAudioTempPath() {
        File file;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String extStorageDirectory = System.getenv("SECONDARY_STORAGE");
                file = new File(extStorageDirectory + "/AudioVideoMixer/temp");
                File externalFilesDir_sdcard = new File(System.getenv("SECONDARY_STORAGE"));
                if (externalFilesDir_sdcard.getFreeSpace() < 150000000) {
                    String extStorageDirectory2 = Environment.getExternalStorageDirectory().getAbsolutePath();
                    file = new File(extStorageDirectory2 + "/AudioVideoMixer/temp");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            String extStorageDirectory3 = Environment.getExternalStorageDirectory().getAbsolutePath();
                            file = new File(extStorageDirectory3 + "/AudioVideoMixer/temp");
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    }
                }
            } else {
                String extStorageDirectory4 = Environment.getExternalStorageDirectory().getAbsolutePath();
                file = new File(extStorageDirectory4 + "/AudioVideoMixer/temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } else {
            String extStorageDirectory5 = Environment.getExternalStorageDirectory().getAbsolutePath();
            file = new File(extStorageDirectory5 + "/AudioVideoMixer/temp");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file.getAbsolutePath() + "/AdToV1" + "." + extension;
    }


    /**
     * ffmpeg runs off the main thread. TrimTask reads audioUri, startTime, endTime and ffmpeg from
     * this service, so they must be set before this call.
     */
    public void startTrim(final String tempPath, final String videoUri) {
        new Thread(new TrimTask( this,tempPath, videoUri)).start();
    }


    /**
     * Only a "success" status adds the outputpath extra; any other status sends the status alone.
     * Because the service then stops and its process is killed, this call must come last.
     */
    public void sendStatusBroadcast(String action, String status, Context context, String outputPath) {

        boolean isSuccess = status.equals("success");
        Log.d("videotime33: " + "status", "audio time333 " + isSuccess);
        if (isSuccess) {
            Log.d("outputpath33: " + "status", "outputpath333 " + outputPath);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("status", status);
            intent.putExtra("outputpath", outputPath);
            context.sendBroadcast(intent);
        } else {
            Log.d("outputpath3311: " + "status", "outputpath33311 " + (status));
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("status", status);
            context.sendBroadcast(intent);
            Log.d("outputpath30" + "00 " + (action), "outputpath33311 " + (status));
        }
        stopSelf();
        android.os.Process.killProcess(processPid);
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Going foreground at creation covers a start made through startForegroundService. Priority 1
     * is the high notification priority.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ffmpeg = MergerApplication.getInstance().getFFmpeg();

        NotificationCompat.Builder builder;
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        }
        builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setPriority(1);
        builder.setCategory("service");
        Notification notification = builder.build();
        // Notification Channel Id is ignored for Android pre O (26).
        startForeground(101, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("on start ", "calling...");

        context = this;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 1000 running services; if several match, the last one's pid is kept.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(1000);
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).process.contains("cutAudio")) {
                processPid = runningServices.get(i).pid;
            }
        }

        String videoUri = intent.getStringExtra("videoUri");
        audioUri = intent.getStringExtra("audioUri");
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");

        Log.e("starttimeeeeeeeeeee22", "" + startTime);
        Log.e("starttimeeeeeeeeeee33", "" + endTime);

        // Throws if either extra is missing or not numeric.
        long startMillis = Long.parseLong(startTime);
        long endMillis = Long.parseLong(endTime);

        Log.d("endTime11: " + endTime, "startTime11 is: " + startTime);
        // Example: start 15000 and end 45000 give a start of "00:00:15" and a duration of
        // "00:00:30".
        startTime = formatTime(startMillis);
        endTime = formatTime(endMillis - startMillis);

        Log.e("starttimeeeeeeeeeee22", "" + startTime);
        Log.e("starttimeeeeeeeeeee33", "" + endTime);

        // Takes the text after the last dot; with no dot, the whole trimmed path becomes the
        // extension.
        extension = audioUri.trim().substring(audioUri.trim().lastIndexOf(".") + 1);

        Log.d("extensionis: " + audioUri, "audiouri is: " + extension);
        outputPath = intent.getStringExtra("outputPath");
        tempPath = getAudioTempPath();
        // Publishes the temp file path in a shared static field.
        AppConstants.audioTempPath = tempPath;

        Log.d("Constant.audiotemp: " + (tempPath), "Constant.audiotemp: " + (outputPath));
        Log.e("starttimeeeeeeeeeee44", "" + (tempPath));
        Log.e("starttimeeeeeeeeeee55", "" + (outputPath));
        Log.e("starttimeeeeeeeeeee66", "" + (extension));
        Log.d("Constant.audiotemp:11 " + (tempPath), "Constant.audiotemp: 11" + (AppConstants.audioTempPath));
        startTrim(tempPath, videoUri);
        // Not restarted by the system once the process is killed.
        return START_NOT_STICKY;
    }
}
