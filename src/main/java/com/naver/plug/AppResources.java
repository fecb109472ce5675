/*
 * Keeps the drawable ids of the host's logo art in one place, so screens refer to these constants
 * instead of R directly.
 */
package com.naver.plug;

import com.naver.glink.android.sdk.R;

/**
 * Art the host app brands the SDK with.
 */
public final class AppResources {
    public static final int CAFE_LOGO_WHITE = R.drawable.app_logo_white;
    public static final int COPYRIGHT_LOGO = R.drawable.app_copyright_logo;

    private AppResources() {
    }
}
