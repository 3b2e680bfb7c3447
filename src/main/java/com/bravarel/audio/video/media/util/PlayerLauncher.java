/*
 * Starts PlayerActivity with the media location in the "path" extra. The three-argument form shows
 * a long toast instead when filePath is null, and the two-argument form starts the activity
 * whatever uri holds.
 */
package com.bravarel.audio.video.media.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bravarel.audio.video.mixer.Activity.PlayerActivity;

public class PlayerLauncher {

    public static void launchPlayer(String filePath, int position, Context context) {
        if (filePath != null) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("path", filePath);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Its seems problem occur with this video file,please select another video", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * No null check here, so a null uri starts PlayerActivity with a null "path" extra.
     */
    public static void launchPlayer(String uri, Context context) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path",uri);
         context.startActivity(intent);
    }
}
