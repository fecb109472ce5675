/*
 * Exercises utility and model classes on input built inside each test: touch interception in a
 * layout, image saving, sizing, rotation and scaling, device lists and keys for video loading, and
 * parcelling of chat messages. Each test builds what it needs with Robolectric or the Android
 * graphics classes and checks the results directly. No state is shared between tests except the
 * temporary folder rule.
 */
package com.naver.plug.cafe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.naver.plug.cafe.api.streaming.ChattingMessage;
import com.naver.plug.cafe.ui.widget.TouchInterceptLayout;
import com.naver.plug.moot.api.request.video.VideoLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/**
 * Parts that need neither the host nor the stub server, on input made here.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfContainedPartsTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, and the saved JPEG is
     * written there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void touchInterceptLayoutLeavesTouchesInsideARegisteredViewToIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchInterceptLayout layout = new TouchInterceptLayout(activity);
        View child = new View(activity);
        layout.addView(child);
        // The child spans 10 to 50 on both axes, so the point (20, 20) falls inside it and (100,
        // 100) falls outside.
        child.layout(10, 10, 50, 50);
        layout.addInterceptView(child);
        MotionEvent inside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0);
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);

        // Before setInterceptable(true) the layout intercepts nothing, even outside the registered
        // view.
        assertFalse(layout.onInterceptTouchEvent(outside));
        layout.setInterceptable(true);
        assertFalse(layout.onInterceptTouchEvent(inside));
        assertTrue(layout.onInterceptTouchEvent(outside));

        // on screen 100 px down (below a toolbar): the event comes in the layout's own coordinates
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        screen.addView(layout);
        layout.layout(0, 100, 200, 300);
        child.layout(10, 10, 50, 50);
        int[] at = new int[2];
        layout.getLocationOnScreen(at);
        // The event is built at screen coordinates, then shifted back by the layout's on-screen
        // position, which gives (20, 20) relative to the layout. It must still count as inside the
        // child although the layout sits 100 px down.
        MotionEvent onChild = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0);
        onChild.offsetLocation(-at[0], -at[1]);
        assertFalse(layout.onInterceptTouchEvent(onChild));
    }

    @Test
    public void imageHelperSavesMeasuresScalesAndJudgesImages() throws Exception {
        // A 1000 px side against a 300 px target gives a sample size of 2. A side already under
        // the target gives 1, meaning no subsampling.
        assertEquals(2, ImageHelper.calculateSampleSize(1000, 300));
        assertEquals(1, ImageHelper.calculateSampleSize(100, 300));

        Bitmap black = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        String path = ImageHelper.saveBitmap(black, new File(folder.getRoot(), "a.jpg").getAbsolutePath(), 90);
        assertTrue(new File(path).length() > 0);
        assertEquals(new Point(400, 200), ImageHelper.getImageSize(path));

        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, ImageHelper.getExifRotation(path));
        // With a 90 degree rotation recorded, the reported size swaps width and height although
        // the pixels stay 400 by 200.
        assertEquals(new Point(200, 400), ImageHelper.getImageSize(path));
        // Passing true applies the rotation, so the decoded bitmap is upright at 200 by 400, with
        // its longer side equal to the 400 passed in.
        Bitmap upright = ImageHelper.decodeScaledBitmap(path, 400, true);
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());

        // Passing false ignores the rotation, so the 400 by 200 pixels scale to 100 by 50 and keep
        // their 2:1 ratio.
        Bitmap scaled = ImageHelper.decodeScaledBitmap(path, 100, false);
        assertNotNull(scaled);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        assertTrue(ImageHelper.isDarkImage(scaled));
        Bitmap white = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        assertFalse(ImageHelper.isDarkImage(white));
    }

    @Test
    public void videoLoaderListsDevicesAndComparesKeys() {
        // The manufacturer and first model set here are on the blacklist, which also turns off
        // still shots. Changing only the model turns still shots back on.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("2013022 Mi");
        assertTrue(VideoLoader.isBlacklistedDevice());
        assertFalse(VideoLoader.isStillShotSupported());
        assertFalse(VideoLoader.isWhitelistedDevice());
        ShadowBuild.setModel("Mi 9");
        assertTrue(VideoLoader.isStillShotSupported());

        VideoLoader.VideoKey parts = new VideoLoader.VideoKey("12", "ab");
        assertEquals("x", new VideoLoader.VideoKey("x").getKey());
        // A key built from parts joins a fixed prefix and the parts with hyphens. A key built from
        // one string is that string unchanged.
        assertEquals("v-12-ab", parts.getKey());
        // Equality compares the joined key string. A key given the joined text directly equals the
        // one built from parts, while a key of only the first part does not.
        assertTrue(parts.equals(new VideoLoader.VideoKey("v-12-ab")));
        assertFalse(parts.equals(new VideoLoader.VideoKey("12")));

        Parcel parcel = Parcel.obtain();
        parts.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading starts at position 0 after the write, and the restored key keeps both its joined
        // string and its separate parts.
        VideoLoader.VideoKey copy = VideoLoader.VideoKey.CREATOR.createFromParcel(parcel);
        assertEquals("v-12-ab", copy.getKey());
        assertEquals("ab", copy.getParts()[1]);
        assertTrue(parts.equals(copy));
        assertSame(VideoLoader.getInstance(), VideoLoader.getInstance());
    }

    @Test
    public void deletedChatMessageStaysDeletedWhenCopiedOrParcelled() {
        ChattingMessage message = new ChattingMessage();
        message.contents = "gone";
        message.deleted = true;
        message.userId = "user2";
        // copy() must carry the deleted flag, and the parcel round trip must carry it along with
        // the sender and the contents.
        assertTrue(message.copy().deleted);

        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ChattingMessage restored = ChattingMessage.CREATOR.createFromParcel(parcel);
        assertTrue(restored.deleted);
        assertEquals("user2", restored.userId);
        assertEquals("gone", restored.contents);
    }
}
