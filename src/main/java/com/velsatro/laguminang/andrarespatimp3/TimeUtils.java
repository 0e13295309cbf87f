/*
 * Formats playback positions in milliseconds as clock text for display.
 */
package com.velsatro.laguminang.andrarespatimp3;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() { }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour up. For example, 61000 gives
     * "1:01" and 3723000 gives "1:02:03".
     */
    public static String formatTime(int ms) {
        // Negative input shows as 0:00, and the division truncates, so 1999 ms shows 0:01.
        int totalSeconds = Math.max(ms, 0) / 1000;
        // Hours are not capped, so 90000000 ms gives 25:00:00.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
