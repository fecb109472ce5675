/*
 * The constructor builds the library publisher from configure's options. start registers a stop
 * for when the capture ends, routes the MediaProjection into the publisher's input surface through
 * a virtual display, and begins sending. virtualDisplay marks the started state: start sets it and
 * stop clears it, and pause, resume and stop leave the display alone when it is null.
 */
package com.naver.plug.cafe.ui.streaming.publish.publisher;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;

import com.naver.vapp.broadcast.publisher.RTMPPublisher;

/**
 * Mirrors the captured screen into the RTMP library's encoder surface and publishes it to the
 * configured stream URL. Pausing detaches the surface, so no frames are sent meanwhile.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class RtmpPublisher {
	private final PublisherConfigure configure;
	private final MediaProjection mediaProjection;
	private final int screenDensity;
	final RTMPPublisher.RTMPOptions options;
	final RTMPPublisher rtmp;
	private VirtualDisplay virtualDisplay;

	public RtmpPublisher(Context context, PublisherConfigure configure, MediaProjection mediaProjection, int screenDensity) {
		this.configure = configure;
		this.mediaProjection = mediaProjection;
		this.screenDensity = screenDensity;
		this.options = configure.toRtmpOptions();
		this.rtmp = new RTMPPublisher(options);
	}

	public void start() {
		// The system may end the capture (e.g. the user revokes it); publishing ends with it.
		mediaProjection.registerCallback(new MediaProjection.Callback() {
			@Override
			public void onStop() {
				stop();
			}
		}, new Handler(Looper.getMainLooper()));
		// The display is sized to the options' video width and height and draws into the
		// publisher's input surface.
		virtualDisplay = mediaProjection.createVirtualDisplay(RtmpPublisher.class.getSimpleName(),
				options.v_width, options.v_height, screenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rtmp.getInputSurface(), null, null);
		rtmp.start(configure.streamUrl);
	}

	public void pause() {
		if (virtualDisplay != null) {
			// The virtual display stays alive; only its output surface is taken away until resume.
			virtualDisplay.setSurface(null);
		}
		rtmp.pause();
	}

	public void resume() {
		if (virtualDisplay != null) {
			virtualDisplay.setSurface(rtmp.getInputSurface());
		}
		rtmp.resume();
	}

	public void mute(boolean on) {
		rtmp.setAudioMute(on);
	}

	public void stop() {
		// A second stop, such as the projection's onStop after an explicit stop, does nothing.
		if (virtualDisplay == null) {
			return;
		}
		// Frames stop reaching the input surface before the publisher stops.
		virtualDisplay.release();
		virtualDisplay = null;
		rtmp.stop();
	}
}
