/*
 * Fills one post row. The constructor looks up the three text views once, and each bind sets them
 * from a Post, colouring search hits in the title.
 */
package com.naver.plug.moot.ui.articles.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.moot.model.Post.Post;

import java.util.Locale;

/**
 * A post row: title, writer, comment and like counts.
 */
public class ArticleViewHolder {
    final TextView title;
    final TextView writer;
    final TextView counts;

    public ArticleViewHolder(View view) {
        title = (TextView) view.findViewById(R.id.post_title);
        writer = (TextView) view.findViewById(R.id.post_writer);
        counts = (TextView) view.findViewById(R.id.post_counts);
    }

    /**
     * Every occurrence of the keyword in the title, in any case, takes the theme colour; a null or
     * empty keyword highlights nothing.
     */
    public void bind(Context context, Post post, String searchKeyword) {
        SpannableString text = new SpannableString(post.title);
        if (!TextUtils.isEmpty(searchKeyword)) {
            // Both sides are lowered with Locale.ROOT, so the match ignores case in the same way
            // whatever the device locale.
            String lowerTitle = post.title.toLowerCase(Locale.ROOT);
            String lowerKeyword = searchKeyword.toLowerCase(Locale.ROOT);
            // Each search resumes after the end of the last hit, so hits never overlap: keyword
            // "aa" in "aaaa" colours 0–2 and 2–4, then indexOf from 4 returns -1 and the loop
            // ends.
            for (int at = lowerTitle.indexOf(lowerKeyword); at >= 0; at = lowerTitle.indexOf(lowerKeyword, at + lowerKeyword.length())) {
                // A new span is needed for every hit, because setting the same span object again
                // would move it rather than add a second one.
                text.setSpan(new ForegroundColorSpan(GlinkSdk.getTheme().primaryColor), at, at + lowerKeyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        title.setText(text);
        writer.setText(post.writerName);
        // The string resource takes two format arguments, the comment count first and the like
        // count second.
        counts.setText(context.getString(R.string.moot_post_counts, post.commentCount, post.likeCount));
    }
}
