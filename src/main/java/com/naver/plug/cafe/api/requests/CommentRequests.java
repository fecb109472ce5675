/*
 * Builds the comment and reply requests of an article in the settings' cafe and defines their
 * answers. Reads return one CommentList page. Writes, edits and deletes go through ChangeRequest,
 * which calls the caller's listener and then posts CommentChangedEvent on the bus with the article
 * id, so other screens can react. Paths are built from the cafe id at build time under
 * /cafes/<cafe>/articles/<article>/comments.
 */
package com.naver.plug.cafe.api.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.model.Comment;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.core.model.BaseModel;

import java.util.List;

/**
 * Comments and replies of an article. Pages hold PAGE_SIZE comments, oldest first.
 */
public class CommentRequests {
    /**
     * getRepliesPage uses this size to turn a reply count into a page number.
     */
    public static final int PAGE_SIZE = 20;

    private static String comments(int articleId) {
        return "/cafes/" + GlinkSdk.getSettings().getCafeId() + "/articles/" + articleId + "/comments";
    }

    /**
     * page -1 loads the last (newest) page.
     */
    public static Request<CommentList> loadComments(int articleId, int page) {
        return new Request<>("GET", comments(articleId), CommentList.class).param("page", page);
    }

    /**
     * page -1 loads the last (newest) page of the replies.
     */
    public static Request<CommentList> loadReplies(int articleId, int parentCommentNo, int page) {
        // Replies sit under their parent's number: .../comments/<parent>/replies.
        return new Request<>("GET", comments(articleId) + "/" + parentCommentNo + "/replies", CommentList.class)
                .param("page", page);
    }

    public static Request<CommentWriteResponse> deleteComment(int articleId, CommentList.CommentItem comment) {
        // Only the item's commentNo is used; the delete is a POST to a /delete suffix.
        return new ChangeRequest(articleId, comments(articleId) + "/" + comment.commentNo + "/delete");
    }

    /**
     * A new comment (or a reply when parentCommentNo is set); userIdNo names the user it answers.
     */
    public static Request<CommentWriteResponse> write(Comment comment) {
        // The article id goes both into the path and into ChangeRequest, whose event names that
        // article.
        return new ChangeRequest(comment.articleId, comments(comment.articleId))
                .param("parentCommentNo", comment.parentCommentNo)
                .param("refUserIdNo", comment.userIdNo)
                .param("content", comment.content);
    }

    public static Request<CommentWriteResponse> edit(Comment comment) {
        // An edit addresses the comment by comment.id, while a delete uses commentNo of a
        // CommentItem.
        return new ChangeRequest(comment.articleId, comments(comment.articleId) + "/" + comment.id)
                .param("content", comment.content);
    }

    /**
     * Posts CommentChangedEvent after a successful change.
     */
    private static class ChangeRequest extends Request<CommentWriteResponse> {
        private final int articleId;

        ChangeRequest(int articleId, String path) {
            super("POST", path, CommentWriteResponse.class);
            this.articleId = articleId;
        }

        /**
         * Wrapping the listener here means every change request posts the event, whoever executes
         * it.
         */
        @Override
        public Request<CommentWriteResponse> execute(Context context, final RequestListener<CommentWriteResponse> listener) {
            return super.execute(context, new RequestListener<CommentWriteResponse>() {
                @Override
                public void onSuccess(@NonNull CommentWriteResponse response) {
                    listener.onSuccess(response);
                    // The event is posted only after a success and after the caller's listener has
                    // run; a failure posts nothing.
                    BusProvider.post(new CommentChangedEvent(articleId));
                }

                @Override
                public void onFailure(@NonNull PlugError error) {
                    listener.onFailure(error);
                }

                @Override
                public void onFinally(CommentWriteResponse data, PlugError error) {
                    listener.onFinally(data, error);
                }
            });
        }
    }

    public static class CommentList extends Response {
        public Page result;

        public static class Page {
            public List<CommentItem> commentList;
            public PageModel pageModel;

            public boolean isLastPage() {
                // A missing pageModel counts as the last page, so paging stops instead of failing.
                // With lastPage 3, both page 3 and page 4 count as last.
                return pageModel == null || pageModel.page >= pageModel.lastPage;
            }
        }

        /**
         * prevPage is 0 when there is none.
         */
        public static class PageModel {
            public int page;
            public int prevPage;
            public int lastPage;
        }

        public static class CommentItem extends BaseModel {
            public int commentNo;
            /** -1 for a top-level comment. */
            public int parentCommentNo;
            public int replyCount;
            /** The writer's member level in the cafe. */
            public int memberLevel;
            public String userIdNo;
            public String userName;
            /** Name of the user this reply answers, or null. */
            public String refUserName;
            public String content;

            public String getContent() {
                return content;
            }

            public boolean isReply() {
                // Only a positive parent number marks a reply; the -1 of a top-level comment, and
                // 0, both give false.
                return parentCommentNo > 0;
            }

            /**
             * The page holding the newest replies.
             */
            public int getRepliesPage() {
                // Ceiling division with a floor of 1: 0 replies gives page 1, 20 gives page 1, and
                // 21 gives (21+19)/20 = 2.
                return Math.max(1, (replyCount + PAGE_SIZE - 1) / PAGE_SIZE);
            }
        }

        /**
         * Counts after a change: the article's comments (replies included) and the parent's replies.
         */
        public static class CommentCount {
            public int commentCount;
            public int replyCount;
        }
    }

    public static class CommentWriteResponse extends Response {
        public Result result;

        public static class Result {
            public CommentList.CommentItem comment;
            /** The parent of a reply, with its new reply count; null for a top-level comment. */
            public CommentList.CommentItem parent;
            public CommentList.CommentCount count;
        }
    }

    /**
     * Subscribers compare articleId to ignore changes to other articles.
     */
    public static class CommentChangedEvent {
        public final int articleId;

        public CommentChangedEvent(int articleId) {
            this.articleId = articleId;
        }
    }
}
