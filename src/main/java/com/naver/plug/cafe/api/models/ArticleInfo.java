/*
 * Article answer that can refresh itself. reload sends the article request built from this
 * object's articleId. On success it copies every other field from the answer into this same
 * object, so anyone holding the reference sees the new values. The copy happens later, inside the
 * listener; nothing changes on failure, and the caller is never told when the reload has ended.
 */
package com.naver.plug.cafe.api.models;

import android.support.annotation.NonNull;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.requests.ArticleRequests;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;

/**
 * A loaded article with the reader's rights on it.
 */
public class ArticleInfo extends Response {
    public int articleId;
    public int menuId;
    public int likeCount;
    public int commentCount;
    public int cafeMemberLevel;
    public boolean liked;
    public boolean isWriter;
    public boolean isLikeable;
    public boolean isCommentWritable;
    public String subject;
    public String content;
    public String writerId;
    public String writerName;
    public String commentAuthDesc;
    public String likeAuthDesc;
    public long writeDate;

    /**
     * Fetches the article again and takes over its values.
     */
    public void reload() {
        // Runs on the application context, so it does not need the Activity, but that context is
        // null before the first start.
        ArticleRequests.loadArticle(articleId).execute(GlinkSdk.getContext(), new RequestListener<ArticleInfo>() {
            @Override
            public void onSuccess(@NonNull ArticleInfo info) {
                // articleId is not copied, because it is the key the request was built from.
                menuId = info.menuId;
                likeCount = info.likeCount;
                commentCount = info.commentCount;
                cafeMemberLevel = info.cafeMemberLevel;
                liked = info.liked;
                isWriter = info.isWriter;
                isLikeable = info.isLikeable;
                isCommentWritable = info.isCommentWritable;
                subject = info.subject;
                content = info.content;
                writerId = info.writerId;
                writerName = info.writerName;
                commentAuthDesc = info.commentAuthDesc;
                likeAuthDesc = info.likeAuthDesc;
                writeDate = info.writeDate;
            }
        });
    }
}
