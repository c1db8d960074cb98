package com.syvatec.lagusedihbanget;

import java.util.Locale;

/**
 * Formats a playback time for the player strip.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Whole seconds as "m:ss"; the minutes are not wrapped at an hour, and a negative time shows
     * as "0:00".
     */
    public static String format(int ms) {
        int seconds = (ms > 0) ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
