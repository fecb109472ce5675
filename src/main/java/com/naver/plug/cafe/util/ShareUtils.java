package com.naver.plug.cafe.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;

public final class ShareUtils {
    private ShareUtils() {
    }

    /**
     * Opens the url in the app that views it. A requestCode of 0 or more asks for a result, which
     * comes back as an ActivityResultHelper.Result; -1 asks for none.
     */
    public static void openUrl(Context context, String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (requestCode >= 0) {
            ActivityResultHelper.startActivityForResult(context, intent, requestCode);
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
