/*
 * Holds one process-wide list of listeners in registration order. Screens register and unregister
 * themselves. Whoever changes the shared state calls notifyChanged, which calls each listener on
 * the caller's thread.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners told when a shared screen state (such as the comment input being shown) changes.
 */
public final class PlugStateRegistry {
    private static final PlugStateRegistry INSTANCE = new PlugStateRegistry();

    public interface PlugStateListener {
        void onStateChanged();
    }

    private final List<PlugStateListener> listeners = new ArrayList<>();

    private PlugStateRegistry() {
    }

    public static PlugStateRegistry getInstance() {
        return INSTANCE;
    }

    public void register(PlugStateListener listener) {
        // A listener already present (by equals) is not added twice, so it is called once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(PlugStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyChanged() {
        // Iterates over a copy, so a listener may unregister itself or others during the call.
        for (PlugStateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged();
        }
    }
}
