/*
 * Offers three entry handlers that each take a View, and on every create rebuilds the shared
 * static ad objects and the one-minute timer. The statics are process-wide and are replaced
 * whenever this screen is created again, so other screens must read them only after it has run at
 * least once.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravarel.audio.video.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The start screen: opens the video folders, the camera and My Studio (the AudioVideoMixer
 * folder the preview screens save to). It also makes the interstitial and its timer that the
 * preview screens use when a render ends.
 */
public class LauncherScreen extends AppCompatActivity {

    public static InterstitialAd interstitialAd;
    public static AdRequest adRequest;
    /**
     * Interstitials closed so far. The preview screens count them and start activeTimer on each.
     */
    public static int adsShown = 0;
    public static CountDownTimer activeTimer;
    /**
     * Set once activeTimer has run out, a minute after an interstitial was closed.
     */
    public static boolean timeUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        adRequest = new AdRequest();
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.loadAd(adRequest);
        // Counts 60000 ms down in 1000 ms ticks; the ticks do nothing and only the end sets
        // timeUp. The timer is created here but not started.
        activeTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                timeUp = true;
            }
        };
    }

    public void onVideos(View view) {
        startActivity(new Intent(this, BucketActivity.class));
    }

    public void onCamera(View view) {
        startActivity(new Intent(this, CameraActivity.class));
    }

    public void onMyStudio(View view) {
        Intent intent = new Intent(this, OutputActivity.class);
        // bucketName names the folder that OutputActivity shows, here the app's own output folder.
        intent.putExtra("bucketName", "AudioVideoMixer");
        startActivity(intent);
    }
}
