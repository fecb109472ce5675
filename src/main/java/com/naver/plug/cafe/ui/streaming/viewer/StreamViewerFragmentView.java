/*
 * Loads one stream by id, then binds its title, counts and authorities, plays the default quality
 * and loads the chat. For a live stream that is not finished, the load also joins: pollTask then
 * runs on the main looper, refreshing the title and counts, fetching new chat and stopping when
 * the server reports the end. Likes and poll results go out as StreamEvent.Update so open lists
 * follow along. The destroyed and joined flags tie late answers and the leave request to the
 * view's lifetime, so a joined viewer sends leave once.
 */
package com.naver.plug.cafe.ui.streaming.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.streaming.ChattingMessage;
import com.naver.plug.cafe.api.streaming.StreamingApi;
import com.naver.plug.cafe.api.streaming.StreamingPollingResponse;
import com.naver.plug.cafe.api.streaming.StreamingResponse;
import com.naver.plug.cafe.api.streaming.StreamingVideoResponse;
import com.naver.plug.cafe.api.streaming.StreamingsResponse;
import com.naver.plug.cafe.ui.parent.plugfragment.DialogFragmentView;
import com.naver.plug.cafe.ui.streaming.StreamingReportFragment;
import com.naver.plug.cafe.ui.streaming.animation.LikeSurfaceView;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a live stream or a video in its default quality with its title, counts, likes, report
 * and chat. A live stream is polled for its counts, new chat and its end. It covers the SDK as a
 * full-screen dialog, so the list under it stays resumed and takes its StreamEvent.Update.
 */
public class StreamViewerFragmentView extends DialogFragmentView {
	public static final String TAG = "stream_viewer";
	/**
	 * Delay between one poll's answer and the next poll. The next poll is posted only after an
	 * answer arrives, so polls never overlap.
	 */
	static final long POLLING_INTERVAL_MILLIS = 5000;
	private static final String ARG_STREAMING_ID = "com.naver.glink.ARG_STREAMING_ID";
	private static final String ARG_LIVE = "com.naver.glink.ARG_LIVE";

	private String streamingId;
	private boolean live;

	private VideoView videoView;
	private LikeSurfaceView likeView;
	private TextView titleView;
	private TextView countsView;
	private TextView statusView;
	private TextView likeButton;
	private EditText chatInput;
	private ArrayAdapter<ChattingMessage> chatAdapter;

