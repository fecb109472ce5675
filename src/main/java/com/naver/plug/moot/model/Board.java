/*
 * Plain board record with public fields and getters; BoardLoader builds the board 0 record itself
 * and sets only its name.
 */
package com.naver.plug.moot.model;

/**
 * A board of the lounge; board 0 stands for all posts.
 */
public class Board {
    public long boardNo;
    public String boardName;

    public long getBoardNo() {
        return boardNo;
    }

    public String getBoardName() {
        return boardName;
    }
}
