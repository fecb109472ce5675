/*
 * A RelativeLayout that, once setInterceptable(true) is called, takes over each touch gesture from
 * its children unless the touch falls inside the on-screen area of a registered view. Registered
 * views are kept in a list that addInterceptView and removeInterceptView maintain, and the list is
 * emptied when the layout leaves its window.
 */
package com.naver.plug.cafe.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TouchInterceptLayout extends RelativeLayout {

    /**
     * Views whose on-screen bounds let touches pass through to children; addInterceptView keeps
     * duplicates out.
     */
    private ArrayList<View> interceptViews;
    /**
     * Defaults to false, so nothing is intercepted until setInterceptable(true) is called.
     */
    private boolean interceptable;

    public TouchInterceptLayout(Context context) {
        super(context);
        initViews();
    }

    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TouchInterceptLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchInterceptLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Every constructor calls this, so the list exists before any add, remove or touch.
     */
    private void initViews() {
        interceptViews = new ArrayList<>();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptable) return false;

        for (int i=0; i< interceptViews.size(); i++) {
            if (isInsideView(interceptViews.get(i), (int)ev.getRawX(), (int)ev.getRawY())) {
                return false;
            }
        }
        return true;
    }

    public void setInterceptable(boolean isInterceptable) {
        interceptable = isInterceptable;
    }

    private boolean isInsideView(View v, int x, int y) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Edges are inclusive: a view at x 100 with width 50 matches touches from 100 through 150.
        if (x < location[0] || x > location[0] + v.getWidth() || y < location[1] || y > location[1] + v.getHeight()) {
            return false;
        }
        return true;
    }

    public void addInterceptView(View v) {
        if (interceptViews.contains(v)) return;
        interceptViews.add(v);
    }

    public void removeInterceptView(View v) {
        interceptViews.remove(v);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Registered views have to be added again if the layout is attached to a window once more.
        interceptViews.clear();
        super.onDetachedFromWindow();
    }
}
