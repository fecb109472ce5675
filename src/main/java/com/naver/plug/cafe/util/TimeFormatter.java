/*
 * Formats a millisecond count as clock text.
 */
package com.naver.plug.cafe.util;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * A duration as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05", 3723000 gives "1:02:03".
     */
    public static String format(int millis) {
        // Negative input counts as 0 and gives 0:00; integer division drops partial seconds, so
        // 59999 gives 0:59.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // Minutes are below 60 here; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
