package com.naver.plug.cafe.ui.parent.plugfragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;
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
    public void backStackUndoesTransactionsAndShowsTheScreenBelowAgain() {
        Screen a = new Screen(activity, "a");
        Screen b = new Screen(activity, "b");
        manager.beginTransaction().add(a, "a").commit();
        manager.beginTransaction().add(b, "b").addToBackStack("b").commit();
        assertSame(b, manager.getTopFragment());
        assertSame(a, manager.findFragmentByTag("a"));
        assertEquals(View.GONE, a.getVisibility());

        assertTrue(manager.popBackStack());
        assertNull(manager.findFragmentByTag("b"));
        assertEquals(View.VISIBLE, a.getVisibility());
        assertFalse(manager.popBackStack());
        assertEquals(asList("a.createView", "a.resume", "b.createView", "a.pause", "b.resume",
                "b.pause", "b.destroyView", "a.resume", "a.visible"), log);

        log.clear();
        manager.beginTransaction().remove(a).add(b, "b").addToBackStack(null).commit();
        assertNull(manager.findFragmentByTag("a"));
        manager.popBackStack();
        assertSame(a, manager.getTopFragment());
        assertEquals(asList("a.pause", "a.destroyView", "b.createView", "b.resume",
                "b.pause", "b.destroyView", "a.createView", "a.resume"), log);
    }

    @Test
    public void backCancelsAShownDialogBeforeUndoingTheBackStack() {
        Screen a = new Screen(activity, "a");
        Screen b = new Screen(activity, "b");
        manager.beginTransaction().add(a, "a").commit();
        manager.beginTransaction().add(b, "b").addToBackStack("b").commit();
        DialogFragmentView dialog = new DialogFragmentView(activity) {
            @Override
            public void onDismiss(DialogInterface d) {
                log.add("dismissed");
            }
        };
        dialog.show("dialog");
        assertSame(dialog, manager.findFragmentByTag("dialog"));
        assertEquals(View.VISIBLE, b.getVisibility());

        assertTrue(manager.popBackStack());
        assertTrue(log.contains("dismissed"));
        assertSame(b, manager.getTopFragment());
        manager.popBackStack();
        assertSame(a, manager.getTopFragment());
    }

    @Test
    public void screenReceivesBusEventsOnlyWhileResumed() {
        Screen a = new Screen(activity, "a");
        BusProvider.post("before");
        manager.beginTransaction().add(a, "a").commit();
        BusProvider.post("shown");
        manager.beginTransaction().add(new Screen(activity, "b"), "b").addToBackStack("b").commit();
        BusProvider.post("covered");
        manager.popBackStack();
        BusProvider.post("back");
        manager.detach();
        BusProvider.post("closed");

        List<String> received = new ArrayList<>();
        for (String line : log) {
            if (line.startsWith("a got")) {
                received.add(line);
            }
        }
        assertEquals(asList("a got shown", "a got back"), received);
    }

    @Test
    public void activityResultIsPostedOnTheBus() {
        List<ActivityResultHelper.Result> results = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onResult(ActivityResultHelper.Result result) {
                results.add(result);
            }
        };
        BusProvider.register(subscriber);
        ActivityResultHelper.startActivityForResult(activity, new Intent(Intent.ACTION_PICK), 7);
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        BusProvider.unregister(subscriber);

        assertEquals(1, results.size());
        assertEquals(7, results.get(0).requestCode);
        assertEquals(Activity.RESULT_OK, results.get(0).resultCode);
        assertEquals("v", results.get(0).data.getStringExtra("k"));
    }
}
