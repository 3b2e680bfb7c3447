/*
 * Formats milliseconds as m:ss, or h:m:ss from one hour on. Minutes are not zero-padded and
 * partial seconds are dropped; e.g. 3725000 gives "1:2:05".
 */
package com.bravarel.audio.video.mixer.Utils;

public class TimeFormatter {
    public String formatDuration(long millis) {

        int hrs = (int) (millis / (3600 * 1000));
        int rem = (int) (millis % (3600 * 1000));
        int min = rem / (60 * 1000);
        rem = rem % (60 * 1000);
        int sec = rem / 1000;

        String hoursStr = (hrs > 0) ? String.valueOf(hrs) + ":" : "";
        String minutesStr = String.valueOf(min);
        String secondsStr = (sec < 10) ? "0" + String.valueOf(sec) : String.valueOf(sec);
        return hoursStr + minutesStr + ":" + secondsStr;
    }
}
