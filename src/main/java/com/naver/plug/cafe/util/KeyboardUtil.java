/*
 * Shows or hides the soft keyboard through InputMethodManager; both do nothing when the service is
 * missing.
 */
package com.naver.plug.cafe.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardUtil {
    private KeyboardUtil() {
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The field takes focus first, since the keyboard is shown for the focused view.
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes by the window token of the given view, so any view in the same window
            // serves; flag 0 sets no extra condition.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
