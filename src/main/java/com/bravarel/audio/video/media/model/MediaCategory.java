/*
 * Names the groupings that AudioActivity.queryTracks switches on to choose its query.
 */
package com.bravarel.audio.video.media.model;

public enum MediaCategory {
    All,
    Gener,
    Artis,
    Album,
    Musicintent,
    MostPlay,
    Favorite,
    ResecntPlay;
}
