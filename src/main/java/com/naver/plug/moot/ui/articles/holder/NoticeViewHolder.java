/*
 * Fills a notice row: the title view is looked up once when the holder is built and is set from
 * post.title on each bind.
 */
package com.naver.plug.moot.ui.articles.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.moot.model.Post.Post;

/**
 * A notice row: just the title.
 */
public class NoticeViewHolder {
    final TextView title;

    public NoticeViewHolder(View view) {
        title = (TextView) view.findViewById(R.id.notice_title);
    }

    public void bind(Context context, Post post) {
        title.setText(post.title);
    }
}
