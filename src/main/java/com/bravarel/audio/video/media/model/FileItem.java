/*
 * Holds a file's display name, path and selected flag in public mutable fields with plain getters;
 * the constructor stores its arguments without any checks.
 */
package com.bravarel.audio.video.media.model;

public class FileItem {
    public String name;
    public String path;
    public boolean selected;

    public FileItem(String name, String path, boolean selected) {
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
