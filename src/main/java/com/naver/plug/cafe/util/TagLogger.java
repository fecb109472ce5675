/*
 * Debug and error log lines under one tag, fixed when create is called.
 */
package com.naver.plug.cafe.util;

import android.util.Log;

/**
 * Log lines under one tag, for messages, errors and formatted lines.
 */
public final class TagLogger {
    private final String tag;

    private TagLogger(String tag) {
        this.tag = tag;
    }

    public static TagLogger create(String tag) {
        return new TagLogger(tag);
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    public void logError(Throwable error) {
        // A throwable with no message logs the text null, and its stack trace goes with it.
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public void logErrorWithMessage(String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public void logFormat(String format, Object... args) {
        // String.format uses the default locale and throws when the args do not fit the format.
        Log.d(tag, String.format(format, args));
    }
}
