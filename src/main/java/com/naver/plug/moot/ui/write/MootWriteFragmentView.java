/*
 * Reuses the shared write screen for the lounge. The inherited subject and content fields, and the
 * menu id holding the board, are sent through MootRequests.write. On success the keyboard is
 * hidden, the screen is closed and a PostWrittenEvent is posted. On failure the inherited
 * showError gets the error.
 */
package com.naver.plug.moot.ui.write;

import android.content.Context;

import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.KeyboardUtil;
import com.naver.plug.moot.api.request.MootRequests;

/**
 * Writes a post in a board of the lounge: the article write screen, posting to the lounge.
 */
public class MootWriteFragmentView extends WriteFragmentView {

    public MootWriteFragmentView(Context context) {
        super(context);
    }

    public static MootWriteFragmentView newInstance(Context context, int boardNo) {
        MootWriteFragmentView fragment = new MootWriteFragmentView(context);
        // The board number goes in the first argument of arguments(...), and submit later posts to
        // menuId.
        fragment.setArguments(arguments(boardNo, -1, null, null));
        return fragment;
    }

    /**
     * The server checks the post; its refusal is shown and the screen stays open.
     */
    @Override
    protected void submit() {
        // Subject and content are trimmed before sending, so leading and trailing whitespace never
        // reaches the server.
        MootRequests.write(menuId, subjectEdit.getText().toString().trim(), contentEdit.getText().toString().trim(),
                response -> {
                    KeyboardUtil.hideKeyboard(this);
                    close();
                    // The post number is narrowed from long to int for the event, so a number
                    // above Integer.MAX_VALUE would wrap.
                    postEvent(new PostWrittenEvent(response.data.boardNo, (int) response.data.getPostNo()));
                }, this::showError);
    }

    /**
     * Posted after a post was written; subscribers of WriteFragmentView.WriteEvent get it too.
     * menuId and boardNo both hold the post's board.
     */
    public static class PostWrittenEvent extends WriteFragmentView.WriteEvent {
        public int boardNo;

        public PostWrittenEvent(int boardNo, int postNo) {
            super(boardNo, postNo);
            this.boardNo = boardNo;
        }
    }
}
