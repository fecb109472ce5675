/*
 * Normalises image references from the lounge API into loadable URLs sized by MootAccount.
 */
package com.naver.plug.moot.util;

import com.naver.glink.android.sdk.GlinkSdk;

/**
 * Turns what the lounge API gives for an image into a URL to load.
 */
public class MootUrlBuilder {

    /**
     * An absolute URL is returned as it is. A path ("/images/..") is put under the API URL and a
     * user id becomes that user's profile image; both ask for the width of the account type, e.g.
     * "u1" gives "{apiUrl}/users/u1/profileImage?width=140".
     */
    public static String build(String urlOrUserId, MootAccount account) {
        if (urlOrUserId.startsWith("http://") || urlOrUserId.startsWith("https://")) {
            return urlOrUserId;
        }
        String path = urlOrUserId.startsWith("/") ? urlOrUserId : "/users/" + urlOrUserId + "/profileImage";
        // A path that already has a query gets "&" instead: "/images/a?x=1" with a landscape icon
        // ends "/images/a?x=1&width=192".
        return GlinkSdk.getSettings().getApiUrl() + path + (path.contains("?") ? "&" : "?") + "width=" + account.width;
    }
}
