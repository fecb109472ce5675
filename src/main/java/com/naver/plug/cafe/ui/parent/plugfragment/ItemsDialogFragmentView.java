/*
 * Holds only ItemSelectedEvent; the private constructor keeps the holder from being built, and the
 * tag tells subscribers which dialog the choice came from.
 */
package com.naver.plug.cafe.ui.parent.plugfragment;

/**
 * The choice made in an items dialog, posted on the bus.
 */
public final class ItemsDialogFragmentView {
    private ItemsDialogFragmentView() {
    }

    public static class ItemSelectedEvent {
        /** The tag the dialog was shown with. */
        public String tag;
        /** The chosen item's text. */
        public String item;

        public ItemSelectedEvent(String tag, String item) {
            this.tag = tag;
            this.item = item;
        }
    }
}
