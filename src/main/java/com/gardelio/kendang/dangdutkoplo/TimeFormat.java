package com.gardelio.kendang.dangdutkoplo;

import java.util.Locale;

/**
 * Formats a playback time in seconds as the controls show it: minutes and two-digit seconds.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * m:ss, for example 75 gives "1:15"; 0 or a negative (unknown) time gives "0:00".
     */
    static String format(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
