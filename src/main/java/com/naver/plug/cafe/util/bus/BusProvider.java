/*
 * Wraps one shared Otto Bus. register and unregister swallow the IllegalArgumentException Otto
 * throws for a repeat, so calling either twice is harmless.
 */
package com.naver.plug.cafe.util.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the SDK. Every event is posted from the main thread.
 */
public final class BusProvider {
    /**
     * ThreadEnforcer.ANY lets Otto accept any thread, so keeping posts on the main thread is up to
     * callers; subscribers run on the posting thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    /**
     * Registering an object twice, or unregistering one that is not registered (a screen and its
     * base class both do it), is ignored.
     */
    public static void register(Object object) {
        try {
            BUS.register(object);
        } catch (IllegalArgumentException alreadyRegistered) {
            // already registered
        }
    }

    public static void unregister(Object object) {
        try {
            BUS.unregister(object);
        } catch (IllegalArgumentException notRegistered) {
            // already unregistered
        }
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
