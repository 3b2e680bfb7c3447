/*
 * Registers a HomeKeyWatcher whose listener records each call. It then sends
 * ACTION_CLOSE_SYSTEM_DIALOGS with four reasons and once with none, and expects exactly "home"
 * then "recent", in the order they were sent.
 */
package com.bravarel.audio.video.mixer.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system's close-dialogs broadcast reaches the listener for the home and recent-apps keys only. */
@RunWith(RobolectricTestRunner.class)
public class HomeKeyWatcherTest {

    @Test
    public void tellsHomeAndRecentAppsAndNoOtherReason() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        HomeKeyWatcher watcher = new HomeKeyWatcher(app);
        watcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKey() {
                heard.add("home");
            }

            @Override
            public void onRecentApps() {
                heard.add("recent");
            }
        });
        watcher.register();
        // Null sends the broadcast with no reason extra at all, covering a broadcast that has
        // none.
        for (String reason : new String[]{"homekey", "globalactions", "recentapps", "lock", null}) {
            Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            app.sendBroadcast(reason == null ? close : close.putExtra("reason", reason));
        }
        // Broadcasts reach the receiver only when the main looper runs, so the list is read after
        // idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("home", "recent"), heard);
    }
}
