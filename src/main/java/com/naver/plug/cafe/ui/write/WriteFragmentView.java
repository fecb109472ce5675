/*
 * A screen for writing an article. newInstance packs the menu id, article id and any starting
 * subject and content into arguments; readArguments takes back the ids, and onViewCreated fills
 * the two text fields from the same arguments and wires the back and submit buttons. submit picks
 * edit or write by the article id and runs the request with a progress view and a network check.
 * On success it closes the screen and posts a WriteEvent carrying the ids from the server's
 * answer; a failure only shows a toast and leaves the screen open.
 */
package com.naver.plug.cafe.ui.write;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.util.KeyboardUtil;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;

/**
 * Writes a new article in a menu, or edits one when an article id is given.
 */
public class WriteFragmentView extends PlugFragmentView {
    private static final String ARG_MENU_ID = "com.naver.glink.ARG_MENU_ID";
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    private static final String ARG_SUBJECT = "com.naver.glink.ARG_SUBJECT";
    private static final String ARG_CONTENT = "com.naver.glink.ARG_CONTENT";

    protected int menuId;
    /**
     * -1 marks a new article; isEdit treats any id of 0 or less the same way.
     */
    private int articleId = -1;
    protected EditText subjectEdit;
    protected EditText contentEdit;

    public WriteFragmentView(Context context) {
        super(context);
    }

    public static WriteFragmentView newInstance(Context context, int menuId) {
        // Passing -1 and null texts makes isEdit false and leaves both fields empty.
        return newInstance(context, menuId, -1, null, null);
    }

    public static WriteFragmentView newInstance(Context context, int menuId, int articleId, String subject, String content) {
        WriteFragmentView fragment = new WriteFragmentView(context);
        fragment.setArguments(arguments(menuId, articleId, subject, content));
        return fragment;
    }

    protected static Bundle arguments(int menuId, int articleId, String subject, String content) {
        Bundle args = new Bundle();
        args.putInt(ARG_MENU_ID, menuId);
        args.putInt(ARG_ARTICLE_ID, articleId);
        args.putString(ARG_SUBJECT, subject);
        args.putString(ARG_CONTENT, content);
        return args;
    }

    @Override
    public void readArguments(Bundle arguments) {
        super.readArguments(arguments);
        if (arguments != null) {
            // A missing menu id reads as 0 and a missing article id as -1, which means a new
            // article.
            menuId = arguments.getInt(ARG_MENU_ID);
            articleId = arguments.getInt(ARG_ARTICLE_ID, -1);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_write, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectEdit = (EditText) view.findViewById(R.id.write_subject);
        contentEdit = (EditText) view.findViewById(R.id.write_content);
        if (getArguments() != null) {
            // setText with a null string leaves the field empty, as for a new article.
            subjectEdit.setText(getArguments().getString(ARG_SUBJECT));
            contentEdit.setText(getArguments().getString(ARG_CONTENT));
        }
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

    boolean isEdit() {
        return articleId > 0;
    }

    protected void submit() {
        String subject = subjectEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // Edit sends only the article id and write only the menu id: with articleId 42, article 42
        // is edited whatever menuId holds.
        Request<ArticleInfo> request = isEdit() ? ArticleRequests.edit(articleId, subject, content)
                : ArticleRequests.write(menuId, subject, content);
        // Request keeps only the application context of getContext, not the screen itself.
        request.showProgress(true).checkNetworkConnected(true).execute(getContext(), new RequestListener<ArticleInfo>() {
            @Override
            public void onSuccess(@NonNull ArticleInfo response) {
                KeyboardUtil.hideKeyboard(WriteFragmentView.this);
                close();
                // The event carries the ids from the server's answer, so a new article's id,
                // unknown before the call, reaches whoever handles WriteEvent.
                postEvent(new WriteEvent(response.menuId, response.articleId));
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                // The message is the server's, or the network error text when there was no
                // connection or the answer could not be read.
                Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posted after an article was written or edited.
     */
    public static class WriteEvent {
        public int menuId;
        public int articleId;

        public WriteEvent(int menuId, int articleId) {
            this.menuId = menuId;
            this.articleId = articleId;
        }
    }
}
