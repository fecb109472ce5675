/*
 * Turns a file Uri into a path for code that works on files.
 */
package com.naver.plug.cafe.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The file path behind a file Uri; null for any other Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Only the file scheme maps to a path; content Uris, other schemes and a null Uri give
        // null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
}
