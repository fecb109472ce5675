/*
 * Draws animated likes on a transparent surface placed above the window. addLike appends a Like to
 * a shared list while holding that list's lock and wakes the AnimationThread. The thread is
 * created each time the surface is created, and hide stops it, including when the surface is
 * destroyed. surfaceChanged records the size in static fields, and each new Like starts from a
 * point offset from the bottom-right corner. pendingCount limits ordinary likes, while special
 * likes skip the limit.
 */
package com.naver.plug.cafe.ui.streaming.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.naver.plug.cafe.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class LikeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Ordinary likes are refused once pendingCount is above this value: at 30 one more is accepted
     * and the count becomes 31, and at 31 further ones are dropped.
     */
    private static final int MAX_PENDING_COUNT = 30;
    /**
     * Shared with the animation thread; addLike holds this list's lock while appending.
     */
    List<Like> likes = new ArrayList<>();
    private AnimationThread animationThread;
    /**
     * Only raised in this class; addLike resets it to zero first if it has gone negative.
     */
    int pendingCount;

    /**
     * Static, so every instance shares the size from the latest surfaceChanged call.
     */
    static int surfaceWidth;
    static int surfaceHeight;
    private boolean smallMode;

    public LikeSurfaceView(Context context) {
        super(context);
        init();
    }

    public LikeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LikeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LikeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        // Together with the translucent format, this puts the surface above the window and leaves
        // undrawn pixels see-through.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        smallMode = false;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A new thread is created for each surface creation; surfaceDestroyed quits it through
            // hide.
            animationThread = new AnimationThread(this);
            animationThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        Log.d("devlog", "devlog surfaceChanged width " + surfaceWidth + " height " + surfaceHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hide();
    }

    public void addLike(boolean isSpecial) {
        synchronized(likes) {
            if (!isSpecial) {
                if (pendingCount > MAX_PENDING_COUNT) return;
            }

            pendingCount = pendingCount < 0 ? 0 : pendingCount;
            pendingCount += isSpecial ? 0 : 1;

            // Start point in pixels: 50dp left of and 80dp above the bottom-right corner normally,
            // or 5dp and 8dp in small mode.
            likes.add(new Like(
                    getResources(),
                    surfaceWidth - DisplayUtil.dpToPx(smallMode ? 5.0F : 50.0F),
                    surfaceHeight - DisplayUtil.dpToPx(smallMode ? 8.0F : 80.0F),
                    isSpecial,
                    smallMode));
            notifyAnimationThread();
        }
    }

    private void notifyAnimationThread() {
        try {
            if (animationThread != null) {
                // Object.notify must be called while holding the thread's own monitor.
                synchronized (animationThread) {
                    animationThread.notify();
                }
            }
        } catch (Exception e) {
        }
    }

    public void hide() {
        setVisibility(GONE);

        if (animationThread != null) {
            animationThread.quit();
        }
    }

    public void setSmallMode(boolean reduced) {
        smallMode = reduced;
    }
}
