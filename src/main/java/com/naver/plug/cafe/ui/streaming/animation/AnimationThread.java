/*
 * LikeSurfaceView shares its likes list and pendingCount with this thread, both guarded by the
 * list's lock. run waits in wait() while the list is empty; otherwise it draws a frame and sleeps
 * FRAME_MILLIS. quit ends the loop from another thread.
 */
package com.naver.plug.cafe.ui.streaming.animation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import java.util.Iterator;

/**
 * Draws the likes of a LikeSurfaceView frame by frame and waits while there are none. A finished
 * like leaves the list and lowers the view's pending count.
 */
class AnimationThread extends Thread {
    /**
     * About 60 frames a second; the real interval is this plus the time a frame takes to draw.
     */
    private static final long FRAME_MILLIS = 16;

    private final LikeSurfaceView view;
    private final SurfaceHolder holder;
    /**
     * volatile because quit writes it from another thread while run reads it.
     */
    private volatile boolean running = true;

    AnimationThread(LikeSurfaceView view) {
        super("LikeAnimation");
        this.view = view;
        this.holder = view.getHolder();
    }

    @Override
    public void run() {
        while (running) {
            boolean idle;
            synchronized (view.likes) {
                idle = view.likes.isEmpty();
            }
            if (idle) {
                synchronized (this) {
                    try {
                        // A like added after the check above notified before this wait, so it is checked
                        // again here, under the lock its notify takes.
                        if (running && view.likes.isEmpty()) wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // After waking, the loop checks running and the list again before drawing.
                continue;
            }
            drawFrame();
            try {
                sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void drawFrame() {
        Canvas canvas = holder.lockCanvas();
        // There is no canvas while the surface is not ready. The frame is skipped, but hearts
        // already drawn keep ageing by the clock.
        if (canvas == null) {
            return;
        }
        try {
            // Wipes the previous frame to full transparency before drawing.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            synchronized (view.likes) {
                Iterator<Like> iterator = view.likes.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().draw(canvas)) {
                        iterator.remove();
                        // Lowered under the same lock, once for each finished heart.
                        view.pendingCount--;
                    }
                }
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    void quit() {
        running = false;
        // notify under the monitor wakes a run blocked in wait(); a thread in sleep reads running
        // after that sleep ends.
        synchronized (this) {
            notify();
        }
    }
}
