/*
 * Carries what is needed to write a comment or reply: the article, the id being edited, the parent
 * and the user addressed.
 */
package com.naver.plug.cafe.model;

import com.naver.plug.core.model.BaseModel;

/**
 * A comment being written or edited: id -1 is a new comment, parentCommentNo -1 a top-level one.
 * userIdNo/userName name the user a reply answers (null for none).
 */
public class Comment extends BaseModel {
    public int id;
    public int articleId;
    public int parentCommentNo;
    public String userIdNo;
    public String userName;
    public String content;

    /**
     * Leaves content null; the caller fills it in separately.
     */
    public static Comment newComment(int id, int articleId, int parentCommentNo, String userIdNo, String userName) {
        Comment comment = new Comment();
        comment.id = id;
        comment.articleId = articleId;
        comment.parentCommentNo = parentCommentNo;
        comment.userIdNo = userIdNo;
        comment.userName = userName;
        return comment;
    }
}
