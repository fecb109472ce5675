/*
 * Public entry point of the SDK. start records the settings and the Activity in GlinkSdk, attaches
 * the fragment manager and the tab manager to the Activity, and then selects the banners tab. stop
 * undoes these steps in reverse order. Starting while an Activity is already recorded stops the
 * old session first, so only one session exists at a time.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.view.View;

import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;

/**
 * The host's entry point: fill a {@link GlinkSettings}, then {@link #start} opens the SDK over the
 * Activity on its home tab; {@link #stop} closes it.
 */
public final class Glink {

    public interface OnLoggedInListener {
        void onLoggedIn(boolean ok);
    }

    private Glink() {
    }

    public static void start(Activity activity, GlinkSettings settings) {
        if (GlinkSdk.getActivity() != null) {
            stop();
        }
        GlinkSdk.start(activity, settings);
        PlugFragmentManager.getInstance().attach(activity);
        TabManager.attach(activity);
        // Screens load once they are on the window, so the home tab opens when the Activity shows
        // (at once when it already does).
        View content = PlugFragmentManager.getInstance().getContentView();
        if (content.isAttachedToWindow()) {
            TabManager.select(Tab.Type.BANNERS);
        } else {
            // View.post on a view that is not attached holds the action until the view is
            // attached, so the tab opens once the Activity's window exists.
            content.post(() -> TabManager.select(Tab.Type.BANNERS));
        }
    }

    /**
     * Reverse of start: tabs, then fragments, then the GlinkSdk state.
     */
    public static void stop() {
        TabManager.detach();
        PlugFragmentManager.getInstance().detach();
        GlinkSdk.stop();
    }
}
