package com.naver.plug.moot.ui.write;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.cafe.util.KeyboardUtil;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.moot.api.request.MootRequests;

/**
 * Writes a post in a board of the lounge.
 */
public class MootWriteFragmentView extends PlugFragmentView {
    private static final String ARG_BOARD_NO = "com.naver.glink.ARG_BOARD_NO";

    private int boardNo;
    private EditText titleEdit;
    private EditText contentEdit;

    public MootWriteFragmentView(Context context) {
        super(context);
    }

    public static MootWriteFragmentView newInstance(Context context, int boardNo) {
        MootWriteFragmentView fragment = new MootWriteFragmentView(context);
        Bundle args = new Bundle();
        args.putInt(ARG_BOARD_NO, boardNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void readArguments(Bundle arguments) {
        super.readArguments(arguments);
        boardNo = arguments.getInt(ARG_BOARD_NO);
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_write, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.write_subject);
        contentEdit = (EditText) view.findViewById(R.id.write_content);
        view.findViewById(R.id.back).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                KeyboardUtil.hideKeyboard(v);
                close();
            }
        });
        view.findViewById(R.id.write_submit).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });
    }

    /**
     * The server checks the post; its refusal is shown and the screen stays open.
     */
    void submit() {
        MootRequests.write(boardNo, titleEdit.getText().toString().trim(), contentEdit.getText().toString().trim(),
                response -> {
                    KeyboardUtil.hideKeyboard(this);
                    close();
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
