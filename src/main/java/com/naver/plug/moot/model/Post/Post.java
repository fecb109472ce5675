package com.naver.plug.moot.model.Post;

/**
 * A post of the lounge.
 */
public class Post {
    public long postNo;
    public int boardNo;
    public String boardName;
    public String title;
    public String content;
    public String writerId;
    public String writerName;
    public long createdAt;
    public int commentCount;
    public int likeCount;
    public int viewCount;
    public boolean notice;

    public long getPostNo() {
        return postNo;
    }
}
