/*
 * Checks that a screen managed by the fragment manager is subscribed to the event bus only while
 * it is shown, and that adding it again rebuilds its view. The manager is a single shared instance
 * that is attached to a fresh activity before each test and detached after it. A static log
 * collects both life-cycle calls and received events, so the whole sequence can be compared in one
 * assertion.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlugFragmentManagerTest {
    /**
     * Static because Screen is a static nested class with no reference to the test instance;
     * attach clears it so each test starts empty.
     */
    static final List<String> log = new ArrayList<>();
    private final PlugFragmentManager manager = PlugFragmentManager.getInstance();
    private Activity activity;

    /** Records its life cycle and the bus events it receives. */
    public static class Screen extends PlugFragmentView {
        final String name;

        Screen(Context context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        public View createView(LayoutInflater inflater) {
            log.add(name + ".createView");
            return new View(getContext());
        }

        @Override
        public void onResume() {
            super.onResume();
            log.add(name + ".resume");
        }

        @Override
        public void onVisible() {
            log.add(name + ".visible");
        }

        @Override
        public void onPause() {
            super.onPause();
            log.add(name + ".pause");
        }

        @Override
        public void onDestroyView() {
            log.add(name + ".destroyView");
        }

        /**
         * A String event posted on the bus is logged here only while the manager has the screen
         * registered.
         */
        @Subscribe
        public void onEvent(String event) {
            log.add(name + " got " + event);
        }
    }

    @Before
    public void attach() {
        log.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.attach(activity);
    }

    @After
    public void detach() {
        manager.detach();
    }

    @Test
    public void screenReceivesBusEventsOnlyWhileShownAndIsVisibleAgainWhenAddedAgain() {
        Screen a = new Screen(activity, "a");
        // Posted before the screen is added, so nothing should be logged for it.
        BusProvider.post("before");
        manager.beginTransaction().add(a, "a").commit();
        BusProvider.post("shown");
        manager.beginTransaction().remove(a).commit();
        BusProvider.post("removed");
        manager.beginTransaction().add(a, "a").commit();
        BusProvider.post("back");
        // Detaching pauses and destroys the shown screen; the event posted after it must not
        // arrive.
        manager.detach();
        BusProvider.post("closed");

        // Only the second add logs visible, and each add starts with a new createView before
        // resume.
        assertEquals(asList("a.createView", "a.resume", "a got shown", "a.pause", "a.destroyView",
                "a.createView", "a.resume", "a.visible", "a got back", "a.pause", "a.destroyView"), log);
    }
}
