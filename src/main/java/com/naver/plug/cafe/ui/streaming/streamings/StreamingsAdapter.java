/*
 * Turns a streaming home response and any later pages into one flat row list for a ListView.
 * setHomeResponse replaces both stored lists, while addStreamings and addVideos each append a
 * page. All three end in rebuild, which derives the items list from the two lists and the
 * lastLive, empty and sortBy state. getView then draws each item by its type. update changes a
 * live row in place without a rebuild, and getView gives the buttons whichever click listeners are
 * set when a row is drawn.
 */
package com.naver.plug.cafe.ui.streaming.streamings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.streaming.StreamingHomeResponse;
import com.naver.plug.cafe.api.streaming.StreamingVideosResponse;
import com.naver.plug.cafe.api.streaming.StreamingsResponse;
import com.naver.plug.cafe.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The streaming home: a live section (with a row that loads more live streams while there are
 * more), then the videos section headed by the sort row. Profile lists leave out the nickname,
 * since every row is the same user's.
 */
class StreamingsAdapter extends BaseAdapter {
	/**
	 * Row kinds, also used as view types. The values must stay between 0 and 5, because
	 * getViewTypeCount returns 6 and ListView requires every view type to be below that count.
	 */
	static final int TYPE_SECTION = 0;
	static final int TYPE_LIVE = 1;
	static final int TYPE_MORE_LIVE = 2;
	static final int TYPE_SORT = 3;
	static final int TYPE_VIDEO = 4;
	static final int TYPE_EMPTY = 5;

	/**
	 * One row of the flat list. Only rebuild creates rows, so positions shift every time the lists
	 * change.
	 */
	public static class Item {
		public final int type;
		/**
		 * A StreamingsResponse.Streaming for live rows, a StreamingVideosResponse.StreamingVideo
		 * for video rows, the sort order for the sort row, null otherwise.
		 */
		public final Object data;

		Item(int type, Object data) {
			this.type = type;
			this.data = data;
		}
	}

	private final Context context;
	private final StreamingsFragmentView.Type type;
	private final List<StreamingsResponse.Streaming> streamings = new ArrayList<>();
	private final List<StreamingVideosResponse.StreamingVideo> videos = new ArrayList<>();
	private final List<Item> items = new ArrayList<>();
	/**
	 * True when no more live pages are known. It starts true so that no load-more row shows before
	 * the first response. The latest live page sets it, and a page without metadata counts as
	 * last.
	 */
	private boolean lastLive = true;
	/**
	 * Only setHomeResponse sets this. While it is true, the list is a single empty row, whatever
	 * pages are appended later.
	 */
	private boolean empty;
	/**
	 * Goes into the sort row, and getView reads it again to pick the button label.
	 */
	private StreamingsFragmentView.SORT_BY sortBy = StreamingsFragmentView.SORT_BY.NEWEST;
	private View.OnClickListener onLoadMoreLiveListener;
	private View.OnClickListener onSortClickListener;

	StreamingsAdapter(Context context, StreamingsFragmentView.Type type) {
		this.context = context;
		this.type = type;
	}

	void setOnLoadMoreLiveListener(View.OnClickListener listener) {
		onLoadMoreLiveListener = listener;
	}

	void setOnSortClickListener(View.OnClickListener listener) {
		onSortClickListener = listener;
	}

	/**
	 * Starts over: both lists are cleared, so a new sort order or a refresh never mixes with rows
	 * from the earlier response.
	 */
	void setHomeResponse(StreamingHomeResponse response, StreamingsFragmentView.SORT_BY sortBy) {
		this.sortBy = sortBy;
		streamings.clear();
		videos.clear();
		empty = response.isEmpty();
		addLive(response.live);
		addVideoPage(response.vod);
		rebuild();
	}

	/**
	 * Appends another live page. lastLive follows this page, so the load-more row disappears once
	 * a page says it is the last.
	 */
	void addStreamings(StreamingsResponse response) {
		addLive(response);
		rebuild();
	}

	void addVideos(StreamingVideosResponse response) {
		addVideoPage(response);
		rebuild();
	}

	/**
	 * Copies the title and counts of item onto the live row with the same streamingId.
	 */
	void update(StreamingsResponse.Streaming item) {
		for (StreamingsResponse.Streaming streaming : streamings) {
			// The null check stops a row without an id from matching. Only the first match
			// changes. Its Item holds this same object, so notifyDataSetChanged is enough and no
			// rebuild is needed.
			if (streaming.streamingId != null && streaming.streamingId.equals(item.streamingId)) {
				streaming.title = item.title;
				streaming.viewCount = item.viewCount;
				streaming.likeCount = item.likeCount;
				notifyDataSetChanged();
				return;
			}
		}
	}

