/*
 * Holds one tab's state for TabManager: its type, its bar button and a history list used as a
 * stack. top() gives the screen shown while the tab is current. TabManager pushes and pops the
 * entries, and the first entry is the root screen it created.
 */
package com.naver.plug.cafe.ui.tabs;

import android.view.View;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the tab bar: its button and its history, the tab's root screen first and the screen
 * shown last at the end.
 */
public class Tab {

    public enum Type {
        BANNERS(R.id.tab_banners),
        STREAMING(R.id.tab_streaming),
        INFO(R.id.tab_info),
        PROFILE(R.id.tab_profile);

        /**
         * Id of the tab's button inside the tab layout.
         */
        final int buttonId;

        Type(int buttonId) {
            this.buttonId = buttonId;
        }
    }

    static class Entry {
        final PlugFragmentView view;
        final String tag;

        Entry(PlugFragmentView view, String tag) {
            this.view = view;
            this.tag = tag;
        }
    }

    final Type type;
    final View button;
    final List<Entry> history = new ArrayList<>();

    Tab(Type type, View button) {
        this.type = type;
        this.button = button;
    }

    /**
     * Null on an empty history, which callers check before using the entry.
     */
    Entry top() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }
}
