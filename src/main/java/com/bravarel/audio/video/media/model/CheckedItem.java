/*
 * Pairs a MediaOption with a checked flag, both public and mutable, for list rows the user can
 * toggle.
 */
package com.bravarel.audio.video.media.model;

public class CheckedItem {
    public MediaOption item;
    public boolean checked;

    public CheckedItem(MediaOption item, boolean checked) {
        this.item = item;
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public MediaOption getItem() {
        return item;
    }
}
