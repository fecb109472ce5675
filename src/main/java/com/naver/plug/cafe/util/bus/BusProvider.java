package com.naver.plug.cafe.util.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the SDK. Events are always delivered on the main thread.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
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

    /**
     * Posts at once on the main thread; from another thread the event is handed to the main thread.
     */
    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BUS.post(event);
        } else {
            MAIN.post(() -> BUS.post(event));
        }
    }
}
