/*
 * Turns a millisecond count into m:ss, or into h:mm:ss from one hour up, dropping any partial
 * second.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * For example 0 gives "0:00", 65000 gives "1:05" and 3665000 gives "1:01:05".
     *
     * @param ms a time in milliseconds
     */
    public static String format(int ms) {
        // Integer division truncates, so 59999 ms gives 59 seconds and prints "0:59", not "1:00".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // The minutes wrap within the hour. For example, 3665 seconds gives 61 minutes, and % 60
        // leaves 1, shown as "1:01:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;

        // Seconds always take two digits. Minutes are padded only when an hour part comes before
        // them.
        String text = (seconds < 10 ? ":0" : ":") + seconds;
        if (hours > 0)
            return hours + (minutes < 10 ? ":0" : ":") + minutes + text;
        return minutes + text;
    }
}
