/*
 * Turns the system close-dialogs broadcast into callbacks on a HomeKeyListener: a "reason" extra
 * of "homekey" calls onHomeKey, and "recentapps" calls onRecentApps. setListener creates the
 * receiver, so call it before register. Until then, register and unregister do nothing. Pair
 * register with unregister on the same Context.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {
    private CloseDialogReceiver receiver;
    private IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private Context context;
    public HomeKeyListener listener;

    HomeKeyWatcher(Context context) {
        this.context = context;

    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Each call builds a fresh receiver, which is the instance the next register or unregister
     * uses.
     */
    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        receiver = new CloseDialogReceiver();

    }

    class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String reason = intent.getAction();
            // Other actions are ignored, so a receiver registered with a wider filter stays
            // harmless.
            if (reason == null || !reason.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                return;

                reason = intent.getStringExtra("reason");

                // A missing reason, a null listener or any other reason value does nothing.
                if (reason != null && listener != null) {
                    if (reason.equals("homekey")) {
                        listener.onHomeKey();
                    } else if (reason.equals("recentapps")) {
                        listener.onRecentApps();
                    }
                }

        }
    }

    /**
     * Both methods are empty, so a subclass overrides only the events it needs.
     */
    public static class HomeKeyListener {

        public void onHomeKey() {

            // Home key pressed !
        }

        public void onRecentApps() {

            // Recent apps pressed !
        }

    }
}
