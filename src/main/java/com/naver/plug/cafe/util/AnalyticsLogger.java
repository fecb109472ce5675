/*
 * Writes analytics events to the Android log at info level, each line being the event's class
 * name, a dot and the event's own text.
 */
package com.naver.plug.cafe.util;

import android.util.Log;

import com.naver.glink.android.sdk.statistics.jackpot.JackpotEvent;

/**
 * Stand-in for the analytics service: each event is only written to the log.
 */
public final class AnalyticsLogger {
    private static final String TAG = "GlinkAnalytics";

    private AnalyticsLogger() {
    }

    public static void sendEvent(JackpotEvent.Event event) {
        Log.i(TAG, event.getClass().getSimpleName() + "." + event);
    }
}
