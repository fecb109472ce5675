/*
 * Wires click listeners onto the list screens' buttons. Back returns through TabManager. Write
 * opens a write screen only once the user is signed in. Both buttons use SafeClickListener.
 * openWrite picks the global or the cafe write screen and opens it under the tag "write".
 */
package com.naver.plug.cafe.ui.articles;

import android.content.Context;
import android.view.View;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.moot.ui.write.MootWriteFragmentView;

/**
 * The back and write buttons of the article lists (cafe menus and lounge boards).
 */
public class ArticleButtons {

    /**
     * Passing false for visible makes the button GONE, so it takes no space; the listener is set
     * either way.
     */
    public static void setupBackButton(View backButton, boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                TabManager.goBack();
            }
        });
    }

    /**
     * onClick runs on every tap; the write screen opens once the user is signed in (a signed-out
     * user is asked to sign in first and the screen opens after it).
     */
    public static void setupWriteButton(View writeButton, final int menuId, final Runnable onClick) {
        writeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The callback runs before the sign-in check, so it fires even when the user then
                // declines to sign in.
                if (onClick != null) {
                    onClick.run();
                }
                final Context context = v.getContext();
                if (LoginHelper.getInstance().isLogin(context)) {
                    openWrite(context, menuId);
                    return;
                }
                // A signed-out user gets a sign-in prompt, and the write screen opens only when
                // the callback reports ok; false leaves nothing opened.
                LoginHelper.getInstance()
                        .builder(context, ok -> {
                            if (ok) {
                                openWrite(context, menuId);
                            }
                        })
                        .setMessage(context.getString(R.string.need_login), null)
                        .show();
            }
        });
    }

    static void openWrite(Context context, int menuId) {
        // Global mode opens the Moot write screen and otherwise the cafe one; both get the same
        // menuId and the same tag.
        if (GlinkSdk.isGlobal()) {
            TabManager.open(MootWriteFragmentView.newInstance(context, menuId), "write");
        } else {
            TabManager.open(WriteFragmentView.newInstance(context, menuId), "write");
        }
    }
}
