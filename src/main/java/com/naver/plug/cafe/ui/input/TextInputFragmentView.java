/*
 * Keeps one text input per PlugStateRegistry on screen. create binds a new input to the shared
 * registry. show attaches the input to the SDK's content view and records it in SHOWN, and hide
 * detaches it and drops the record. The send button passes the current text to the OnSendListener.
 * isInputShown answers from SHOWN, and the registry is notified whenever that answer changes.
 */
package com.naver.plug.cafe.ui.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugStateRegistry;
import com.naver.plug.cafe.util.KeyboardUtil;
import com.naver.plug.cafe.util.SafeClickListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A one-line text input with a send button, shown at the bottom of the SDK's content over the
 * current screen. Showing and hiding it notifies the PlugStateRegistry.
 */
@SuppressLint("ViewConstructor")
public class TextInputFragmentView extends FrameLayout {
    /** The input shown for each registry (at most one). */
    private static final Map<PlugStateRegistry, TextInputFragmentView> SHOWN = new WeakHashMap<>();

    public interface OnSendListener {
        void onSend(String text);
    }

    /**
     * The registry this input reports to, and also its key in SHOWN.
     */
    private final PlugStateRegistry registry;
    private final EditText editText;
    private final ImageView staffIcon;
    private OnSendListener sendListener;

    /**
     * Private, so every input is made through create and bound to the single registry instance.
     */
    private TextInputFragmentView(Context context, PlugStateRegistry registry) {
        super(context);
        this.registry = registry;
        LayoutInflater.from(context).inflate(R.layout.view_text_input, this, true);
        editText = (EditText) findViewById(R.id.text_input_edit);
        staffIcon = (ImageView) findViewById(R.id.text_input_staff_icon);
        findViewById(R.id.text_input_send).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (sendListener != null) {
                    // The text is sent untrimmed; trimming is left to the listener.
                    sendListener.onSend(editText.getText().toString());
                }
            }
        });
        // The input starts hidden and detached, and nothing shows before show.
        setVisibility(View.GONE);
    }

    public static TextInputFragmentView create(Context context) {
        return new TextInputFragmentView(context, PlugStateRegistry.getInstance());
    }

    public static boolean isInputShown(PlugStateRegistry registry) {
        // Keys are weak, so a registry no longer referenced elsewhere drops out of the map.
        return SHOWN.containsKey(registry);
    }

    public void setOnSendListener(OnSendListener sendListener) {
        this.sendListener = sendListener;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getStaffIcon() {
        return staffIcon;
    }

    /**
     * Another shown input is hidden first, so one input at a time is on screen.
     */
    public void show() {
        // Hiding the other input first also drops it from SHOWN and notifies the registry before
        // this one takes its place.
        TextInputFragmentView other = SHOWN.get(registry);
        if (other != null && other != this) {
            other.hide();
        }
        // show may run again on an input already attached; it is added to the content only once.
        if (getParent() == null) {
            ViewGroup content = PlugFragmentManager.getInstance().getContentView();
            content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setVisibility(View.VISIBLE);
        editText.requestFocus();
        // The cursor goes to the end of any prefilled text, as when a comment is edited.
        editText.setSelection(editText.getText().length());
        KeyboardUtil.showKeyboard(getContext(), editText);
        // Recorded only once the input is visible, then the registry is notified so listeners see
        // it as shown.
        SHOWN.put(registry, this);
        registry.notifyChanged();
    }

    public void hide() {
        KeyboardUtil.hideKeyboard(editText);
        setVisibility(View.GONE);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Only the input recorded for the registry clears the record, so hiding an input that
        // another has replaced notifies nobody, and a second hide does nothing more.
        if (SHOWN.get(registry) == this) {
            SHOWN.remove(registry);
            registry.notifyChanged();
        }
    }
}
