/*
 * Platform dialog base that drops the title in onCreate. adjustDialogLayout sizes the window to
 * the scaler's dialogWidth, with a height that wraps the content.
 */
package com.naver.plug.cafe.ui.parent.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.naver.glink.android.sdk.GlinkSdk;

/**
 * A platform DialogFragment without a title bar, as wide as the SDK's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Gives the dialog's window the SDK's dialog width; call it once the dialog is shown (onStart).
     */
    protected void adjustDialogLayout() {
        // Before the dialog exists, or when it has no window, nothing is resized.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setLayout(GlinkSdk.getScaler().dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
