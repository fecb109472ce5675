/*
 * Stand-in for the native RTMP broadcast library: accepts the encoder options and the stream URL,
 * hands out an input surface for the captured screen and reports start, info, stop and error to
 * the listener registered with RTMPListener. It encodes and sends nothing.
 */
package com.naver.vapp.broadcast.publisher;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class RTMPPublisher {

	public static class RTMPOptions {
		public int v_width;
		public int v_height;
		public int v_framerate;
		public int v_bitrate;
		public int v_keyFrameInterval;

		public int a_sampleRate;
		public int a_channels;
		public int a_sampleSize;
	}

	private final RTMPOptions options;
	private SurfaceTexture texture;
	private Surface inputSurface;
	private boolean publishing;

	public RTMPPublisher(RTMPOptions options) {
		this.options = options;
	}

	/**
	 * The surface the video encoder reads from, sized to the options.
	 */
	public synchronized Surface getInputSurface() {
		if (inputSurface == null) {
			texture = new SurfaceTexture(0);
			texture.setDefaultBufferSize(options.v_width, options.v_height);
			inputSurface = new Surface(texture);
		}
		return inputSurface;
	}

	/**
	 * Reports CONNECTING, then either FAILED_CONNECT for a URL that is not rtmp:// or CONNECTED
	 * and start.
	 */
	public void start(String url) {
		RTMPListener.RTMPEventListener listener = RTMPListener.get();
		if (listener != null) listener.onInfo(RTMPListener.INFO_CONNECTING, 0);
		if (url == null || !url.startsWith("rtmp://") || options.v_width <= 0 || options.v_height <= 0) {
			if (listener != null) listener.onError(RTMPListener.ERROR_FAILED_CONNECT);
			return;
		}
		synchronized (this) {
			publishing = true;
		}
		if (listener != null) {
			listener.onInfo(RTMPListener.INFO_CONNECTED, options.v_bitrate);
			listener.onStart();
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void setAudioMute(boolean mute) {
	}

	public void stop() {
		boolean wasPublishing;
		synchronized (this) {
			wasPublishing = publishing;
			publishing = false;
			if (inputSurface != null) {
				inputSurface.release();
				texture.release();
				inputSurface = null;
			}
		}
		RTMPListener.RTMPEventListener listener = RTMPListener.get();
		if (wasPublishing && listener != null) listener.onStop();
	}
}
