/*
 * Test harness that uses Robolectric to boot the example host Activity against a stub server and
 * drive it like a user. It can settle the main looper, sign in, pull to refresh, scroll a list and
 * find the top screen. start() must come first and stop() last: stop signs out and tears down the
 * Activity and the server that start created. idle() waits on Request's global running count, so a
 * request from any source keeps it looping.
 */
package com.naver.plug;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.example.ExampleHostActivity;
import com.naver.plug.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The SDK opened by the example host Activity over a stub server, for tests. */
public class TestHost {
    public final StubServer server;
    public final ExampleHostActivity activity;
    private final ActivityController<ExampleHostActivity> controller;

    private TestHost(StubServer server, ActivityController<ExampleHostActivity> controller) {
        this.server = server;
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * setup() takes the Activity through create, start and resume before the first idle. The
     * server URL and the global flag reach the Activity through its intent.
     */
    public static TestHost start(boolean global) {
        StubServer server = StubServer.start();
        TestHost host = new TestHost(server, Robolectric.buildActivity(ExampleHostActivity.class,
                ExampleHostActivity.intent(RuntimeEnvironment.getApplication(), server.url(), global)).setup());
        host.idle();
        return host;
    }

    /** Runs the main looper until no request is in flight and nothing is due (10 s at most). */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // A request can still be running after the looper runs dry, with its answer not yet
            // posted, so the loop polls with 5 ms sleeps.
            looper.idle();
            // Both conditions must hold in the same pass, because an answer can post new work
            // after the count drops, and that work can start new requests.
            if (Request.runningCount() == 0 && looper.isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Fails the test instead of hanging, and reports how many requests were still
                // running.
                throw new AssertionError("still busy after 10 s: " + Request.runningCount() + " requests");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void signIn() {
        // Signs in with no callback; idle() lets the sign-in requests and their screen updates
        // finish before the caller asserts.
        LoginHelper.getInstance().login(activity, null);
        idle();
    }

    /** A pull to refresh: the spinner shows and the list's refresh listener runs. */
    public void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The refresh listener is read from the private mListener field, because
        // setRefreshing(true) only shows the spinner and does not call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** Shows the list's last row, in a 480x800 list. */
    public void scrollToEnd(ListView list) {
        // setSelection takes effect only on layout, so the list is measured and laid out by hand;
        // idle() then waits for whatever the scroll starts.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        idle();
    }

    public PlugFragmentView top() {
        return PlugFragmentManager.getInstance().getTopFragment();
    }

    public void stop() {
        // LoginHelper is a singleton, so signing out here keeps the next host from starting signed
        // in; the Activity is then torn down in lifecycle order before the server stops.
        LoginHelper.getInstance().logout(activity);
        idle();
        controller.pause().stop().destroy();
        server.stop();
    }
}
