/*
 * Click handler for the header's board name: it opens the menu picker at the fragment's current
 * menu and switches the fragment to the picked menu.
 */
package com.naver.plug.moot.ui.articles;

import android.view.View;

import com.naver.plug.cafe.ui.articles.MenuSelector;
import com.naver.plug.cafe.util.SafeClickListener;

class BoardSelectorClickListener extends SafeClickListener {
    final MootArticlesFragmentView fragment;

    BoardSelectorClickListener(MootArticlesFragmentView fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSafeClick(View v) {
        MenuSelector.show(fragment.getContext(), fragment.menuId, menu -> fragment.setMenuId(menu.getMenuId()));
    }
}
