/*
 * A single button toggles a MediaRecorder: the first tap creates and starts it, and the second
 * stops it, returns the file path and finishes. The mediaRecorder field doubles as the "recording"
 * flag, so every path that releases it also nulls it, and onDestroy covers leaving mid-recording.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.bravarel.audio.video.R;

import java.io.File;

/**
 * Records the microphone into AudioVideoMixer/temp. Stop returns RESULT_OK with the file's path
 * in "audioUrl"; leaving without a recording returns RESULT_CANCELED.
 */
public class AudioRecorderActivity extends AppCompatActivity {
    Button recordButton;
    /**
     * Non-null exactly while a recording runs; the click handler reads it to choose between start
     * and stop.
     */
    MediaRecorder mediaRecorder;
    /**
     * Path of the current recording, kept so that stop can either return it or delete it.
     */
    String audioPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);
        this.recordButton = (Button) findViewById(R.id.btn_record);
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    /**
     * Starts an AAC recording in an MPEG-4 file named Recording<millis>.m4a.
     */
    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioVideoMixer/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp keeps each recording's name distinct, e.g.
        // Recording1712345678901.m4a.
        this.audioPath = dir.getAbsolutePath() + "/Recording" + System.currentTimeMillis() + ".m4a";
        this.mediaRecorder = new MediaRecorder();
        // Source, format, encoder and output file are set in the order MediaRecorder requires
        // before prepare.
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        this.mediaRecorder.setOutputFile(this.audioPath);
        try {
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
            this.recordButton.setText("Stop");
        } catch (Exception e) {
            e.printStackTrace();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
    }

    /**
     * stop throws when nothing was recorded yet; the empty file is then dropped and the screen
     * closes without a result.
     */
    private void stopRecording() {
        try {
            this.mediaRecorder.stop();
            Intent intent = new Intent();
            intent.putExtra("audioUrl", this.audioPath);
            setResult(RESULT_OK, intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
            new File(this.audioPath).delete();
        }
        // Release and finish run whether or not stop succeeded, so the screen never stays open
        // after a second tap.
        this.mediaRecorder.release();
        this.mediaRecorder = null;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the microphone when the screen is left while recording.
        if (this.mediaRecorder != null) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
    }
}
