/*
 * Checks the sign-in prompt from end to end. Confirming the dialog signs user1 in, loads counts
 * into Logger that match the stub store, and sets live authority in the cached streaming-cafe
 * response. Logout then undoes all of these. A bus subscriber records events in arrival order,
 * which pins one LoginEvent before one LoginStateEvent for each change.
 */
package com.naver.plug.cafe.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.stub.Store;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    private final List<String> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void on(LoginHelper.LoginEvent e) {
            events.add("login " + e.loggedIn);
        }

        @Subscribe
        public void on(GlinkSdk.LoginStateEvent e) {
            events.add("state " + e.loggedIn);
        }
    };

    @Test
    public void promptSignsInAndLogoutSignsOut() {
        TestHost host = TestHost.start(true);
        BusProvider.register(subscriber);
        // A one-element array lets the lambda store the result, because a lambda can only capture
        // effectively final locals.
        boolean[] result = {false};
        LoginHelper.getInstance().builder(host.activity, ok -> result[0] = ok).setMessage("Sign in to like", null).show();
        host.idle();
        host.activity.findViewById(R.id.dialog_confirm).performClick();
        host.idle();

        Store store = host.server.store();
        assertTrue(result[0]);
        assertTrue(LoginHelper.getInstance().isLogin(host.activity));
        assertEquals("user1", Logger.getInstance().getUserId());
        // The expected counts come from the stub store, so the test follows whatever the seed data
        // holds for user1.
        assertEquals(store.userPosts("user1", "posts").size(), Logger.getInstance().getPostCount());
        assertEquals(store.userPosts("user1", "emotionPosts").size(), Logger.getInstance().getLikeCount());
        assertEquals(store.userPosts("user1", "commentPosts").size(), Logger.getInstance().getCommentCount());
        assertTrue(ApiRequests.forStreamingCafeRequest.getCachedResponse().liveAuthority);

        LoginHelper.getInstance().logout(host.activity);
        host.idle();
        assertFalse(LoginHelper.getInstance().isLogin(host.activity));
        assertNull(Logger.getInstance().getUserId());
        assertFalse(ApiRequests.forStreamingCafeRequest.getCachedResponse().liveAuthority);
        // Exact order: sign-in gives login then state, and sign-out gives the same pair again.
        assertEquals("[login true, state true, login false, state false]", events.toString());
        // Unregistering before stop() keeps this subscriber from hearing the second sign-out that
        // stop() performs.
        BusProvider.unregister(subscriber);
        host.stop();
    }
}