	private void addLive(StreamingsResponse response) {
		if (response.streamings != null) {
			streamings.addAll(response.streamings);
		}
		// Example: with metadata.last false, lastLive becomes false, and rebuild adds a load-more
		// row after the live rows.
		lastLive = response.metadata == null || response.metadata.last;
	}

	private void addVideoPage(StreamingVideosResponse response) {
		if (response.streamingVideos != null) {
			videos.addAll(response.streamingVideos);
		}
	}

	/**
	 * The order is section header, live rows, optional load-more row, then sort row and video
	 * rows. Example: 2 live streams with more to come and 3 videos give 1+2+1+1+3 = 8 items. A
	 * section whose list is empty is left out entirely.
	 */
	private void rebuild() {
		items.clear();
		if (empty) {
			items.add(new Item(TYPE_EMPTY, null));
		} else {
			if (!streamings.isEmpty()) {
				items.add(new Item(TYPE_SECTION, null));
				for (StreamingsResponse.Streaming streaming : streamings) {
					items.add(new Item(TYPE_LIVE, streaming));
				}
				if (!lastLive) {
					items.add(new Item(TYPE_MORE_LIVE, null));
				}
			}
			if (!videos.isEmpty()) {
				items.add(new Item(TYPE_SORT, sortBy));
				for (StreamingVideosResponse.StreamingVideo video : videos) {
					items.add(new Item(TYPE_VIDEO, video));
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id does not follow its row across rebuilds.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only live and video rows take item clicks. Header, load-more, sort and empty rows are
		// disabled.
		int itemType = getItem(position).type;
		return itemType == TYPE_LIVE || itemType == TYPE_VIDEO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		switch (item.type) {
			case TYPE_SECTION:
			case TYPE_EMPTY: {
				// ListView passes back only convertViews of the same view type, so these casts
				// hold. Section and empty rows share one layout but keep separate types.
				TextView view = (TextView) (convertView != null ? convertView : inflate(R.layout.item_streamings_section, parent));
				view.setText(item.type == TYPE_SECTION ? R.string.streaming_live_section : R.string.streaming_empty);
				return view;
			}
			case TYPE_MORE_LIVE: {
				View view = convertView != null ? convertView : inflate(R.layout.item_streamings_more, parent);
				// The listener is set again on every bind, because a recycled view may still carry
				// an earlier listener.
				view.findViewById(R.id.streaming_more_live).setOnClickListener(onLoadMoreLiveListener);
				return view;
			}
			case TYPE_SORT: {
				View view = convertView != null ? convertView : inflate(R.layout.item_streamings_sort, parent);
				TextView sortButton = (TextView) view.findViewById(R.id.streaming_sort);
				// Any order other than VIEWS shows the recent label.
				sortButton.setText(sortBy == StreamingsFragmentView.SORT_BY.VIEWS ? R.string.live_vod_sort_viewcount : R.string.search_recent);
				sortButton.setOnClickListener(onSortClickListener);
				return view;
			}
			// Live and video rows share one layout; the class of item.data tells them apart.
			default: {
				View view = convertView != null ? convertView : inflate(R.layout.item_streamings_row, parent);
				TextView title = (TextView) view.findViewById(R.id.streaming_title);
				TextView info = (TextView) view.findViewById(R.id.streaming_info);
				if (item.data instanceof StreamingsResponse.Streaming) {
					StreamingsResponse.Streaming streaming = (StreamingsResponse.Streaming) item.data;
					title.setText(streaming.title);
					info.setText(withNickName(streaming.nickName, context.getString(R.string.streaming_live_info, streaming.viewCount)));
				} else {
					StreamingVideosResponse.StreamingVideo video = (StreamingVideosResponse.StreamingVideo) item.data;
					title.setText(video.title);
					// playTime is multiplied by 1000 and cut to an int before formatting; for
					// example, a playTime of 90 is passed as 90000.
					info.setText(withNickName(video.nickName, context.getString(R.string.streaming_video_info, video.viewCount, TimeFormatter.format((int) (video.playTime * 1000)))));
				}
				return view;
			}
		}
	}

	private String withNickName(String nickName, String info) {
		// Profile lists show only the info text. Other lists put the nickname first, as in "name ·
		// info".
		return type == StreamingsFragmentView.Type.PROFILE_STREAMING ? info : nickName + " · " + info;
	}

	private View inflate(int layout, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}
}
