/*
 * Plain post record parsed from lounge answers; only postNo has a getter, and the other values are
 * read as public fields.
 */
package com.naver.plug.moot.model.Post;

/**
 * A post of the lounge.
 */
public class Post {
    public long postNo;
    public int boardNo;
    public String title;
    public String writerName;
    public int commentCount;
    public int likeCount;

    public long getPostNo() {
        return postNo;
    }
}
