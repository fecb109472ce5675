/*
 * Makes a PlugFragmentView act as a dialog. show adds it through a transaction, and dismiss and
 * cancel close it through the manager and then call notifyRemoved. The dismissed flag makes
 * onDismiss run once per showing, and show clears the flag again. Layout comes from one lazily
 * built WindowManager.LayoutParams, which applyWindowParams adjusts. Each layout turns those
 * parameters into FrameLayout params and a dim background.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.naver.plug.cafe.ui.parent.PlugFragmentView;

/**
 * A dialog screen: a dimmed overlay over the whole SDK with the content laid out by its window
 * parameters (centered and wrapping its content by default). It takes every touch, so nothing
 * under it is reached; a touch outside the anchor view cancels it when that is turned on.
 * dismiss() and cancel() take it away, and onDismiss follows once whichever way it goes, also
 * when the manager removes it.
 */
public class DialogFragmentView extends PlugFragmentView implements DialogInterface {
    /**
     * Built on first use by getWindowParam and kept, so changes made by applyWindowParams carry
     * into later layouts.
     */
    private WindowManager.LayoutParams windowParams;
    private View content;
    private boolean canceledOnTouchOutside;
    private View touchAnchor;
    /**
     * True once onDismiss has run for the current showing.
     */
    private boolean dismissed;

    public DialogFragmentView(Context context) {
        super(context);
    }

    /**
     * Adds this dialog over the SDK's screens; the tag finds it again through
     * PlugFragmentManager.findFragmentByTag.
     */
    public void show(String tag) {
        // Clearing the flag lets a dialog that is shown again report its next dismissal.
        dismissed = false;
        PlugFragmentManager.getInstance().beginTransaction().add(this, tag).commit();
    }

    @Override
    public void dismiss() {
        // The dialog is closed before it notifies, so onDismiss runs with it already gone; a
        // second dismiss no longer calls onDismiss.
        PlugFragmentManager.getInstance().close(this);
        notifyRemoved();
    }

    /**
     * Dismisses the dialog as not confirmed; subclasses tell the two apart by what ran before.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * Called once after the dialog is gone.
     */
    public void onDismiss(DialogInterface dialog) {
    }

    void notifyRemoved() {
        if (!dismissed) {
            dismissed = true;
            onDismiss(this);
        }
    }

    /**
     * With cancel on, a touch that ends outside the anchor view (the content when null) cancels.
     */
    public void setCanceledOnTouchOutside(boolean cancel, View anchor) {
        canceledOnTouchOutside = cancel;
        touchAnchor = anchor;
    }

    /**
     * Subclasses set the size, gravity and dim of the dialog here.
     */
    protected void applyWindowParams(WindowManager.LayoutParams params) {
    }

    public WindowManager.LayoutParams getWindowParam() {
        if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams();
            // Defaults: both sides wrap the content, the dialog is centered, and the screen behind
            // is dimmed at 0.6.
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.gravity = Gravity.CENTER;
            windowParams.dimAmount = 0.6f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        return windowParams;
    }

    /**
     * Hides the dialog without taking it away, or shows it again.
     */
    public void setDialogVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setContentView(View content) {
        this.content = content;
        // The content is placed with params from layoutWindow, which also sets the dim background.
        addView(content, layoutWindow());
    }

    /**
     * A configuration change lays the dialog out again with its window parameters.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only content still attached to this view is laid out again; before setContentView
        // nothing changes.
        if (content != null && content.getParent() == this) {
            content.setLayoutParams(layoutWindow());
        }
    }

    private LayoutParams layoutWindow() {
        WindowManager.LayoutParams params = getWindowParam();
        // Subclass adjustments run on every layout, against the same object, so they should set
        // values rather than add to them.
        applyWindowParams(params);
        boolean dim = (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
        // dimAmount maps to alpha: 0.6 * 255 = 153, so the overlay is black at alpha 153, and it
        // is clear without FLAG_DIM_BEHIND.
        setBackgroundColor(dim ? Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0) : Color.TRANSPARENT);
        // NO_GRAVITY falls back to CENTER, so the content is centered rather than put in the
        // top-left corner; width and height carry over as they are.
        return new LayoutParams(params.width, params.height,
                params.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : params.gravity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the point where the finger lifts counts, so a drag that ends outside cancels even
        // if it began inside.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && canceledOnTouchOutside
                && !isInside(touchAnchor != null ? touchAnchor : content, event)) {
            cancel();
        }
        // Returning true for every event keeps touches from reaching the screens under the dialog.
        return true;
    }

    private boolean isInside(View view, MotionEvent event) {
        // A missing or detached anchor counts as outside, so with cancel on, every touch that
        // lifts cancels.
        if (view == null || view.getParent() == null) {
            return false;
        }
        Rect bounds = new Rect();
        view.getDrawingRect(bounds);
        // The anchor's rectangle is mapped into this view's coordinates, the same ones the event's
        // x and y use.
        offsetDescendantRectToMyCoords(view, bounds);
        return bounds.contains((int) event.getX(), (int) event.getY());
    }
}
