/*
 * Exercises the streaming tab and the stream viewer against a stub server with seeded live streams
 * and videos, checking paging, sorting, the create button, likes, polling, chat and the report
 * dialog. Helpers reach through the list view's header wrapper to the tab's adapter, find rows by
 * type, and build a fresh row view to click its buttons. Each test starts a new host and stops it
 * afterwards. host.idle runs pending main-thread work, so responses are applied before assertions.
 */
package com.naver.plug.cafe.ui.streaming.streamings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.streaming.StreamingApi;
import com.naver.plug.cafe.api.streaming.StreamingResponse;
import com.naver.plug.cafe.api.streaming.StreamingVideosResponse;
import com.naver.plug.cafe.api.streaming.StreamingsResponse;
import com.naver.plug.cafe.ui.streaming.animation.LikeSurfaceView;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.core.api.request.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The streaming tab and the viewer over the stub server's seeded streams. */
@RunWith(RobolectricTestRunner.class)
public class StreamingsTest {
	private TestHost host;

	@Before
	public void setUp() {
		host = TestHost.start(false);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private StreamingsFragmentView openTab() {
		TabManager.select(Tab.Type.STREAMING);
		host.idle();
		return (StreamingsFragmentView) host.top();
	}

	private static StreamingsAdapter adapter(StreamingsFragmentView list) {
		// The list view wraps the tab's adapter for its header and footer rows; the inner adapter
		// holds the typed rows the helpers search.
		return (StreamingsAdapter) ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter();
	}

	/**
	 * Adapter index of the first row of the given type, or -1 when the list has none, as happens
	 * after the last page of live streams.
	 */
	private static int position(StreamingsFragmentView list, int type) {
		StreamingsAdapter adapter = adapter(list);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).type == type) return i;
		}
		return -1;
	}

	private static List<String> ids(StreamingsFragmentView list, int type) {
		List<String> ids = new ArrayList<>();
		StreamingsAdapter adapter = adapter(list);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object data = adapter.getItem(i).data;
			if (adapter.getItem(i).type == type) {
				// Live rows carry a Streaming, and every other row of the requested type is taken
				// to carry a StreamingVideo.
				ids.add(data instanceof StreamingsResponse.Streaming ? ((StreamingsResponse.Streaming) data).streamingId
						: ((StreamingVideosResponse.StreamingVideo) data).streamingId);
			}
		}
		return ids;
	}

	/** Clicks a button of a list row, past the double-click guard. */
	private void clickRow(StreamingsFragmentView list, int type, int buttonId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A new row view is built with no view to reuse, so its button has the current listeners
		// and data without the list being laid out.
		adapter(list).getView(position(list, type), null, list.getListView()).findViewById(buttonId).performClick();
		host.idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void listsPagesAndSortsLiveAndVideos() {
		StreamingsFragmentView list = openTab();
		// Only the first page of live streams is shown at first.
		assertEquals(Arrays.asList("s5", "s4"), ids(list, StreamingsAdapter.TYPE_LIVE));
		// the videos load page by page while the end of the list is in sight
		assertEquals(Arrays.asList("v7", "v6", "v5", "v4", "v3", "v2", "v1"), ids(list, StreamingsAdapter.TYPE_VIDEO));

		clickRow(list, StreamingsAdapter.TYPE_MORE_LIVE, R.id.streaming_more_live);
		// More appends the next page after the rows already shown.
		assertEquals(Arrays.asList("s5", "s4", "s3", "s2"), ids(list, StreamingsAdapter.TYPE_LIVE));
		// the spacer row at the end does nothing
		list.getListView().performItemClick(null, list.getListView().getCount() - 1, 0);

		// More, tapped before the sorted list has come, asks for a page of the old order: it is dropped
		clickRow(list, StreamingsAdapter.TYPE_SORT, R.id.streaming_sort);
		// Picks the second sort option; the sorted list is requested but not yet applied.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Clicked without waiting out the guard or idling, so this request still carries the old
		// order.
		adapter(list).getView(position(list, StreamingsAdapter.TYPE_MORE_LIVE), null, list.getListView())
				.findViewById(R.id.streaming_more_live).performClick();
		host.idle();
		// Only the first sorted page remains; the stale page was not appended.
		assertEquals(Arrays.asList("s2", "s4"), ids(list, StreamingsAdapter.TYPE_LIVE));
		clickRow(list, StreamingsAdapter.TYPE_MORE_LIVE, R.id.streaming_more_live);
		assertEquals(Arrays.asList("s2", "s4", "s1", "s5"), ids(list, StreamingsAdapter.TYPE_LIVE));
		clickRow(list, StreamingsAdapter.TYPE_MORE_LIVE, R.id.streaming_more_live);
		assertEquals(Arrays.asList("s2", "s4", "s1", "s5", "s3"), ids(list, StreamingsAdapter.TYPE_LIVE));
		// No More row is left once every live stream is listed.
		assertEquals(-1, position(list, StreamingsAdapter.TYPE_MORE_LIVE));
		// The videos were reloaded in the new order too.
		assertEquals(Arrays.asList("v2", "v5", "v1", "v7", "v4", "v3", "v6"), ids(list, StreamingsAdapter.TYPE_VIDEO));
	}

	@Test
	public void createButtonShowsForSignedInUserOfLiveCafe() {
		// Hidden for a visitor; the tab is opened again after sign-in so the button is rebuilt for
		// a signed-in user.
		assertEquals(View.GONE, openTab().findViewById(R.id.create_streaming).getVisibility());
		host.signIn();
		assertEquals(View.VISIBLE, openTab().findViewById(R.id.create_streaming).getVisibility());
	}

	@Test
	public void liveViewerPlaysLikesPollsChatsAndReports() {
		host.signIn();
		StreamingsFragmentView list = openTab();
		// List position of the s4 row: its index among the live ids plus one.
		int s4 = ids(list, StreamingsAdapter.TYPE_LIVE).indexOf("s4") + 1;
		list.getListView().performItemClick(null, s4, 0);
		host.idle();
		View viewer = host.top();
		VideoView video = viewer.findViewById(R.id.stream_video);
		// The video plays the playlist of stream s4.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/media/s4/480.m3u8"));
		assertEquals("1 watching · 261 views", text(viewer, R.id.stream_counts));

		// the host went to the background and back: the like animation shows again
		LikeSurfaceView likes = viewer.findViewById(R.id.stream_likes);
		likes.surfaceDestroyed(likes.getHolder());
		viewer.findViewById(R.id.stream_like).performClick();
		host.idle();
		assertEquals("Like 71", text(viewer, R.id.stream_like));
		// The view is visible again even though its surface was destroyed before the like.
		assertEquals(View.VISIBLE, likes.getVisibility());

		// a second viewer joins; the next poll shows it here and in the list's row
		StreamingApi.requestLive("s4").execute(host.activity, new RequestListener<StreamingResponse>() {
			@Override
			public void onSuccess(StreamingResponse response) {
			}
		});
		host.idle();
		// Five seconds of main-loop time let the viewer's next poll run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		host.idle();
		assertEquals("2 watching · 262 views", text(viewer, R.id.stream_counts));
		// The same index is used on the adapter: the row's data now holds the polled counts and
		// the like made in the viewer.
		StreamingsResponse.Streaming row = (StreamingsResponse.Streaming) adapter(list).getItem(s4).data;
		assertEquals(262, row.viewCount);
		assertEquals(71, row.likeCount);

		((TextView) viewer.findViewById(R.id.stream_chat_input)).setText("Nice play");
		viewer.findViewById(R.id.stream_chat_send).performClick();
		host.idle();
		ListView chats = viewer.findViewById(R.id.stream_chats);
		// The list holds the other user's seeded message plus the one just sent.
		assertEquals(2, chats.getCount());

		// the other user's message is reported; the reason type needs a reason
		chats.getOnItemLongClickListener().onItemLongClick(chats, null, 0, 0);
		host.idle();
		// The report dialog is a platform DialogFragment found by its tag; its view holds the
		// report form.
		View dialog = ((DialogFragment) host.activity.getFragmentManager().findFragmentByTag("StreamingReportFragment")).getView();
		assertEquals("Writer: Moss Ranger(us***)", text(dialog, R.id.target_user));
		ViewGroup types = dialog.findViewById(R.id.report_types);
		assertEquals("Spam or advertising", ((TextView) types.getChildAt(0)).getText().toString());
		View report = dialog.findViewById(R.id.report);
		// Report stays disabled until a type is chosen and, for the third type, also until a
		// reason is typed.
		assertFalse(report.isEnabled());
		types.getChildAt(2).performClick();
		assertFalse(report.isEnabled());
		((TextView) dialog.findViewById(R.id.report_reason)).setText("Spoilers");
		assertTrue(report.isEnabled());
		report.performClick();
		host.idle();
		assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
		viewer.findViewById(R.id.back).performClick();
		host.idle();
	}

	@Test
	public void videoViewerReportsTheVideo() {
		host.signIn();
		StreamingsFragmentView list = openTab();
		list.getListView().performItemClick(null, position(list, StreamingsAdapter.TYPE_VIDEO) + 1, 0);
		host.idle();
		View viewer = host.top();
		// A video shows only its view count.
		assertEquals("76 views", text(viewer, R.id.stream_counts));
		viewer.findViewById(R.id.stream_report).performClick();
		host.idle();
		View dialog = ((DialogFragment) host.activity.getFragmentManager().findFragmentByTag("StreamingReportFragment")).getView();
		ViewGroup types = dialog.findViewById(R.id.report_types);
		// Video reports offer a different first type than live chat reports.
		assertEquals("Abusive or hateful content", ((TextView) types.getChildAt(0)).getText().toString());
		types.getChildAt(0).performClick();
		// The first type needs no reason, so report is enabled after the type click alone.
		dialog.findViewById(R.id.report).performClick();
		host.idle();
		assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
		viewer.findViewById(R.id.back).performClick();
		host.idle();
	}
}
