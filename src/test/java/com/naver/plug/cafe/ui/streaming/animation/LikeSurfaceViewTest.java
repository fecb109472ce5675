/*
 * Checks that ordinary likes queue only up to 31 pending, while a like added with true still
 * enters the list without raising the pending count.
 */
package com.naver.plug.cafe.ui.streaming.animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LikeSurfaceViewTest {

	@Test
	public void ordinaryLikesStopQueueingPastThePendingLimit() {
		LikeSurfaceView view = new LikeSurfaceView(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 40; i++) {
			view.addLike(false);
		}
		assertEquals(31, view.pendingCount);
		view.addLike(true);
		assertEquals(31, view.pendingCount);
		assertEquals(32, view.likes.size());
	}
}
