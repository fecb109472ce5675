/*
 * Holds the state of one streaming session. This covers the user's choices (title, camera, audio,
 * screen recording, resolution), the stream identifiers, and the time published so far. The
 * constructor sets the defaults from an AuthorizeResponse. applyStreamingKey later fills the
 * streaming id, key and URL. addElapsed adds to the elapsed total, which isPublishTimeUp compares
 * with the allowed publish time and formatElapsed renders for display. All fields, including
 * running and the elapsed total, round-trip through a Parcel in one fixed order.
 */
package com.naver.plug.cafe.ui.streaming.streamer;

import android.os.Parcel;
import android.os.Parcelable;

import com.naver.plug.cafe.api.streaming.AuthorizeResponse;
import com.naver.plug.cafe.api.streaming.StreamingKeyResponse;
import com.naver.plug.cafe.util.TimeFormatter;

import java.util.concurrent.TimeUnit;

public class StreamerSettings implements Parcelable {

	public enum VideoResolution {
		/**
		 * size is the pixel count that PublisherConfigure puts on the screen's shorter edge, and
		 * bitRate becomes the video bitrate. For example, HIGH gives 720 and 2,048,000.
		 */
		HIGH("720p", 720, 1024 * 2000),
		NORMAL("480p", 480, 1024 * 1600),
		LOW("360p", 360, 1024 * 1200);

		final String displayName;
		public final int size;
		public final int bitRate;


		VideoResolution(String displayName, int size, int bitRate) {
			this.displayName = displayName;
			this.size = size;
			this.bitRate = bitRate;
		}
	}

	public String title = "";
	public boolean selfCamera;
	private int publishActiveTime;
	public boolean audioEnabled;
	public boolean cameraEnabled;
	public boolean screenRecording;
	public VideoResolution resolution;

	public String streamingId;
	public String streamKey;
	public String streamUrl;
	public String thumbnailUrl;
	public String callbackUrl;
	private long elapsedMillis;
	private boolean running;

	/**
	 * Audio starts on, the camera starts on only when selfCamera is set, and the resolution starts
	 * at NORMAL. The streaming id, key and URL stay null until applyStreamingKey runs.
	 */
	public StreamerSettings(AuthorizeResponse authorizeResponse) {
		selfCamera = authorizeResponse.selfCamera;
		publishActiveTime = authorizeResponse.publishActiveTime;
		audioEnabled = true;

		cameraEnabled = selfCamera;

		resolution = VideoResolution.NORMAL;
	}

	void applyStreamingKey(StreamingKeyResponse response) {
		streamingId = response.streamingId;
		streamKey = response.streamKey;
		streamUrl = response.streamUrl;
	}

	public boolean getRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	boolean isPublishTimeUp() {
		// publishActiveTime is in seconds and elapsedMillis is in milliseconds. A limit of 3600
		// means the time is up at 3,600,000 ms, and a limit of 0 means the time is up at once.
		return elapsedMillis >= TimeUnit.SECONDS.toMillis(publishActiveTime);
	}

	void addElapsed(long elapsed) {
		elapsedMillis += elapsed;
	}

	String formatElapsed() {
		// The long is cast to int before formatting, which wraps past Integer.MAX_VALUE
		// milliseconds (about 24.8 days).
		return TimeFormatter.format((int) elapsedMillis);
	}

	/**
	 * Must mirror writeToParcel field for field. Booleans come back from single bytes, where any
	 * nonzero value counts as true.
	 */
	protected StreamerSettings(Parcel in) {
		title = in.readString();
		selfCamera = in.readByte() != 0;
		publishActiveTime = in.readInt();
		audioEnabled = in.readByte() != 0;
		cameraEnabled = in.readByte() != 0;
		screenRecording = in.readByte() != 0;
		streamingId = in.readString();
		streamKey = in.readString();
		streamUrl = in.readString();
		thumbnailUrl = in.readString();
		callbackUrl = in.readString();
		elapsedMillis = in.readLong();
		running = in.readByte() != 0;
		// Written last, as a Serializable enum, and cast back to VideoResolution.
		resolution = (VideoResolution) in.readSerializable();
	}

	public static final Creator<StreamerSettings> CREATOR = new Creator<StreamerSettings>() {
		@Override
		public StreamerSettings createFromParcel(Parcel in) {
			return new StreamerSettings(in);
		}

		@Override
		public StreamerSettings[] newArray(int size) {
			return new StreamerSettings[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeByte((byte) (selfCamera ? 1 : 0));
		dest.writeInt(publishActiveTime);
		dest.writeByte((byte) (audioEnabled ? 1 : 0));
		dest.writeByte((byte) (cameraEnabled ? 1 : 0));
		dest.writeByte((byte) (screenRecording ? 1 : 0));
		dest.writeString(streamingId);
		dest.writeString(streamKey);
		dest.writeString(streamUrl);
		dest.writeString(thumbnailUrl);
		dest.writeString(callbackUrl);
		dest.writeLong(elapsedMillis);
		dest.writeByte((byte) (running ? 1 : 0));
		dest.writeSerializable(resolution);
	}
}
