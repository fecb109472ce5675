/*
 * Hands a url to whichever app handles viewing it.
 */
package com.naver.plug.cafe.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ShareUtils {
    private ShareUtils() {
    }

    /**
     * Opens the url in the app that views it. The callers pass -1 as requestCode: no result is
     * asked for.
     */
    public static void openUrl(Context context, String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an Activity from a context that is not an Activity needs a new task;
            // without the flag, startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // With no app for the url, startActivity's ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }
}
