/*
 * Formats playback positions for display.
 */
package com.miletia.trainsound.trainhorn;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss". 0 or less gives "0:00"; 61500 gives "1:01".
     */
    static String format(int millis) {
        // Integer division truncates, so 59999 gives "0:59". Minutes are not capped at 60, so
        // 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
