/*
 * Groups the article events as nested classes; the deleted event carries nothing but the article
 * id it inherits from ArticleEvent.
 */
package com.naver.plug.cafe.ui.article;

import com.naver.plug.cafe.ui.article.events.ArticleEvent;

public class ArticleEvents {

    /**
     * Posted after the server deleted the article.
     */
    public static class ArticleDeletedEvent extends ArticleEvent {
        public ArticleDeletedEvent(int articleId) {
            super(articleId);
        }
    }
}
