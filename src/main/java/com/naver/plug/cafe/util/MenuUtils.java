/*
 * Builds, fills and shows a popup menu anchored to a view in a single call.
 */
package com.naver.plug.cafe.util;

import android.view.View;
import android.widget.PopupMenu;

public final class MenuUtils {
    private MenuUtils() {
    }

    /**
     * Shows the menu resource as a popup at the anchor; the caller may still hide items of the
     * returned menu.
     */
    public static PopupMenu showPopupMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(menuRes);
        // The listener gets each chosen item; returning true from it marks the click handled.
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
        return popupMenu;
    }
}