	private StreamingResponse.Authorities authorities;
	private String title;
	/**
	 * Current watcher count from polling (count.cv). It is shown only for live streams and stays 0
	 * until the first poll.
	 */
	private int watching;
	private int viewCount;
	private int likeCount;
	/**
	 * Id of the last chat message added. requestChats gets it so that each load continues from
	 * there.
	 */
	private String lastMessageId;
	/**
	 * Ids already in the chat list, used to skip repeats.
	 */
	private final Set<String> shownMessageIds = new HashSet<>();
	/**
	 * Set only when a live load succeeds on an unfinished stream. onDestroyView sends leave only
	 * in that case.
	 */
	private boolean joined;
	/**
	 * Set in onDestroyView so that answers arriving later neither touch the views nor schedule
	 * more polling.
	 */
	private boolean destroyed;
	/**
	 * Bound to the main looper, so pollTask and its rescheduling run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			poll();
		}
	};

	public StreamViewerFragmentView(Context context) {
		super(context);
	}

	/**
	 * The id and the live flag travel as arguments and come back through readArguments.
	 */
	public static StreamViewerFragmentView newInstance(Context context, String streamingId, boolean live) {
		StreamViewerFragmentView fragment = new StreamViewerFragmentView(context);
		Bundle args = new Bundle();
		args.putString(ARG_STREAMING_ID, streamingId);
		args.putBoolean(ARG_LIVE, live);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void readArguments(Bundle args) {
		super.readArguments(args);
		streamingId = args.getString(ARG_STREAMING_ID);
		live = args.getBoolean(ARG_LIVE);
	}

	@Override
	protected void applyWindowParams(WindowManager.LayoutParams params) {
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Full-screen window with the dim flag cleared, so nothing behind the viewer darkens.
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	}

	@Override
	@SuppressLint("InflateParams")
	public View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_stream_viewer, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		videoView = (VideoView) view.findViewById(R.id.stream_video);
		likeView = (LikeSurfaceView) view.findViewById(R.id.stream_likes);
		titleView = (TextView) view.findViewById(R.id.stream_title);
		countsView = (TextView) view.findViewById(R.id.stream_counts);
		statusView = (TextView) view.findViewById(R.id.stream_status);
		likeButton = (TextView) view.findViewById(R.id.stream_like);
		chatInput = (EditText) view.findViewById(R.id.stream_chat_input);

		view.findViewById(R.id.back).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				dismiss();
			}
		});
		likeButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				like();
			}
		});
		view.findViewById(R.id.stream_report).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Does nothing until the load has set authorities. If reporting is refused, isAble
				// shows the server's reason.
				if (authorities != null && isAble(authorities.report)) {
					showReport(StreamingReportFragment.Report.newStreamingReport(streamingId));
				}
			}
		});
		view.findViewById(R.id.stream_chat_send).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				sendChat();
			}
		});

		chatAdapter = new ArrayAdapter<ChattingMessage>(getContext(), R.layout.item_stream_chat) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				ChattingMessage message = getItem(position);
				row.setText(formatString(R.string.streaming_chat_line, message.nickName, message.contents));
				return row;
			}
		};
		ListView chatList = (ListView) view.findViewById(R.id.stream_chats);
		chatList.setAdapter(chatAdapter);
		// Long-pressing another user's message opens a chat report; returning true consumes the
		// press.
		chatList.setOnItemLongClickListener((parent, row, position, id) -> {
			ChattingMessage message = chatAdapter.getItem(position);
			// One's own messages are not reported.
			if (message.own) {
				return false;
			}
			showReport(StreamingReportFragment.Report.newChattingReport(streamingId, message));
			return true;
		});

		// Draws zero counts straight away so the text is not blank while loading.
		updateCounts();
		load();
	}

	private void load() {
		if (live) {
			StreamingApi.requestLive(streamingId).showProgress(true).execute(getContext(), new RequestListener<StreamingResponse>() {
				@Override
				public void onSuccess(@NonNull StreamingResponse response) {
					// Closed before the answer came: the server counted this viewer, so it is told they left.
					if (destroyed) {
						leave();
						return;
					}
					viewCount = response.viewCount;
					bind(response.title, response.likeCount, response.qualities, response.authority);
					// A stream that has already ended is shown as ended and is never joined or
					// polled.
					if (response.getStreamingStatus().isFinished()) {
						showEnded(null);
					} else {
						joined = true;
						handler.post(pollTask);
					}
				}

				@Override
				public void onFailure(@NonNull PlugError error) {
					showError(error);
				}
			});
		} else {
			// A video is neither joined nor polled, so its counts stay as loaded except for likes.
			StreamingApi.requestVideo(streamingId).showProgress(true).execute(getContext(), new RequestListener<StreamingVideoResponse>() {
				@Override
				public void onSuccess(@NonNull StreamingVideoResponse response) {
					viewCount = response.viewCount;
					bind(response.title, response.likeCount, response.qualities, response.authority);
				}

				@Override
				public void onFailure(@NonNull PlugError error) {
					showError(error);
				}
			});
		}
	}

	/**
	 * Shared by live and video loads. It stores the fields that updateCounts and postUpdate read,
	 * then starts playback and the first chat load.
	 */
	private void bind(String title, int likeCount, List<StreamingResponse.Quality> qualities, StreamingResponse.Authorities authorities) {
		this.title = title;
		this.likeCount = likeCount;
		this.authorities = authorities;
		titleView.setText(title);
		updateCounts();
		play(qualities);
		loadChats();
	}

	/**
	 * Picks the first quality marked defaultVideo, falling back to the first in the list. Example:
	 * [a, b(default), c] picks b and stops; [a, b] with none marked picks a.
	 */
	private void play(List<StreamingResponse.Quality> qualities) {
		StreamingResponse.Quality quality = null;
		for (StreamingResponse.Quality candidate : qualities) {
			if (quality == null || candidate.defaultVideo) {
				quality = candidate;
			}
			if (candidate.defaultVideo) {
				break;
			}
		}
		videoView.setVideoURI(Uri.parse(quality.url));
		videoView.start();
	}

	/**
	 * A live stream shows watchers and views, a video shows views only, and the like button always
	 * shows the like count.
	 */
	private void updateCounts() {
		countsView.setText(live
				? formatString(R.string.streaming_counts, watching, viewCount)
				: formatString(R.string.streaming_video_counts, viewCount));
		likeButton.setText(formatString(R.string.streaming_like, likeCount));
	}

	/**
	 * True when the action is allowed; otherwise shows the server's reason.
	 */
	private boolean isAble(StreamingResponse.Authority authority) {
		if (authority != null && authority.able) {
			return true;
		}
		// A null authority counts as refused, and a refusal without a message fails silently.
		if (authority != null && !TextUtils.isEmpty(authority.errorMessage)) {
			Toast.makeText(getContext(), authority.errorMessage, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	private void like() {
		// The count comes from the server's answer, not a local increment, so the button shows the
		// server's total.
		if (authorities == null || !isAble(authorities.like)) {
			return;
		}
		StreamingApi.requestLike(streamingId).execute(getContext(), new RequestListener<StreamingApi.LikeResponse>() {
			@Override
			public void onSuccess(@NonNull StreamingApi.LikeResponse response) {
				likeCount = response.likeCount;
				updateCounts();
				// The view hides itself when its surface goes away (the host went to the background).
				likeView.show();
				likeView.addLike(false);
				// postUpdate sends nothing for a video.
				postUpdate();
			}

			@Override
			public void onFailure(@NonNull PlugError error) {
				Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showReport(StreamingReportFragment.Report report) {
		// The report dialog goes on the SDK activity's fragment manager, separate from this
		// dialog.
		StreamingReportFragment.newInstance(report).show(GlinkSdk.getActivity().getFragmentManager(), StreamingReportFragment.class.getSimpleName());
	}

	private void sendChat() {
		// The text is trimmed, and a blank message is not sent.
		final String contents = chatInput.getText().toString().trim();
		if (contents.isEmpty() || authorities == null || !isAble(authorities.chat)) {
			return;
		}
		StreamingApi.requestSendChat(streamingId, contents).execute(getContext(), new RequestListener<ChattingMessage>() {
			@Override
			public void onSuccess(@NonNull ChattingMessage message) {
				chatInput.setText("");
				// Polling may have brought the message already.
				loadChats();
			}

			@Override
			public void onFailure(@NonNull PlugError error) {
				Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Appends messages newer than lastMessageId and moves the marker to the last new one. Called
	 * after binding, after each poll that finds the stream still running, and after sending a
	 * chat.
	 */
	private void loadChats() {
		StreamingApi.requestChats(streamingId, lastMessageId).execute(getContext(), new RequestListener<StreamingApi.ChatsResponse>() {
			@Override
			public void onSuccess(@NonNull StreamingApi.ChatsResponse response) {
				for (ChattingMessage message : response.messages) {
					// Answers of two loads may overlap.
					if (!shownMessageIds.add(message.streamingMessageId)) {
						continue;
					}
					chatAdapter.add(message);
					lastMessageId = message.streamingMessageId;
				}
			}
		});
	}

	private void poll() {
		StreamingApi.requestPolling(streamingId).execute(getContext(), new RequestListener<StreamingPollingResponse>() {
			@Override
			public void onSuccess(@NonNull StreamingPollingResponse response) {
				if (destroyed) {
					return;
				}
				// Each part of the answer is applied only when present, so a partial answer keeps
				// the other values.
				if (response.title != null) {
					title = response.title;
					titleView.setText(title);
				}
				if (response.count != null) {
					watching = response.count.cv;
				}
				if (response.oliveStat != null) {
					viewCount = response.oliveStat.pv;
				}
				updateCounts();
				postUpdate();
				// When the stream ends, polling stops here and is not rescheduled; showEnded also
				// clears any pending task.
				if (response.streamingStatus != null && response.streamingStatus.status().isFinished()) {
					showEnded(response.streamingStatus.message);
					return;
				}
				loadChats();
				handler.postDelayed(pollTask, POLLING_INTERVAL_MILLIS);
			}

			@Override
			public void onFailure(@NonNull PlugError error) {
				// A failed poll is retried after the same interval unless the view is gone.
				if (!destroyed) {
					handler.postDelayed(pollTask, POLLING_INTERVAL_MILLIS);
				}
			}
		});
	}

	/**
	 * A video sends nothing. A live stream posts a new Streaming holding the id used for matching
	 * and the current title, viewCount and likeCount.
	 */
	private void postUpdate() {
		if (!live) {
			return;
		}
		StreamingsResponse.Streaming item = new StreamingsResponse.Streaming();
		item.streamingId = streamingId;
		item.title = title;
		item.viewCount = viewCount;
		item.likeCount = likeCount;
		postEvent(new StreamEvent.Update(item));
	}

	/**
	 * Used for a stream found finished at load, with the default text, and for an end reported by
	 * polling, with the server's message when it has one.
	 */
	private void showEnded(String message) {
		handler.removeCallbacks(pollTask);
		videoView.stopPlayback();
		statusView.setText(TextUtils.isEmpty(message) ? getString(R.string.streaming_ended) : message);
		statusView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// destroyed is set first so that any answer arriving after this point backs off.
		destroyed = true;
		handler.removeCallbacks(pollTask);
		videoView.stopPlayback();
		likeView.hide();
		// joined is cleared before leaving so that leave is sent only once.
		if (joined) {
			joined = false;
			leave();
		}
		super.onDestroyView();
	}

	/**
	 * The answer is not used and no failure handler is given.
	 */
	private void leave() {
		StreamingApi.requestLeave(streamingId).execute(getContext(), new RequestListener<Response>() {
			@Override
			public void onSuccess(@NonNull Response response) {
			}
		});
	}
}
