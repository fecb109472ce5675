package com.naver.plug.cafe.ui.streaming.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.naver.plug.cafe.api.streaming.AuthorizeResponse;
import com.naver.plug.cafe.api.streaming.ChattingMessage;
import com.naver.plug.cafe.api.streaming.StreamingKeyResponse;
import com.naver.plug.cafe.api.streaming.StreamingResponse;
import com.naver.plug.cafe.ui.streaming.StreamingReportFragment;
import com.naver.plug.cafe.ui.streaming.publish.publisher.PublisherConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class StreamerSettingsTest {

	@Test
	public void timeIsUpAtTheCafesActiveTime() {
		AuthorizeResponse authorize = new AuthorizeResponse();
		authorize.publishActiveTime = 2;
		StreamerSettings settings = new StreamerSettings(authorize);
		settings.addElapsed(1999);
		assertFalse(settings.isPublishTimeUp());
		settings.addElapsed(1);
		assertTrue(settings.isPublishTimeUp());
		assertTrue(new StreamerSettings(new AuthorizeResponse()).isPublishTimeUp());
	}

	/** Written, read back and written again, each gives the same bytes. */
	@Test
	public void parcelsRoundTrip() {
		Gson gson = new Gson();
		ChattingMessage message = gson.fromJson("{streamingMessageId:'m1',streamingMessageType:'text',nickName:'Moss',"
				+ "userId:'user3',contents:'hi',own:true,profileImageUrl:'p'}", ChattingMessage.class);
		StreamingResponse live = gson.fromJson("{qualities:[{defaultVideo:true,qualityId:'480',title:'480p',url:'u'}],"
				+ "authority:{chat:{able:true},like:{able:false,errorMessage:'Sign in'},report:null}}", StreamingResponse.class);
		StreamerSettings settings = new StreamerSettings(gson.fromJson("{publishActiveTime:60,selfCamera:true}", AuthorizeResponse.class));
		settings.applyStreamingKey(gson.fromJson("{streamUrl:'rtmp://h/live/k',streamingId:'new1',streamKey:'k'}", StreamingKeyResponse.class));
		settings.addElapsed(1500);
		settings.setRunning(true);
		Parcel configure = Parcel.obtain();
		configure.writeString("rtmp://h/live/k");
		configure.writeInt(368);
		configure.writeInt(640);
		configure.writeInt(1228800);
		configure.setDataPosition(0);

		roundTrip(message, ChattingMessage.CREATOR::createFromParcel);
		roundTrip(live.qualities.get(0), StreamingResponse.Quality.CREATOR::createFromParcel);
		roundTrip(live.authority, StreamingResponse.Authorities.CREATOR::createFromParcel);
		roundTrip(settings, StreamerSettings.CREATOR::createFromParcel);
		roundTrip(PublisherConfigure.CREATOR.createFromParcel(configure), PublisherConfigure.CREATOR::createFromParcel);
		roundTrip(StreamingReportFragment.Report.newChattingReport("s4", message), StreamingReportFragment.Report.CREATOR::createFromParcel);
		roundTrip(StreamingReportFragment.Report.newStreamingReport("s4"), StreamingReportFragment.Report.CREATOR::createFromParcel);
	}

	private static <T extends Parcelable> void roundTrip(T value, Function<Parcel, T> creator) {
		byte[] written = marshall(value);
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(written, 0, written.length);
		parcel.setDataPosition(0);
		assertArrayEquals(written, marshall(creator.apply(parcel)));
		parcel.recycle();
	}

	private static byte[] marshall(Parcelable value) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}
}
