/*
 * A Like is built from the touch point and drawn by AnimationThread on each frame. draw works out
 * position and alpha from the time since the first draw. It returns false once DURATION_MILLIS
 * have passed, so the thread drops the like.
 */
package com.naver.plug.cafe.ui.streaming.animation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.naver.glink.android.sdk.R;

import java.util.Random;

/**
 * One heart floating up from its start point, drifting sideways and fading out.
 */
class Like {
    private static final long DURATION_MILLIS = 2000;
    private static final Random RANDOM = new Random();

    private final Bitmap bitmap;
    private final float startX;
    private final float startY;
    private final float rise;
    private final float drift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    Like(Resources resources, int startX, int startY, boolean isSpecial, boolean smallMode) {
        Bitmap art = BitmapFactory.decodeResource(resources, isSpecial ? R.drawable.streaming_like_special : R.drawable.streaming_like);
        // Small mode halves the art's width and scales to a square of that side; for example, 64
        // px art gives 32.
        int size = art.getWidth() / (smallMode ? 2 : 1);
        this.bitmap = smallMode ? Bitmap.createScaledBitmap(art, size, size, true) : art;
        // The offsets centre the heart on the touch point: a touch at (300, 500) with 64 px art
        // puts the top-left corner at (268, 468).
        this.startX = startX - size / 2f;
        this.startY = startY - size / 2f;
        // Small mode rises a shorter way; each heart sways by its own amount.
        this.rise = startY * (smallMode ? 0.4f : 0.7f);
        // drift lies between -size and size, for example up to 64 px either way for 64 px art.
        this.drift = size * (RANDOM.nextFloat() - 0.5f) * 2;
    }

    /**
     * Draws the heart at its place for now; false once its time is over.
     */
    boolean draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The clock starts at the first draw, not at construction, so a heart waiting for its
        // first frame loses none of its time.
        if (startTime == 0) {
            startTime = now;
        }
        float progress = (now - startTime) / (float) DURATION_MILLIS;
        if (progress >= 1f) {
            return false;
        }
        // One full sine sway over the lifetime. At 500 ms progress is 0.25, so x is startX +
        // drift, y is startY - rise/4 and alpha is 191.
        float x = startX + (float) Math.sin(progress * Math.PI * 2) * drift;
        float y = startY - rise * progress;
        paint.setAlpha((int) (255 * (1f - progress)));
        canvas.drawBitmap(bitmap, x, y, paint);
        return true;
    }
}
