/*
 * Holds static, mutable audio paths and a tag string that other classes read and set.
 */
package com.bravarel.audio.video.mixer.Utils;

public class AppConstants {

    public static String lastAudioPath;
    public static String audioPreviewUri;
    public static String audioTempPath;

    public static String multiplayTag = "multiplay";
}
