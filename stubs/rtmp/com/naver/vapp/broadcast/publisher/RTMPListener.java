/*
 * Stand-in for the native RTMP broadcast library's event hub: a plain Java class holding the one
 * listener the app registers. RTMPPublisher (the stand-in) reports its start, info, stop and
 * error events through it.
 */
package com.naver.vapp.broadcast.publisher;

public class RTMPListener {

	public static final int INFO_CONNECTING = 0;
	public static final int INFO_CONNECTED = 1;
	public static final int ERROR_FAILED_CONNECT = 0;

	public interface RTMPEventListener {
		void onStart();

		void onStop();

		void onInfo(int info, int param);

		void onError(int error);
	}

	private static RTMPEventListener listener;

	public static synchronized void registerListener(RTMPEventListener eventListener) {
		listener = eventListener;
	}

	static synchronized RTMPEventListener get() {
		return listener;
	}
}
