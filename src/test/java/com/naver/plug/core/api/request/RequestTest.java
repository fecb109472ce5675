/*
 * Runs article requests against the stub server of a cafe-mode test host, one host per test. It
 * checks error delivery, cancellation, the offline failure and the loading indicator.
 */
package com.naver.plug.core.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.ArticleRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private TestHost host;

    @Before
    public void setUp() {
        host = TestHost.start(false);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void unknownIdFailsWithServerMessage() {
        Captor<ArticleInfo> captor = new Captor<>();
        ArticleRequests.loadArticle(9999).execute(host.activity, captor);
        host.idle();
        assertNull(captor.data);
        // For an unknown id, the server's message reaches the listener as the error message, and
        // no data is set.
        assertEquals("No such article: 9999", captor.error.errorMessage);
    }

    @Test
    public void cancelStopsDelivery() {
        Captor<ArticleInfo> captor = new Captor<>();
        // Cancelling right after execute, before any idle, means neither callback runs when the
        // answer arrives.
        ArticleRequests.loadArticle(1).execute(host.activity, captor).cancel();
        host.idle();
        assertEquals(0, captor.calls);
    }

    @Test
    public void offlineFailsAtOnce() {
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Captor<Responses.ReportResponse> captor = new Captor<>();
        ArticleRequests.report(1).checkNetworkConnected(true).execute(host.activity, captor);
        // Only the main looper is idled and no server round trip is allowed, so the failure must
        // be produced locally.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.activity.getString(R.string.network_error), captor.error.errorMessage);
        assertEquals(0, Request.runningCount());
        // No request is left running and the first seeded article has no reporters, which shows
        // the report never reached the server.
        assertTrue(host.server.store().cafe.articles.get(0).reportedBy.isEmpty());
    }

    @Test
    public void showProgressShowsLoadingUntilDelivered() {
        View loading = host.activity.findViewById(R.id.tab_loading);
        ArticleRequests.loadArticle(1).showProgress(true).execute(host.activity, new Captor<>());
        // Checked before any idle, so execute itself must show the indicator.
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.idle();
        assertEquals(View.GONE, loading.getVisibility());
    }
}
