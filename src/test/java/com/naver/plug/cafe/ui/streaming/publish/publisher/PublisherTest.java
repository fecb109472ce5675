/*
 * Runs screen broadcasting end to end under Robolectric. The streamer screen asks for capture
 * permission, and the test answers with a fake projection grant. The service intents the app
 * starts are replayed by hand into a service controller, and private fields of the service are
 * read by reflection to check what the publisher was configured with and when it is released. A
 * third test checks how the video size follows the screen and the chosen resolution.
 */
package com.naver.plug.cafe.ui.streaming.publish.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.streaming.AuthorizeResponse;
import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;
import com.naver.plug.cafe.ui.streaming.publish.PublishService;
import com.naver.plug.cafe.ui.streaming.streamer.StreamerSettings;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.vapp.broadcast.publisher.RTMPListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PublisherTest {

	@Test
	public void createButtonPublishesScreenUntilTimeUp() throws Exception {
		TestHost host = TestHost.start(false);
		host.signIn();
		TabManager.select(Tab.Type.STREAMING);
		host.idle();
		host.top().findViewById(R.id.create_streaming).performClick();
		host.idle();
		View streamer = host.top();
		// One click on the resolution button is expected to land on 360p.
		streamer.findViewById(R.id.streamer_resolution).performClick();
		assertEquals("360p", ((TextView) streamer.findViewById(R.id.streamer_resolution)).getText().toString());
		((TextView) streamer.findViewById(R.id.streamer_title)).setText("Ranked grind");
		streamer.findViewById(R.id.streamer_start).performClick();
		host.idle();

		// Start launches the capture permission screen for a result; the grant is delivered back
		// with that same request code so the helper routes it to the waiting caller.
		ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
		ActivityResultHelper.onActivityResult(capture.requestCode, Activity.RESULT_OK, projectionGrant());
		// Robolectric only records started services, so the recorded intent is fed into a
		// controller that creates the service and runs onStartCommand; each later command uses the
		// next start id.
		ServiceController<PublishService> service = Robolectric.buildService(PublishService.class, nextService()).create().startCommand(0, 1);
		RtmpPublisher publisher = (RtmpPublisher) field(service.get(), "publisher");
		// 360p on a 1080x1920 portrait screen
		assertEquals(368, publisher.options.v_width);
		assertEquals(640, publisher.options.v_height);
		assertEquals(1024 * 1200, publisher.options.v_bitrate);

		streamer.findViewById(R.id.streamer_audio).performClick();
		Intent mute = nextService();
		// Each control click on the streamer screen sends a new service intent, which must be
		// delivered before it takes effect.
		assertTrue(mute.getBooleanExtra("com.naver.glink.extra.AUDIO_MUTE_ON", false));
		service.withIntent(mute).startCommand(0, 2);
		streamer.findViewById(R.id.streamer_pause).performClick();
		assertEquals("Resume", ((TextView) streamer.findViewById(R.id.streamer_pause)).getText().toString());
		service.withIntent(nextService()).startCommand(0, 3);

		// the seeded cafe allows an hour
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
		host.idle();
		assertTrue(ShadowToast.showedToast("The broadcast time limit has been reached."));
		// The intent sent once time is up makes the service stop itself and drop its publisher.
		service.withIntent(nextService()).startCommand(0, 4);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(field(service.get(), "publisher"));
		host.stop();
	}

	@Test
	public void captureEndsWhenThePublisherStopsByItself() throws Exception {
		TestHost host = TestHost.start(false);
		// Skips the UI and starts the service directly with a default configuration.
		PublisherConfigure configure = new PublisherConfigure(new StreamerSettings(new AuthorizeResponse()));
		PublishService.start(host.activity, configure, 480, Activity.RESULT_OK, projectionGrant());
		ServiceController<PublishService> service = Robolectric.buildService(PublishService.class, nextService()).create().startCommand(0, 1);
		assertNotNull(field(service.get(), "mediaProjection"));
		// the library reports a stop of its own (a lost connection)
		((RTMPListener.RTMPEventListener) field(service.get(), "rtmpListener")).onStop();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying the stopped service is what releases the media projection.
		service.destroy();
		assertNull(field(service.get(), "mediaProjection"));
		host.stop();
	}

	@Test
	public void videoSizeFollowsScreenAndResolution() {
		TestHost host = TestHost.start(false);
		StreamerSettings settings = new StreamerSettings(new AuthorizeResponse());
		settings.resolution = StreamerSettings.VideoResolution.NORMAL;
		PublisherConfigure portrait = new PublisherConfigure(settings);
		assertEquals(480, portrait.videoWidth);
		assertEquals(864, portrait.videoHeight);
		// The bitrate is read from the options built from the configuration, not from the
		// configuration itself.
		assertEquals(1024 * 1600, portrait.toRtmpOptions().v_bitrate);

		// The configuration reads the screen when it is built, so the same settings object gives
		// the landscape size once the qualifiers change.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		settings.resolution = StreamerSettings.VideoResolution.HIGH;
		PublisherConfigure landscape = new PublisherConfigure(settings);
		assertEquals(1280, landscape.videoWidth);
		assertEquals(720, landscape.videoHeight);
		host.stop();
	}

	private static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/**
	 * Reads a private field by name from the target's own class; inherited fields are not found
	 * this way.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** What the capture permission screen answers with: the token of a granted projection. */
	private static Intent projectionGrant() {
		Binder binder = new Binder();
		// The proxy answers asBinder with the binder, any boolean method with true, any int method
		// with 0, and everything else with null.
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
						method.getName().equals("asBinder") ? binder
								: method.getReturnType() == boolean.class ? Boolean.TRUE
								: method.getReturnType() == int.class ? 0 : null);
		// Attaching the proxy as the binder's local interface lets code that reads the extra get
		// the proxy back in process instead of going through IPC.
		binder.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// Stored under the key the platform reads the projection token from.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		return new Intent().putExtras(extras);
	}
}
