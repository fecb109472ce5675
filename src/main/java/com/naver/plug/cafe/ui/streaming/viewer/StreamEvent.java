/*
 * Carries a live stream's refreshed title and counts from the viewer to the list screens, which
 * match it to their rows by streamingId.
 */
package com.naver.plug.cafe.ui.streaming.viewer;

import com.naver.plug.cafe.api.streaming.StreamingsResponse;

/**
 * Bus events from the viewer to the screens that list streams.
 */
public class StreamEvent {

	/**
	 * The viewer's fresh title and counts of a live stream, keyed by streamingId.
	 */
	public static class Update {
		public final StreamingsResponse.Streaming item;

		public Update(StreamingsResponse.Streaming item) {
			this.item = item;
		}
	}
}
