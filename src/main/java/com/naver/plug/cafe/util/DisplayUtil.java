/*
 * Pixel sizing and spacer rows for list screens.
 */
package com.naver.plug.cafe.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /**
     * dp to pixels with the display's density, rounded: 6dp at density 2 gives 12px.
     */
    public static int dpToPx(float dp) {
        // Resources.getSystem gives the system's display metrics, so no Context is needed; 1.5dp
        // at density 3 gives 4.5, rounded to 5px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * An empty row of the given height for a list's header or footer. It takes its own clicks, so
     * touching it never reaches the list's item click.
     */
    public static View createSpacerView(Context context, ListView listView, int heightPx, int colorRes) {
        View spacer = new View(context);
        // List rows take AbsListView.LayoutParams: the width fills the list and the height is the
        // given pixels.
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightPx));
        spacer.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        spacer.setClickable(true);
        return spacer;
    }
}
