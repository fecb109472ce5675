/*
 * Carries the id of one article, fixed when the event is built, for every article event type.
 */
package com.naver.plug.cafe.ui.article.events;

/**
 * Base of the bus events about one article; subscribers of this type hear every kind.
 */
public class ArticleEvent {
    public final int articleId;

    public ArticleEvent(int articleId) {
        this.articleId = articleId;
    }
}
