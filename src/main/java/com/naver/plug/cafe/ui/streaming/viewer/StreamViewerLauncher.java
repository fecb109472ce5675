/*
 * Opens the viewer dialog for a live stream or a video by id. Both use the same TAG, and the live
 * flag decides whether the viewer joins and polls.
 */
package com.naver.plug.cafe.ui.streaming.viewer;

import android.content.Context;

public class StreamViewerLauncher {

	public static void startLive(Context context, String streamingId) {
		StreamViewerFragmentView.newInstance(context, streamingId, true).show(StreamViewerFragmentView.TAG);
	}

	public static void startVideo(Context context, String streamingId) {
		StreamViewerFragmentView.newInstance(context, streamingId, false).show(StreamViewerFragmentView.TAG);
	}
}
