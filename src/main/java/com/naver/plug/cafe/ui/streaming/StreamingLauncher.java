/*
 * Decides whether streaming and publishing are allowed from the mode, sign-in and the cafe's
 * cached live authority, and opens the streamer screen through TabManager.
 */
package com.naver.plug.cafe.ui.streaming;

import android.content.Context;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.streaming.streamer.StreamerFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;

public class StreamingLauncher {

	/**
	 * Streaming belongs to the cafe; the global (lounge) mode has none.
	 */
	public static boolean isStreamingEnabled() {
		return !GlinkSdk.isGlobal();
	}

	/**
	 * A signed-in user may publish when the cafe grants live broadcasting.
	 */
	public static boolean canPublish() {
		// Only the cached response is read, and no request is made here; while nothing is cached,
		// publishing is refused.
		Responses.CafeInfoResponse cafe = ApiRequests.forStreamingCafeRequest.getCachedResponse();
		return isStreamingEnabled() && LoginHelper.getInstance().isLogin(GlinkSdk.getContext()) && cafe != null && cafe.liveAuthority;
	}

	/**
	 * Opens the streamer screen; clearHistory first drops the screens stacked on the current tab.
	 */
	public static void startPublisher(Context context, boolean clearHistory) {
		if (clearHistory) {
			// History is cleared before opening, so the new streamer screen itself is not cleared.
			TabManager.clearHistory();
		}
		TabManager.open(StreamerFragmentView.newInstance(context), StreamerFragmentView.TAG);
	}
}
