/*
 * Turns a StreamerSettings and the current screen size into the settings for one RTMP publish, and
 * hands them to the publisher as RTMPOptions through toRtmpOptions. The video takes the
 * resolution's size on the screen's shorter edge and scales the other edge by the screen's aspect
 * ratio; both edges are then rounded up to a multiple of 16. Only the stream URL, width, height
 * and video bitrate travel through a Parcel, while the audio and video constants stay fixed in the
 * class.
 */
package com.naver.plug.cafe.ui.streaming.publish.publisher;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build.VERSION_CODES;
import android.os.Parcel;
import android.os.Parcelable;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.ui.streaming.streamer.StreamerSettings;
import com.naver.vapp.broadcast.publisher.RTMPPublisher;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class PublisherConfigure implements Parcelable {


	static final String audioMimeType = "audio/mp4a-latm";
	static final int audioSampleRate = 44100;
	static final int audioChannels = 1;
	static final int audioBitrate = 1024 * 128;
	static final int audioBufferSize = 1024;


	static final String videoMimeType = "video/avc";
	static final int videoFramerate = 30;
	static final int videoKeyFrameInterval = 2;

	final String streamUrl;

	final int videoWidth;
	final int videoHeight;
	final int videoBitrate;

	public PublisherConfigure(StreamerSettings streamerSettings) {
		streamUrl = streamerSettings.streamUrl;

		StreamerSettings.VideoResolution resolution = streamerSettings.resolution;

		Point displaySize = GlinkSdk.getScreen().getSize();
		if (GlinkSdk.isLandscape()) {
			// Multiplication runs before the integer division. For example, a 1920x1080 landscape
			// screen at size 480 gives 480*1920/1080 = 853, which rounds up to 864, for 864x480.
			this.videoWidth = alignTo16(resolution.size * displaySize.x / displaySize.y);
			this.videoHeight = alignTo16(resolution.size);
		} else {
			this.videoWidth = alignTo16(resolution.size);
			this.videoHeight = alignTo16(resolution.size * displaySize.y / displaySize.x);
		}
		videoBitrate = resolution.bitRate;
	}

	private int alignTo16(int x) {
		// Rounds up to the next multiple of 16, so 853 becomes 864 and 480 stays 480.
		return x % 16 == 0 ? x : (x / 16 + 1) * 16;
	}

	RTMPPublisher.RTMPOptions toRtmpOptions() {
		RTMPPublisher.RTMPOptions options = new RTMPPublisher.RTMPOptions();
		options.v_width = videoWidth;
		options.v_height = videoHeight;
		options.v_framerate = videoFramerate;
		options.v_bitrate = videoBitrate;
		options.v_keyFrameInterval = videoKeyFrameInterval;

		options.a_sampleRate = audioSampleRate;
		options.a_channels = audioChannels;
		// The sample size is set directly to 16. The audio mime type, bitrate and buffer size
		// constants are not copied into the options.
		options.a_sampleSize = 16;

		return options;
	}


	/**
	 * Reads the fields in the same order that writeToParcel writes them, so any new field must be
	 * added at the same position in both methods.
	 */
	protected PublisherConfigure(Parcel in) {
		streamUrl = in.readString();
		videoWidth = in.readInt();
		videoHeight = in.readInt();
		videoBitrate = in.readInt();
	}

	public static final Creator<PublisherConfigure> CREATOR = new Creator<PublisherConfigure>() {
		@Override
		public PublisherConfigure createFromParcel(Parcel in) {
			return new PublisherConfigure(in);
		}

		@Override
		public PublisherConfigure[] newArray(int size) {
			return new PublisherConfigure[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(streamUrl);
		dest.writeInt(videoWidth);
		dest.writeInt(videoHeight);
		dest.writeInt(videoBitrate);
	}
}
