/*
 * Fetches the menu list and shows it as a single-choice dialog with the current menu checked. In
 * global mode the list comes from the lounge's boards, and otherwise from the cafe's menus. A
 * failed fetch shows the server's message in a long toast instead. Picking an entry closes the
 * dialog and passes the chosen Menu to the listener.
 */
package com.naver.plug.cafe.ui.articles;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.model.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a menu of the cafe, or in global mode a board of the lounge (shown as a Menu).
 */
public class MenuSelector {

    public interface OnMenuSelectedListener {
        void onMenuSelected(Menu menu);
    }

    public static void show(final Context context, final int currentMenuId, final OnMenuSelectedListener listener) {
        if (GlinkSdk.isGlobal()) {
            MootRequests.requestBoards(GlinkSdk.getSettings().getLoungeId(), response -> {
                List<Menu> menus = new ArrayList<>();
                // A null board list yields an empty dialog rather than an error.
                if (response.data != null) {
                    for (Board board : response.data) {
                        // Board numbers are cast to int to fit Menu, and the board name becomes
                        // the menu name.
                        menus.add(new Menu((int) board.getBoardNo(), board.getBoardName()));
                    }
                }
                showMenus(context, menus, currentMenuId, listener);
            }, error -> showFailure(context, error));
            return;
        }

        ArticleRequests.menus().execute(context, new RequestListener<Responses.MenusResponse>() {
            @Override
            public void onSuccess(@NonNull Responses.MenusResponse response) {
                // The cafe's list is passed on as is; showMenus reads its size, so it must not be
                // null.
                showMenus(context, response.menus, currentMenuId, listener);
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                showFailure(context, error);
            }
        });
    }

    private static void showMenus(Context context, final List<Menu> menus, int currentMenuId,
                                  final OnMenuSelectedListener listener) {
        String[] names = new String[menus.size()];
        // -1 leaves no entry checked when currentMenuId isn't in the list; if several entries
        // match, the last one is checked.
        int checked = -1;
        for (int i = 0; i < menus.size(); i++) {
            names[i] = menus.get(i).getMenuName();
            if (menus.get(i).getMenuId() == currentMenuId) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.menu_list_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // which indexes names, and names shares its order with menus, so it picks the
                    // matching Menu.
                    dialog.dismiss();
                    listener.onMenuSelected(menus.get(which));
                })
                .show();
    }

    private static void showFailure(Context context, PlugError error) {
        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show();
    }
}
