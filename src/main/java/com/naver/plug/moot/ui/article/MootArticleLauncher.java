/*
 * Builds one lounge path from the settings' lounge id and the optional board and post numbers. It
 * then tries that path as an app link first and as a web page under the API URL second.
 */
package com.naver.plug.moot.ui.article;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.naver.glink.android.sdk.GlinkSdk;

/**
 * Opens the lounge outside the SDK: the lounge app when it is installed, else the lounge's web page.
 */
public class MootArticleLauncher {
    public static final String APP_SCHEME = "lounge";

    /**
     * Board 0 or post 0 leave that part out, so (0, 0) opens the lounge's home. For lounge "L1",
     * board 3, post 12 and channel "ch" the app gets "lounge://lounges/L1/boards/3/posts/12?channelId=ch"
     * and the page is "{apiUrl}/lounges/L1/boards/3/posts/12". Without webFallback a missing app
     * opens nothing.
     */
    public static void launch(Activity activity, String channelId, int boardNo, int postNo, boolean webFallback) {
        String path = "/lounges/" + GlinkSdk.getSettings().getLoungeId()
                + (boardNo > 0 ? "/boards/" + boardNo : "")
                + (postNo > 0 ? "/posts/" + postNo : "");
        Uri appUri = Uri.parse(APP_SCHEME + ":/" + path).buildUpon().appendQueryParameter("channelId", channelId).build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, appUri));
        } catch (ActivityNotFoundException e) {
            // The web page gets no channelId, and a failure to open it is not caught here.
            if (webFallback) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlinkSdk.getSettings().getApiUrl() + path)));
            }
        }
    }
}
