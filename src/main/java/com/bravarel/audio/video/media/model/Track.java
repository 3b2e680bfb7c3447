/*
 * Keeps the artist, title, file path and album of one audio track, built by AudioActivity from one
 * MediaStore cursor row.
 */
package com.bravarel.audio.video.media.model;

import android.text.TextUtils;

public class Track {

    public String artist;

    public String title;

    public String path;

    public String album;

    /**
     * Only artistName, songName, songPath and albumName are kept in fields; the remaining
     * arguments are only read by the duration parse below.
     */
    public Track(boolean isStream, int songId, int albumId,
                 String artistName, String songName, String songPath,
                 String albumImagePath, String duration, String albumName) {
        this.artist = artistName;
        this.title = songName;
        this.path = songPath;
        // TextUtils.isEmpty covers null and "", so only a non-empty duration is parsed, and it
        // must be a decimal number or Long.valueOf throws NumberFormatException.
        if (!TextUtils.isEmpty(duration)) {
            final long millis = Long.valueOf(duration);
            final long durInSec = millis / 1000;
            final String durStr = String.valueOf(durInSec);
        }
        this.album = albumName;
    }

    public String getAlbum() {
        return album;
    }


    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
