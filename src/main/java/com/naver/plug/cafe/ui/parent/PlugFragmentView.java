/*
 * Gives the SDK's screens overridable life-cycle hooks with empty defaults. It also holds helpers
 * every screen shares: error toasts, string lookups, posting on the bus, and closing through
 * PlugFragmentManager. Subclasses override createView to supply content and readArguments to read
 * the Bundle. onResume and onPause pair the bus registration, so a subclass that overrides either
 * must call super.
 */
package com.naver.plug.cafe.ui.parent;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;

/**
 * A screen of the SDK: a View with a fragment-like life cycle, driven by PlugFragmentManager.
 * <p>
 * Order on showing: onAttach and onCreate (once per instance), createView (its result is added to
 * this view), onViewCreated, onStart, onResume. On removal: onPause, onStop, onDestroyView, and
 * a later add creates the view again and ends with onVisible. While resumed the screen is
 * registered on the bus, so its @Subscribe methods receive events.
 */
public class PlugFragmentView extends FrameLayout {
    /**
     * Read by onCreate; it must be set before onCreate runs, or readArguments receives null.
     */
    private Bundle arguments;

    public PlugFragmentView(Context context) {
        super(context);
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
        // A subclass that overrides onCreate keeps argument reading only by calling super.
        readArguments(getArguments());
    }

    public void readArguments(Bundle arguments) {
    }

    /**
     * The screen's content; null for none.
     */
    public View createView(LayoutInflater inflater) {
        return null;
    }

    /**
     * Adds the created content to this view, filling it.
     */
    public void setContentView(View content) {
        // Each call adds one more child; the list screen adds its message area over this content
        // afterwards.
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        // Registered here and unregistered in onPause, so a paused screen misses the events posted
        // meanwhile.
        BusProvider.register(this);
    }

    public void onVisible() {
    }

    public void onPause() {
        BusProvider.unregister(this);
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    /**
     * Loads the screen's content again.
     */
    public void refresh() {
    }

    /**
     * Takes this screen away, as back does when it is the last one opened.
     */
    public void close() {
        PlugFragmentManager.getInstance().close(this);
    }

    public void showError(PlugError error) {
        // The base shows errors as a long toast with the server's message; list screens show them
        // inline instead.
        Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_LONG).show();
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    public CharSequence formatString(int resId, Object... args) {
        // args fill the resource's format placeholders.
        return getContext().getString(resId, args);
    }

    public void postEvent(Object event) {
        BusProvider.post(event);
    }
}
