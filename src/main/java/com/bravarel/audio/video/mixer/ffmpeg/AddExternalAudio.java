/*
 * Runs one audio-into-video FFmpeg job as a foreground service and reports the result by
 * broadcast. onStartCommand copies the intent extras into static fields, checks whether the video
 * carries audio metadata, posts the notification, then calls startAudioMerge. startAudioMerge
 * picks one command builder from that check, the video extension, the audio extension and the mode
 * flag, and starts it on its own thread. Each builder reads the same static fields while
 * assembling its command and hands a listener to the shared FFmpeg runner. The listener ends the
 * job through finishWithStatus, which broadcasts the status, stops the service and kills the
 * process recorded in processId.
 */
package com.bravarel.audio.video.mixer.ffmpeg;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravarel.audio.video.MergerApplication;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.mixer.Activity.PreviewAddSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.PreviewOriginalPlusSelectedAudioActivity;
import com.bravarel.audio.video.mixer.Activity.SegmentActivity;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.util.List;

public class AddExternalAudio extends Service {
    /**
     * Pid of the process that hosts this service, found in onStartCommand by matching the
     * running-service list. It keeps its default of 0 until a match is found, and finishWithStatus
     * kills it.
     */
    private int processId;
    private Thread processThread;
    String channelId = "my_channel_01";
    NotificationManager notificationManager;
    /**
     * Result of the METADATA_KEY_HAS_AUDIO lookup: null when the retriever reports no value, and
     * "" when the lookup throws. startAudioMerge compares it only against null to choose between
     * its two families of builders.
     */
    public static String videoMetadata;
    /**
     * Job parameters shared with the command builders, which read them directly while they run, so
     * onStartCommand must set them before startAudioMerge. Because they are static, a value from
     * an earlier start stays in place when a later intent does not overwrite it, for example
     * volume when the flag is segments.
     */
    public static String volume = "0", otherVolume = "0", maxValue = "0", minTime = "0",
            extension = "", audioExtension = "";
    /**
     * Mode taken from the flag extra and compared case-insensitively with single, multiple and
     * segments. The extra must be present, because equalsIgnoreCase is called on it.
     */
    static String flag;
    /**
     * File that FFmpeg writes its -progress output to. It is set at the start of startAudioMerge
     * and passed as the second argument of every command.
     */
    public static String progressFilePath;

    /**
     * Works out a temp folder under external storage, creates it when needed, and returns the path
     * of progress.txt inside it. Below KitKat it prefers the SECONDARY_STORAGE volume when that
     * volume has at least 150,000,000 bytes free and its folder exists or can be made. Every other
     * case uses the primary external storage directory.
     */
    public static String getProgressFilePath() {
        File folder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                folder = new File(System.getenv("SECONDARY_STORAGE") + "/AudioVideoMixer/temp");
                // getFreeSpace returns bytes, so a volume with 100,000,000 bytes free fails the
                // check and the primary storage folder is used instead.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000L) {
                    folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else if (!folder.exists() && !folder.mkdirs()) {
                    folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                }
            } else {
                folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        // Only the path is built here; progress.txt itself is not created.
        String progressFilePath = folder.getAbsolutePath() + "/progress.txt";
        Log.d("progress123: " + progressFilePath, "progress123: "+ progressFilePath);


        return progressFilePath;
    }

