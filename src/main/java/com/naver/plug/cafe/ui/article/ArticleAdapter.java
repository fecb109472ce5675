/*
 * Feeds one list view for either an article or one comment's replies, chosen by isTopLevel. Row
 * positions are derived each time from three things: whether the head item (articleInfo or
 * parentComment) is set, whether prevPage is above zero, and the comments list. getCount,
 * getItemViewType and getItem all compute the head rows the same way, so they must change
 * together. Server answers arrive through setComments, addComment, removeComment, updateComment
 * and applyUpdate, which edit the list and counts in place and then call notifyDataSetChanged.
 * Three holders build the row views and send taps back to the fragment.
 */
package com.naver.plug.cafe.ui.article;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses.CafeInfoResponse;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.CommentItem;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.Page;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentWriteResponse;
import com.naver.plug.cafe.api.requests.LikeApi.LikeEvent;
import com.naver.plug.cafe.api.requests.LikeApi.LikeRequest;
import com.naver.plug.cafe.api.requests.LikeApi.LikersResponse;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an article screen. Top level: the article, a row that loads older comments, the
 * comments. Replies: the parent comment, a row that loads older replies, the replies.
 */
class ArticleAdapter extends BaseAdapter {
    /**
     * View types must lie in 0 to getViewTypeCount() - 1, which is 4.
     */
    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_PARENT = 1;
    private static final int TYPE_PAGE = 2;
    private static final int TYPE_COMMENT = 3;

    /**
     * A row view's holder; its references are dropped when the list recycles the row.
     */
    interface Recyclable {
        void recycle();
    }

    private final Context context;
    private final ArticleFragmentView fragment;
    /**
     * True on the article's own screen and false on a replies screen. It picks the head row type
     * and hides the reply controls on comment rows.
     */
    private final boolean isTopLevel;

    /**
     * The stored object is changed in place by applyCounts, applyUpdate and updateLike, so the
     * caller's ArticleInfo sees the same changes.
     */
    private ArticleInfo articleInfo;
    private CommentItem parentComment;
    private final List<CommentItem> comments = new ArrayList<>();
    /** Page number of the oldest loaded page, and the page before it (0: none). */
    private int firstPage;
    private int prevPage;

    ArticleAdapter(Context context, ArticleFragmentView fragment, boolean isTopLevel) {
        this.context = context;
        this.fragment = fragment;
        this.isTopLevel = isTopLevel;
    }

    /**
     * Only a replies screen shows it as the head row. It still takes reply counts from applyCounts
     * on either screen.
     */
    void setParentComment(CommentItem parentComment) {
        this.parentComment = parentComment;
        notifyDataSetChanged();
    }

    void setArticleInfo(ArticleInfo articleInfo, CafeInfoResponse cafeInfo) {
        this.articleInfo = articleInfo;
        notifyDataSetChanged();
    }

