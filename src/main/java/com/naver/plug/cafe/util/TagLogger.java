package com.naver.plug.cafe.util;

import android.util.Log;

/**
 * Log lines under one tag.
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
}
