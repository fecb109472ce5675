/*
 * Builds the article and menu requests of the cafe named in the settings. Each call returns a new
 * Request that has not been sent, so the caller decides when to execute it. Paths start at
 * /cafes/<id>, with the id read when the request is built, so a request built before the settings
 * change still points at the old cafe. Edits, deletes and reports are POSTs to the article path,
 * the latter two with a suffix.
 */
package com.naver.plug.cafe.api.requests;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;

/**
 * Articles and menus of the settings' cafe.
 */
public class ArticleRequests {

    private static String cafe() {
        return "/cafes/" + GlinkSdk.getSettings().getCafeId();
    }

    public static Request<ArticleInfo> loadArticle(int articleId) {
        return new Request<>("GET", cafe() + "/articles/" + articleId, ArticleInfo.class);
    }

    public static Request<Responses.ReportResponse> report(int articleId) {
        return new Request<>("POST", cafe() + "/articles/" + articleId + "/report", Responses.ReportResponse.class);
    }

    /**
     * Page 1 is the newest.
     */
    public static Request<Responses.ArticlesResponse> list(int menuId, int page) {
        // Example: for cafe 1, list(3, 2) builds GET /cafes/1/menus/3/articles with page=2.
        return new Request<>("GET", cafe() + "/menus/" + menuId + "/articles", Responses.ArticlesResponse.class)
                .param("page", page);
    }

    public static Request<Responses.MenusResponse> menus() {
        return new Request<>("GET", cafe() + "/menus", Responses.MenusResponse.class);
    }

    public static Request<ArticleInfo> write(int menuId, String subject, String content) {
        return new Request<>("POST", cafe() + "/menus/" + menuId + "/articles", ArticleInfo.class)
                .param("subject", subject)
                .param("content", content);
    }

    public static Request<ArticleInfo> edit(int articleId, String subject, String content) {
        // Edit uses the same path as loadArticle; only the method, POST instead of GET, tells
        // editing from reading.
        return new Request<>("POST", cafe() + "/articles/" + articleId, ArticleInfo.class)
                .param("subject", subject)
                .param("content", content);
    }

    public static Request<Response> delete(int articleId) {
        // The answer is read as the base Response, since only the outcome is needed.
        return new Request<>("POST", cafe() + "/articles/" + articleId + "/delete", Response.class);
    }
}