    /**
     * An older page than the oldest loaded one goes before the comments; any other page (a
     * reload) replaces them.
     */
    void setComments(Page page) {
        // A page without pageModel counts as page 1 with no earlier page. Example: with firstPage
        // 3 loaded, page 2 is put in front and firstPage becomes 2. A page 3 or 5 replaces the
        // list.
        int number = page.pageModel == null ? 1 : page.pageModel.page;
        // An empty list is always replaced, so the first load sets firstPage whatever its number.
        if (!comments.isEmpty() && number < firstPage) {
            comments.addAll(0, page.commentList);
        } else {
            comments.clear();
            comments.addAll(page.commentList);
        }
        firstPage = number;
        // prevPage drives the page row: above 0 the row appears, and 0 removes it.
        prevPage = page.pageModel == null ? 0 : page.pageModel.prevPage;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made by the caller do not call
     * notifyDataSetChanged.
     */
    List<CommentItem> getComments() {
        return comments;
    }

    /**
     * The comment shown at the position (the parent comment included), or null for other rows.
     */
    CommentItem getComment(int position) {
        // Works through getItem, so the parent row yields its CommentItem. The article row (an
        // ArticleInfo) and the page row (a boxed Integer) yield null.
        Object item = getItem(position);
        return item instanceof CommentItem ? (CommentItem) item : null;
    }

    /**
     * Replaces the stored object by comment number, both as head and in the list; a comment can
     * match both.
     */
    void updateComment(CommentItem comment) {
        if (parentComment != null && parentComment.commentNo == comment.commentNo) {
            parentComment = comment;
        }
        int index = indexOf(comment.commentNo);
        if (index >= 0) {
            comments.set(index, comment);
        }
        notifyDataSetChanged();
    }

    void addComment(CommentWriteResponse response) {
        // A comment number already in the list is not added twice, but the counts are still
        // applied.
        if (indexOf(response.result.comment.commentNo) < 0) {
            // New comments go at the end, after all loaded pages.
            comments.add(response.result.comment);
        }
        applyCounts(response);
        notifyDataSetChanged();
    }

    void removeComment(CommentWriteResponse response) {
        int index = indexOf(response.result.comment.commentNo);
        if (index >= 0) {
            // index is an int, so remove(int) removes by position and not by value.
            comments.remove(index);
        }
        applyCounts(response);
        notifyDataSetChanged();
    }

    private void applyCounts(CommentWriteResponse response) {
        // Without counts in the answer, only the list changes.
        if (response.result.count == null) {
            return;
        }
        // Either head may be unset, so each is checked before it is written.
        if (articleInfo != null) {
            articleInfo.commentCount = response.result.count.commentCount;
        }
        if (parentComment != null) {
            parentComment.replyCount = response.result.count.replyCount;
        }
        // A top-level comment's reply count changes when one of its replies is deleted here.
        CommentItem changed = response.result.comment;
        if (changed.isReply()) {
            // If the parent is not a row of this list, indexOf gives -1 and nothing more changes.
            int parentIndex = indexOf(changed.parentCommentNo);
            if (parentIndex >= 0) {
                comments.get(parentIndex).replyCount = response.result.count.replyCount;
            }
        }
    }

    /**
     * A reply view's change: the article's comment count and the changed parent comment.
     */
    void applyUpdate(ArticleFragmentView.CommentUpdate update) {
        if (articleInfo != null && update.count != null) {
            articleInfo.commentCount = update.count.commentCount;
        }
        // A reply points at its parent's row and a top-level comment at its own row. Example: a
        // reply with parentCommentNo 42 updates row 42's replyCount, and an edited comment 42
        // replaces row 42 whole.
        int parentNo = update.comment.isReply() ? update.comment.parentCommentNo : update.comment.commentNo;
        int index = indexOf(parentNo);
        if (index >= 0) {
            if (update.comment.isReply()) {
                if (update.count != null) {
                    comments.get(index).replyCount = update.count.replyCount;
                }
            } else {
                // The whole row object is replaced, its replyCount included, by the one from the
                // update.
                comments.set(index, update.comment);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies only when there is an article to show the change on.
     */
    void updateLike(LikeEvent event) {
        if (articleInfo != null) {
            articleInfo.liked = event.liked;
            articleInfo.likeCount = event.likeCount;
            notifyDataSetChanged();
        }
    }

    /**
     * The count, then the names of the members who like the article, loaded from the server.
     */
    void showLikeList(Context context, int articleId) {
        // Does nothing unless the loaded article is the one asked for.
        if (articleInfo == null || articleInfo.articleId != articleId) {
            return;
        }
        new LikeRequest(articleId).likers(context, new RequestListener<LikersResponse>() {
            @Override
            public void onSuccess(@NonNull LikersResponse response) {
                // articleInfo is read when the answer arrives. With liked true, the number given
                // is one less than the names: 5 names gives 4, for the with-me string.
                String message = articleInfo.liked
                        ? context.getString(R.string.like_list_with_me, response.nicknames.size() - 1)
                        : context.getString(R.string.like_list, response.nicknames.size());
                // Names are joined with commas on the line after the count.
                AlertDialogFragmentView.newOneButtonBuilder(context,
                        message + "\n" + TextUtils.join(", ", response.nicknames)).show();
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                Toast.makeText(context, error.errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void openReplies(Context context, CommentItem comment, int articleId) {
        TabManager.openComment(articleId, articleInfo, comment, false);
    }

    /**
     * Binds the visible rows again (after a sign-in, the more buttons change).
     */
    void refreshVisible(ListView listView, int first, int last) {
        // first and last are list positions, while children are indexed from 0 at the first
        // visible row, hence position - first. The getCount bound skips positions that no longer
        // exist after the data shrank. Example: first 3, last 6 rebinds children 0 to 3.
        for (int position = first; position <= last && position < getCount(); position++) {
            View child = listView.getChildAt(position - first);
            if (child != null) {
                // The existing child is passed as convertView, so a holder of the same type
                // rebinds it in place instead of inflating.
                getView(position, child, listView);
            }
        }
    }

    /**
     * A linear search by comment number; -1 when absent, which every caller checks.
     */
    private int indexOf(int commentNo) {
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).commentNo == commentNo) {
                return i;
            }
        }
        return -1;
    }

    /** Rows before the comments: the article or parent comment, then the page row. */
    private int headRows() {
        // Example: an article screen with the article loaded and prevPage 2 has 2 head rows, so
        // comment i is at position i + 2.
        int rows = (isTopLevel ? articleInfo != null : parentComment != null) ? 1 : 0;
        return prevPage > 0 ? rows + 1 : rows;
    }

    @Override
    public int getCount() {
        return headRows() + comments.size();
    }

    @Override
    public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case TYPE_ARTICLE:
                return articleInfo;
            case TYPE_PARENT:
                return parentComment;
            case TYPE_PAGE:
                // Boxed to an Integer; PageHolder reads prevPage from the adapter, not from this
                // item.
                return prevPage;
            default:
                // Rows past the head rows map to comments by subtracting the head row count.
                return comments.get(position - headRows());
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when older comments are put in front.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are four types, though CommentHolder draws the TYPE_PARENT rows.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        boolean hasHead = isTopLevel ? articleInfo != null : parentComment != null;
        if (hasHead && position == 0) {
            return isTopLevel ? TYPE_ARTICLE : TYPE_PARENT;
        }
        // The page row follows the head row, or comes first when there is no head.
        if (prevPage > 0 && position == (hasHead ? 1 : 0)) {
            return TYPE_PAGE;
        }
        return TYPE_COMMENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_ARTICLE:
                // TYPE_PARENT falls to default and is bound as a comment at position 0, which
                // CommentHolder treats as the parent row.
                return ArticleHolder.of(convertView, parent).bind(this);
            case TYPE_PAGE:
                return PageHolder.of(convertView, parent).bind(this);
            default:
                return CommentHolder.of(convertView, parent).bind(this, position, (CommentItem) getItem(position));
        }
    }

    /**
     * The holder is stored as the view's tag so that each of() can spot a reusable view of its own
     * kind by instanceof.
     */
    private static View inflate(ViewGroup parent, int layout, Object holder) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        view.setTag(holder);
        return view;
    }

    /**
     * Null ids never match. When nobody is signed in and getUserId returns null, nothing counts as
     * mine.
     */
    private static boolean isMine(String userId) {
        return userId != null && userId.equals(LoginHelper.getInstance().getUserId());
    }

    static class ArticleHolder implements Recyclable {
        View view;
        TextView subject, writer, content, likeCount, commentCount;
        View more, like;

        static ArticleHolder of(View convertView, ViewGroup parent) {
            // A recycled view is reused only if this holder type built it; otherwise a new one is
            // inflated.
            if (convertView != null && convertView.getTag() instanceof ArticleHolder) {
                return (ArticleHolder) convertView.getTag();
            }
            ArticleHolder holder = new ArticleHolder();
            holder.view = inflate(parent, R.layout.item_article_header, holder);
            holder.subject = (TextView) holder.view.findViewById(R.id.article_subject);
            holder.writer = (TextView) holder.view.findViewById(R.id.article_writer);
            holder.content = (TextView) holder.view.findViewById(R.id.article_content);
            holder.likeCount = (TextView) holder.view.findViewById(R.id.article_like_count);
            holder.commentCount = (TextView) holder.view.findViewById(R.id.article_comment_count);
            holder.more = holder.view.findViewById(R.id.article_more);
            holder.like = holder.view.findViewById(R.id.article_like);
            return holder;
        }

        /**
         * Called only for TYPE_ARTICLE rows, which exist only while articleInfo is set, so info is
         * not null here.
         */
        View bind(final ArticleAdapter adapter) {
            final ArticleInfo info = adapter.articleInfo;
            final ArticleFragmentView fragment = adapter.fragment;
            Context context = view.getContext();
            subject.setText(info.subject);
            // The date is formatted as year.month.day and hours:minutes on a 24-hour clock.
            writer.setText(context.getString(R.string.article_writer_format, info.writerName,
                    DateFormat.format("yyyy.MM.dd HH:mm", info.writeDate)));
            content.setText(info.content);
            like.setSelected(info.liked);
            likeCount.setText(context.getString(R.string.like_count_format, info.likeCount));
            commentCount.setText(context.getString(R.string.comment_count_format, info.commentCount));
            // Listeners are set on every bind, replacing those of whatever row this view showed
            // before.
            writer.setOnClickListener(v -> fragment.openProfile(info.writerId, info.isWriter));
            more.setOnClickListener(fragment::showArticleMenu);
            like.setOnClickListener(v -> fragment.onLikeClicked());
            likeCount.setOnClickListener(v -> fragment.openLikeList());
            return view;
        }

        @Override
        public void recycle() {
            writer.setOnClickListener(null);
            more.setOnClickListener(null);
            like.setOnClickListener(null);
            likeCount.setOnClickListener(null);
        }
    }

    static class CommentHolder implements Recyclable {
        View view;
        TextView writer, content;
        ImageView staffIcon;
        TextView replies;
        View reply, more;

        static CommentHolder of(View convertView, ViewGroup parent) {
            if (convertView != null && convertView.getTag() instanceof CommentHolder) {
                return (CommentHolder) convertView.getTag();
            }
            CommentHolder holder = new CommentHolder();
            holder.view = inflate(parent, R.layout.item_article_comment, holder);
            holder.writer = (TextView) holder.view.findViewById(R.id.comment_writer);
            holder.staffIcon = (ImageView) holder.view.findViewById(R.id.comment_staff_icon);
            holder.content = (TextView) holder.view.findViewById(R.id.comment_content);
            holder.replies = (TextView) holder.view.findViewById(R.id.comment_replies);
            holder.reply = holder.view.findViewById(R.id.comment_reply);
            holder.more = holder.view.findViewById(R.id.comment_more);
            return holder;
        }

        View bind(ArticleAdapter adapter, final int position, final CommentItem comment) {
            final ArticleFragmentView fragment = adapter.fragment;
            Context context = view.getContext();
            writer.setText(comment.userName);
            ArticleFragmentView.setStaffIconResource(staffIcon, comment.memberLevel);
            // When the comment answers a named user, the name goes into the reply format;
            // otherwise the content is shown as it is.
            content.setText(TextUtils.isEmpty(comment.refUserName) ? comment.content
                    : context.getString(R.string.comment_reply_format, comment.refUserName, comment.content));
            // Replies are opened from a top-level comment; inside the replies a tap answers the row.
            boolean topLevelComment = adapter.isTopLevel;
            replies.setVisibility(topLevelComment ? View.VISIBLE : View.GONE);
            reply.setVisibility(topLevelComment ? View.VISIBLE : View.GONE);
            replies.setText(context.getString(R.string.comment_replies_format, comment.replyCount));
            // The parent comment is changed from the article's own list, not from its replies.
            boolean parentRow = !adapter.isTopLevel && position == 0;
            // The more button shows only on the signed-in user's own comments and never on the
            // parent row. On the article screen position 0 is the article, so parentRow is false
            // there.
            more.setVisibility(isMine(comment.userIdNo) && !parentRow ? View.VISIBLE : View.GONE);

            writer.setOnClickListener(v -> fragment.openProfile(comment.userIdNo, isMine(comment.userIdNo)));
            // A content tap and the reply button both call openCommentAt with the row's position;
            // the flag tells them apart, true for the reply button.
            content.setOnClickListener(v -> fragment.openCommentAt(position, false));
            replies.setOnClickListener(v -> fragment.openReplies(comment));
            reply.setOnClickListener(v -> fragment.openCommentAt(position, true));
            more.setOnClickListener(v -> fragment.showMoreMenu(v, comment));
            return view;
        }

        @Override
        public void recycle() {
            writer.setOnClickListener(null);
            content.setOnClickListener(null);
            replies.setOnClickListener(null);
            reply.setOnClickListener(null);
            more.setOnClickListener(null);
        }
    }

    static class PageHolder implements Recyclable {
        TextView view;

        static PageHolder of(View convertView, ViewGroup parent) {
            if (convertView != null && convertView.getTag() instanceof PageHolder) {
                return (PageHolder) convertView.getTag();
            }
            PageHolder holder = new PageHolder();
            holder.view = (TextView) inflate(parent, R.layout.item_article_page, holder);
            return holder;
        }

        View bind(ArticleAdapter adapter) {
            final ArticleFragmentView fragment = adapter.fragment;
            // The page is read at bind time, so a rebind after setComments picks up the new
            // prevPage.
            final int page = adapter.prevPage;
            view.setText(adapter.isTopLevel ? R.string.previous_comments : R.string.previous_replies);
            // Loads the page before the oldest loaded one. setComments then puts it in front,
            // because its number is below firstPage.
            view.setOnClickListener(v -> fragment.loadPageAt(page, page));
            return view;
        }

        @Override
        public void recycle() {
            view.setOnClickListener(null);
        }
    }
}
