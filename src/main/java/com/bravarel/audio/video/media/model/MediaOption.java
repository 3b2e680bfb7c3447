/*
 * Holds the label, path and thumbnail of a selectable media entry as public strings, with getters
 * and setters that read and write those fields directly and perform no checks on the values.
 */
package com.bravarel.audio.video.media.model;

public class MediaOption {

    public String label;

    public String path;

    public String thumbnail;

    public String getLabel() {
        return label;
    }

    public void setHint(String str) {
    }

    public String getPath() {
        return path;
    }

    public void setLabel(String name) {
        this.label = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setPath(String fullPath) {
        this.path = fullPath;
    }

    public void setDescription(String dateStr) {
    }

    public void setThumbnail(String fileIcon) {
        this.thumbnail = fileIcon;
    }
}
