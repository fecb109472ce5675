/*
 * Writes SDK log lines under the Glink tag and keeps one user's id and post, like and comment
 * counts in a single shared instance. setUser stores all four at once and clearUser resets them to
 * null and zeros, so the getters return whatever the last of those calls left.
 */
package com.naver.plug.cafe.util;

import android.util.Log;

/**
 * The SDK's log, by level, and the signed-in user's id and counts that the profile screens show.
 */
public final class Logger {
    private static final String TAG = "Glink";
    private static final Logger INSTANCE = new Logger();

    private String userId;
    private int postCount;
    private int likeCount;
    private int commentCount;

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    /**
     * Same level as info: both write with Log.i.
     */
    public void log(String message) {
        Log.i(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * Verbose, the lowest log level.
     */
    public void trace(String message) {
        Log.v(TAG, message);
    }

    /**
     * Logs the lounge board being read (0 = all posts).
     */
    public void setBoardNo(int boardNo) {
        // Only logs; the board number is not kept.
        Log.d(TAG, "board " + boardNo);
    }

    public void setUser(String userId, int postCount, int likeCount, int commentCount) {
        this.userId = userId;
        this.postCount = postCount;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
    }

    public void clearUser() {
        setUser(null, 0, 0, 0);
    }

    public String getUserId() {
        return userId;
    }

    public int getPostCount() {
        return postCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }
}
