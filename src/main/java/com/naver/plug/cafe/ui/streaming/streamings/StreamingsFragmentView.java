/*
 * Shows a list of live streams and recorded videos, either for everyone or for one user's profile,
 * chosen in newInstance by whether userId is empty. loadStreamings first makes sure the cafe info
 * response is cached. It then fetches one home response that resets the adapter and stores the
 * live and video responses, whose metadata serves as the paging cursor. loadMoreLive runs from the
 * adapter's load-more button and loadMoreVod runs from scrolling near the end; each appends the
 * next page after metadata.lastStreamingId. Swipe refresh, the sort menu and login changes all
 * lead back to loadStreamings. Otto events forward single stream updates to the adapter.
 */
package com.naver.plug.cafe.ui.streaming.streamings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.statistics.jackpot.JackpotEvent;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.api.streaming.StreamingApi;
import com.naver.plug.cafe.api.streaming.StreamingHomeResponse;
import com.naver.plug.cafe.api.streaming.StreamingVideosResponse;
import com.naver.plug.cafe.api.streaming.StreamingsResponse;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.streaming.StreamingLauncher;
import com.naver.plug.cafe.ui.streaming.viewer.StreamEvent;
import com.naver.plug.cafe.ui.streaming.viewer.StreamViewerLauncher;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.util.AnalyticsLogger;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class StreamingsFragmentView extends PlugListFragmentView {

	/**
	 * Chosen from the arguments. PROFILE_STREAMING adds a 48dp header spacer and a back button,
	 * while only ALL_STREAMING sets up the create-streaming button.
	 */
	enum Type {
		ALL_STREAMING,
		PROFILE_STREAMING
	}

	/**
	 * getType is the value sent to the server as the sort order for both the home request and the
	 * video pages.
	 */
	public enum SORT_BY {
		NEWEST(0),
		VIEWS(1);

		final int type;

		SORT_BY(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private StreamingsAdapter adapter;
	private SwipeRefreshLayout refreshLayout;

	private Type streamingType;
	private String userId;
	SORT_BY sortBy;

	/**
	 * Each holds the most recently received page, not the whole list. Each new page replaces the
	 * field, and the paging callbacks compare the field by identity to detect a reload.
	 */
	public StreamingsResponse liveResponse;
	public StreamingVideosResponse vodResponse;

	/**
	 * Non-null only while a page request is in flight, which limits paging to one request at a
	 * time per list. Cleared in onFinally.
	 */
	private Request<StreamingsResponse> liveRequest;
	private Request<StreamingVideosResponse> vodRequest;

	private View createStreamingButton;


	public StreamingsFragmentView(Context context) {
		super(context);
	}

	public static StreamingsFragmentView newInstance(Context context) {
		return newInstance(context, null);
	}

	/**
	 * A null or empty userId selects ALL_STREAMING. The type and user id go into the arguments
	 * bundle, and onViewCreated reads them back from there.
	 */
	public static StreamingsFragmentView newInstance(Context context, String userId) {
		StreamingsFragmentView fragment = new StreamingsFragmentView(context);
		Bundle args = new Bundle();
		args.putSerializable("com.naver.glink.ARG_TYPE", TextUtils.isEmpty(userId) ? Type.ALL_STREAMING : Type.PROFILE_STREAMING);
		args.putString("com.naver.glink.ARG_USER_ID", userId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_streamings, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.getInstance().log(getClass().getSimpleName() + ": Hi");

		super.onViewCreated(view, savedInstanceState);

		streamingType = (Type) getArguments().getSerializable("com.naver.glink.ARG_TYPE");
		userId = getArguments().getString("com.naver.glink.ARG_USER_ID");
		sortBy = SORT_BY.NEWEST;

		getListView().addFooterView(DisplayUtil.createSpacerView(getContext(), getListView(), DisplayUtil.dpToPx(8.0F), android.R.color.transparent));

		adapter = new StreamingsAdapter(getContext(), streamingType);
		adapter.setOnLoadMoreLiveListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				loadMoreLive();
			}
		});
		adapter.setOnSortClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				showSortMenu();
			}
		});

		setListAdapter(adapter);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when fewer than 10 rows remain past the visible ones. For example,
				// first=20, visible=8 and total=35 gives 35 < 38, so a load is requested. This
				// runs on every scroll callback, and the guards in loadMoreVod drop repeats.
				if (totalItemCount < firstVisibleItem + visibleItemCount + 10) {
					loadMoreVod();
				}
			}
		});
		createStreamingButton = view.findViewById(R.id.create_streaming);


		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
		// Clears any list selection and then reloads the whole list. The spinner is stopped in the
		// home request's onFinally.
		refreshLayout.setOnRefreshListener(() -> {
			getListView().clearChoices();
			loadStreamings();
		});

		if (streamingType == Type.PROFILE_STREAMING) {
			getListView().addHeaderView(DisplayUtil.createSpacerView(getContext(), getListView(), DisplayUtil.dpToPx(48.0F), android.R.color.transparent));
			// Moves the refresh spinner so that it starts and ends below the 48dp header spacer.
			refreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(48.0F), DisplayUtil.dpToPx(112.0F));
		}

		if (streamingType == Type.PROFILE_STREAMING) {
			View backButton = view.findViewById(R.id.back);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					TabManager.goBack();
				}
			});
		}

		loadStreamings();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsLogger.sendEvent(JackpotEvent.SCENE_ENTER.STREAMING_LIST);
	}

	private void openStreamingCreator() {
		StreamingLauncher.startPublisher(getContext(), false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows whose data is neither a live stream nor a video, and the spacer rows, which have no
		// item, do nothing on click.
		StreamingsAdapter.Item row = (StreamingsAdapter.Item) l.getItemAtPosition(position);
		Object item = row == null ? null : row.data;
		if (item instanceof StreamingsResponse.Streaming) {
			String streamingId = ((StreamingsResponse.Streaming) item).streamingId;
			StreamViewerLauncher.startLive(getContext(), streamingId);
		} else if (item instanceof StreamingVideosResponse.StreamingVideo) {
			String streamingId = ((StreamingVideosResponse.StreamingVideo) item).streamingId;
			StreamViewerLauncher.startVideo(getContext(), streamingId);
		}
	}

	public void loadStreamings() {

		if (!StreamingLauncher.isStreamingEnabled()) return;

		// Without cached cafe info, fetches it first and re-enters loadStreamings only on success.
		// The second pass finds the cache filled and goes on.
		if (ApiRequests.forStreamingCafeRequest.getCachedResponse() == null) {
			ApiRequests.forStreamingCafeRequest.execute(getContext(), new RequestListener<Responses.CafeInfoResponse>() {
				@Override
				public void onSuccess(@NonNull Responses.CafeInfoResponse forStreamingCafeResponse) {
					loadStreamings();
				}
			});
			return;
		}

		if (streamingType == Type.ALL_STREAMING) {
			// Shown only when publishing is possible and the cached cafe info grants
			// liveAuthority. Otherwise the button is GONE.
			boolean isVisible = StreamingLauncher.canPublish() && ApiRequests.forStreamingCafeRequest.getCachedResponse().liveAuthority;
			createStreamingButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			GlinkSdk.getTheme().setTintedBackground(createStreamingButton, R.drawable.cf_btn_flvideo);
			createStreamingButton.setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					openStreamingCreator();
				}
			});
		}

		// Replaces the adapter content with the current sort order and swaps both cursors. A page
		// request still in flight then sees a different response and discards its result.
		StreamingApi.requestHome(userId, sortBy.getType()).showProgress(true).execute(getContext(), new RequestListener<StreamingHomeResponse>() {
			@Override
			public void onSuccess(@NonNull StreamingHomeResponse streamingsResponse) {
				adapter.setHomeResponse(streamingsResponse, sortBy);
				liveResponse = streamingsResponse.live;
				vodResponse = streamingsResponse.vod;
				onContentLoaded();
			}

			@Override
			public void onFinally(StreamingHomeResponse data, PlugError error) {
				// Runs after both success and failure, so a swipe refresh always stops spinning.
				refreshLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(@NonNull PlugError failure) {
				showError(failure);
			}
		});
	}

	private void loadMoreLive() {
		// Does nothing if a request is pending, nothing has loaded yet, or the metadata is missing
		// or marks the last page.
		if (liveRequest != null) return;
		if (liveResponse == null) return;
		StreamingsResponse.Metadata metadata = liveResponse.metadata;
		if (metadata == null || metadata.last) return;

		// The response this page continues from, kept so that onSuccess can tell whether the list
		// was reloaded in the meantime.
		final StreamingsResponse from = liveResponse;
		liveRequest = StreamingApi.requestStreamings(userId, metadata.lastStreamingId);
		liveRequest.execute(getContext(), new RequestListener<StreamingsResponse>() {
			@Override
			public void onFinally(StreamingsResponse data, PlugError error) {
				// Cleared after failure as well, so a later click can retry.
				liveRequest = null;
			}

			@Override
			public void onSuccess(@NonNull StreamingsResponse more) {
				// A page of a list that was reloaded meanwhile is dropped.
				if (liveResponse != from) return;
				liveResponse = more;
				adapter.addStreamings(more);
			}
		});
	}

	private void loadMoreVod() {
		if (vodRequest != null) return;
		if (vodResponse == null) return;
		StreamingVideosResponse.Metadata metadata = vodResponse.metadata;
		if (metadata == null || metadata.last) return;

		final StreamingVideosResponse from = vodResponse;
		// Passes the current sort order, so later pages follow the same order as the first.
		vodRequest = StreamingApi.requestVideos(userId, metadata.lastStreamingId, sortBy.getType());
		vodRequest.execute(getContext(), new RequestListener<StreamingVideosResponse>() {
			@Override
			public void onFinally(StreamingVideosResponse data, PlugError error) {
				vodRequest = null;
			}

			@Override
			public void onSuccess(@NonNull StreamingVideosResponse more) {
				// A page of a list that was reloaded or sorted meanwhile is dropped.
				if (vodResponse != from) return;
				vodResponse = more;
				adapter.addVideos(more);
			}
		});
	}

	@Subscribe
	public void onStreamEvent(StreamEvent.Update event) {
		// Passes the updated item from a StreamEvent.Update to the adapter.
		adapter.update(event.item);
	}

	@Subscribe
	public void onLoginChanged(LoginHelper.LoginEvent event) {
		// Any login change reloads the list.
		loadStreamings();
	}

	public void showSortMenu() {
		List<Pair<String, Runnable>> items = new ArrayList<>();

		// Each choice sets sortBy first, so that loadStreamings requests the new order, and then
		// reloads the whole list.
		items.add(new Pair<String, Runnable>(getString(R.string.search_recent), () -> {
			sortBy = SORT_BY.NEWEST;
			loadStreamings();
		}));
		items.add(new Pair<String, Runnable>(getString(R.string.live_vod_sort_viewcount), () -> {
			sortBy = SORT_BY.VIEWS;
			loadStreamings();
		}));


		showPopupMenu("Sort", items);
	}

}
