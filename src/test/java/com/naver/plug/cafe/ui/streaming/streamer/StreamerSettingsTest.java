/*
 * Checks the publish time limit: with an active time of 2, the settings are not up after 1999
 * elapsed and are up at 2000, and settings built from a fresh response are up at once.
 */
package com.naver.plug.cafe.ui.streaming.streamer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.plug.cafe.api.streaming.AuthorizeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
