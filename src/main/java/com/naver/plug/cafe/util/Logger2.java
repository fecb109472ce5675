package com.naver.plug.cafe.util;

import android.util.Log;

/**
 * A logger with its own tag, for errors and formatted lines.
 */
public final class Logger2 {
    private final String tag;

    private Logger2(String tag) {
        this.tag = tag;
    }

    public static Logger2 getLogger(String tag) {
        return new Logger2(tag);
    }

    public void logError(Throwable error) {
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public void logErrorWithMessage(String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public void logFormat(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