    /**
     * Intent action of the result broadcast. Each builder sets it before calling execute, and the
     * listeners read it back.
     */
    String broadcastAction;
    /**
     * Shared FFmpeg runner from the application object; every builder calls execute on it.
     */
    FFmpeg ffmpegRunner;
    /**
     * Destination file from the ouputPath extra. It is the last argument of every command and the
     * outputpath extra of a success broadcast.
     */
    public static String outputPath;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients start this service instead of binding to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance, before onStartCommand can reach startAudioMerge.
        ffmpegRunner = MergerApplication.getInstance().getFFmpeg();
    }

    /**
     * Chooses a command builder and starts it. When videoMetadata is non-null, it branches on
     * extension and then on flag. When it is null, it ignores flag and branches on extension and
     * audioExtension. Runnable builders are wrapped in a new Thread that is started at the end.
     * The segment builders are Thread subclasses that are started inside their branch, which then
     * returns.
     */
    public void startAudioMerge(final String videoUri, final String audioUri,
                                final Context context) {
        // Refreshes the static path so the builders created below hand the current progress file
        // to FFmpeg.
        progressFilePath = AddExternalAudio.this.getProgressFilePath();
        // Local variable that is separate from the processThread field.
        Thread processThread = null;
        Log.d("11111111- - " + videoMetadata, "11 - - " + "mp4");
        if (videoMetadata != null) {
            Log.d("11111111- - " + "mp4", "11 - - " + "mp4");
            if (extension.equals("mp4")) {
                if (flag.equalsIgnoreCase("single")) {
                    if (extension.equals("3gp")) {
                        Log.d("4411- - " + "mp4", "4411 - - " + "mp4");
                        processThread = new Thread(new SingleQualityRunnable(this, videoUri, audioUri, context));
                    } else {
                        // An mp3 external track goes to the builder that re-encodes audio to AAC;
                        // any other track goes to the builder that uses a 32k audio bitrate.
                        if (audioExtension.equals("mp3")) {
                            Log.d("441100- - " + "mp4", "4411 - - " + "mp4");
                            processThread = new Thread(new SingleMp3CopyRunnable(this, videoUri, audioUri, context));
                        } else {
                            Log.d("441122- - " + "mp4", "4411 - - " + "mp4");
                            processThread = new Thread(new SingleCopyRunnable(this, videoUri, audioUri, context));
                        }
                    }
                } else if (flag.equalsIgnoreCase("multiple")) {
                    // volume must parse as a number. otherVolume is its complement and applies to
                    // the video's own audio. The float is widened to double, so "0.7" gives an
                    // otherVolume of roughly "0.30000001…" rather than exactly 0.3.
                    double vlm = Float.parseFloat(volume);
                    otherVolume = "" + (1.0 - vlm);
                    processThread = new Thread(new VolumeMixCopyRunnable(this, audioUri, videoUri,
                            context));
                } else if (flag.equalsIgnoreCase("segments")) {
                    // minTime and maxValue must be whole-number strings, or parseLong throws
                    // NumberFormatException. Their difference is the length of external audio
                    // spliced in: minTime 10 and maxValue 25 give a duration of "15".
                    long setMinTime = Long.parseLong(minTime);
                    long setMaxTime = Long.parseLong(maxValue);
                    long firstVideoLength = setMaxTime - setMinTime;
                    String firstVideoString = "" + firstVideoLength;
                    if (extension.equals("mp4")) {
                        processThread = new SegmentsConcatCopyThread(this, firstVideoString, videoUri,
                                audioUri, context);
                        processThread.start();
                    } else {
                        processThread = new SegmentsConcatAudioThread(this, firstVideoString, videoUri
                                , audioUri, context);
                        processThread.start();
                    }
                    // The segment builder has already started, so the shared start at the end is
                    // skipped.
                    return;
                } else {
                    // Any other flag value starts no job, so no broadcast is sent and nothing here
                    // stops the service.
                    return;
                }
            } else {
                Log.d("11- - " + "mp4", "11 - - " + "mp4");
                // Non-mp4 video with audio metadata: the same three modes, each handled by a
                // different builder.
                if (flag.equalsIgnoreCase("single")) {
                    Log.d("22- - " + "mp4", "122 - - " + "mp4");
                    // A 3gp video keeps its video stream and gets AAC audio. Other extensions go
                    // to a builder that re-encodes video at -qscale:v 5 with 32k audio.
                    if (extension.equals("3gp")) {
                        Log.d("33- - " + "mp4", "333 - - " + "mp4");
                        processThread = new Thread(new CopyVideoAacRunnable(this, videoUri, audioUri, context));
                    } else {
                        Log.d("44- - " + "mp4", "44 - - " + "mp4");
                        processThread = new Thread(new SingleMp4AudioRunnable(this, videoUri, audioUri, context));
                    }
                } else if (flag.equalsIgnoreCase("multiple")) {
                    double vlm = Float.parseFloat(volume);
                    otherVolume = "" + (1.0 - vlm);
                    processThread = new Thread(new VolumeMixRunnable(this, audioUri, videoUri, context));
                } else if (flag.equalsIgnoreCase("segments")) {
                    long setMinTime = Long.parseLong(minTime);
                    long setMaxTime = Long.parseLong(maxValue);
                    long firstVideoLength = setMaxTime - setMinTime;
                    String firstVideoString = "" + firstVideoLength;
                    if (!extension.equals("mp4")) {
                        // Assigns and starts the processThread field, not the local variable.
                        this.processThread = new SegmentsConcatQualityThread(this, firstVideoString, videoUri,
                                audioUri, context);
                        this.processThread.start();
                    } else {
                        processThread = new SegmentsConcatPlainThread(this, firstVideoString, videoUri,
                                audioUri, context);
                        processThread.start();
                    }
                    return;
                } else {
                    return;
                }
            }
        } else {
            // videoMetadata is null, so flag is not consulted. The choice rests on the video
            // extension and, for mp4, on whether the external track is mp3.
            if (extension.equals("mp4")) {
                if (audioExtension.equals("mp3")) {
                    processThread = new Thread(new Mp3CopyRunnable(this, videoUri, audioUri, context));
                } else {
                    processThread = new Thread(new CopyVideoRunnable(this, videoUri, audioUri, context));
                }
            } else {
                processThread = new Thread(new DefaultAudioRunnable(this, videoUri, audioUri, context));
            }
        }
        // Reached only on paths that built a Runnable-backed Thread; the segment paths and the
        // unknown-flag paths have already returned.
        processThread.start();
    }

    /**
     * Ends the job by broadcasting broadcastAction with a status extra, adding outputpath only for
     * "success". It then stops the service and kills the process whose pid is in processId.
     * Listeners call it from onFinish and onFailure, and builders call it when execute throws.
     */
    public void finishWithStatus(final String broadcastAction, final String status,
                                 final Context context) {
        Intent ii = null;
        if (status.equals(("success"))) {
            ii = new Intent();
            ii.setAction(broadcastAction);
            ii.putExtra("status", status);
            ii.putExtra("outputpath", outputPath);
        } else {
            ii = new Intent();
            ii.setAction(broadcastAction);
            ii.putExtra("status", status);
        }
        // The broadcast has to go out before the process is killed, or it is never sent.
        context.sendBroadcast(ii);
        this.stopSelf();
        android.os.Process.killProcess(this.processId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent activityIntent = null;
        channelId = "my_channel_01";
        // openActivityFlag must be present and be singleAudio, multiAudio or segment, because
        // activityIntent is dereferenced below in both SDK branches.
        String openActivityFlag = intent.getStringExtra("openActivityFlag");
        if (openActivityFlag.equalsIgnoreCase("singleAudio")) {
            activityIntent = new Intent(this, PreviewAddSelectedAudioActivity.class);
        } else if (openActivityFlag.equalsIgnoreCase("multiAudio")) {
            activityIntent = new Intent(this, PreviewOriginalPlusSelectedAudioActivity.class);
        } else if (openActivityFlag.equalsIgnoreCase("segment")) {
            activityIntent = new Intent(this, SegmentActivity.class);
        } else {
            activityIntent = null;
        }


        notificationManager = (NotificationManager) getSystemService(AddExternalAudio.this.NOTIFICATION_SERVICE);
        NotificationCompat.Builder statusBuilder;
        // The notification opens the activity chosen above. On Android O and later it also needs a
        // channel, which is created here with high importance under channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(channelId, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            statusBuilder = new NotificationCompat.Builder(AddExternalAudio.this);
            statusBuilder.setContentTitle("AudioVideoMixer");
            statusBuilder.setContentText("Video generation in Progress...");
            statusBuilder.setTicker("Notification!");
            statusBuilder.setWhen(System.currentTimeMillis());
            statusBuilder.setContentIntent(PendingIntent.getActivity(AddExternalAudio.this, 0, activityIntent, 0));
            statusBuilder.setAutoCancel(false);
            statusBuilder.setChannelId(channelId);
        } else {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            statusBuilder = new NotificationCompat.Builder(AddExternalAudio.this);
            statusBuilder.setContentTitle("AudioVideoMixer");
            statusBuilder.setContentText("Video generation in Progress...");
            statusBuilder.setTicker("Notification!");
            statusBuilder.setWhen(System.currentTimeMillis());
            statusBuilder.setContentIntent(PendingIntent.getActivity(AddExternalAudio.this, 0, activityIntent, 0));
            statusBuilder.setAutoCancel(false);
        }
        statusBuilder.setSmallIcon(R.drawable.app_icon);
        // Promotes the service to foreground with notification id 102 before the FFmpeg job
        // starts.
        startForeground(102, statusBuilder.build());

        // Remember the pid of the process running this service so it can be killed when done
        ActivityManager manager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        // Scans up to 1000 running services. Because the loop keeps overwriting, the last entry
        // whose process name contains addAudio sets processId.
        List<ActivityManager.RunningServiceInfo> availableServices = manager
                .getRunningServices(1000);
        int i;
        for (i = 0; i < availableServices.size(); i++) {
            if (availableServices.get(i).process.contains("addAudio")) {
                this.processId = availableServices.get(i).pid;
            }
        }

        String videoUri = intent.getStringExtra("videoUri");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path string is handed straight to setDataSource. Any exception while reading the
            // metadata leaves videoMetadata as "", which startAudioMerge treats like present
            // metadata.
            retriever.setDataSource(videoUri);
            videoMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        } catch (Exception e) {
            videoMetadata = "";
        }
        try {
            // Errors from release are ignored so the job still starts.
            retriever.release();
        } catch (Exception e) {
        }

        String audioUri = intent.getStringExtra("audioUri");

        // The extra key is spelled ouputPath, so senders must use exactly that key.
        outputPath = intent.getStringExtra("ouputPath");
        extension = intent.getStringExtra("extension");
        // Takes the lower-cased text after the last dot of the trimmed audio path, so "
        // /x/Song.MP3 " gives "mp3". With no dot, lastIndexOf returns -1, so the whole trimmed
        // path is used.
        audioExtension = audioUri.trim().substring(audioUri.trim().lastIndexOf(".") + 1);
        audioExtension = audioExtension.toLowerCase();

        flag = intent.getStringExtra("flag");
        // Only the extras for the current mode are read; the other static parameters keep their
        // earlier values.
        if (flag.equalsIgnoreCase("multiple")) {
            volume = intent.getStringExtra(AppConstants.multiplayTag);
        } else if (flag.equalsIgnoreCase("segments")) {
            minTime = intent.getStringExtra("mintime");
            maxValue = intent.getStringExtra("maxvalue");
        }
        startAudioMerge(videoUri, audioUri, AddExternalAudio.this);
        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return Service.START_NOT_STICKY;
    }

}
