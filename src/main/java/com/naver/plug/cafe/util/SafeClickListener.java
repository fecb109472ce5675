package com.naver.plug.cafe.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click arriving within a short interval of the last one
 * it passed on, so a double tap does not run an action twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    static final long INTERVAL_MILLIS = 600;

    /**
     * Starting at minus the interval lets the very first click pass even when uptime is under 600
     * ms, since now + 600 is never below 600.
     */
    private long lastClickTime = -INTERVAL_MILLIS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // Only passed clicks move lastClickTime: after a pass at 1000, a click at 1500 is dropped
        // and one at 1600 passes. uptimeMillis is not moved by wall-clock changes.
        if (now - lastClickTime < INTERVAL_MILLIS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
