/*
 * Supplies board records to the article list. Board 0 is built locally with a localised name and
 * handed back before load returns. Any other number is fetched from the lounge in the settings and
 * handed back when the answer arrives.
 */
package com.naver.plug.moot.ui.articles;

import android.content.Context;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.model.Board;

/**
 * Gets a board of the lounge by its number. Board 0 is the list of all posts, which the server
 * has no board for.
 */
class BoardLoader {

    interface OnBoardLoadedListener {
        void onBoardLoaded(Board board);
    }

    /**
     * A failed request calls nothing back, so the header keeps what it shows.
     */
    static void load(Context context, int boardId, final OnBoardLoadedListener listener) {
        // Board 0 needs no request, so the listener runs synchronously and the record's boardNo
        // keeps its default of 0.
        if (boardId == 0) {
            Board allPosts = new Board();
            allPosts.boardName = context.getString(R.string.moot_all_posts);
            listener.onBoardLoaded(allPosts);
            return;
        }
        // Only a successful answer reaches the listener, which gets the parsed board's data as it
        // is.
        MootRequests.requestBoard(GlinkSdk.getSettings().getLoungeId(), boardId,
                response -> listener.onBoardLoaded(response.data), error -> {
                });
    }
}
