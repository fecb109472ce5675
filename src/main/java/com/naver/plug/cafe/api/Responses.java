/*
 * Plain response types of the cafe API, whose classes are handed to the requests that return them.
 * Most extend Response; Article and Manager are list items nested in other answers. Several of
 * them carry no fields of their own, so only what Response holds matters for them.
 */
package com.naver.plug.cafe.api;

import com.naver.plug.cafe.model.Menu;
import com.naver.plug.core.api.Response;

import java.util.List;

/**
 * Answers of the cafe API.
 */
public class Responses {

    /**
     * The cafe's settings for the SDK and the signed-in reader's rights in it.
     */
    public static class CafeInfoResponse extends Response {
        public int eventMenuId;
        public int noticeMenuId;
        public String cafeType;
        public boolean liveAuthority;
        public boolean countHidden;

        public boolean isCountHidden() {
            return countHidden;
        }
    }

    /**
     * What the info tab shows about the cafe.
     */
    public static class CafeDetail extends Response {
        public String cafeName;
        public String desc;
        public String iconImageUrl;
        public String topCoverImageUrl;
        public String cafeUrl;
        public int memberCount;
        public int todayVisitCount;
        public int articleCount;
        public List<Manager> managers;

        public static class Manager {
            public String nickname;
        }
    }

    /**
     * One page of a menu's articles, newest first.
     */
    public static class ArticlesResponse extends Response {
        public Menu menu;
        public List<Article> articleList;
        /**
         * True when no further, older page follows, so paging stops after this page.
         */
        public boolean lastPage;
    }

    public static class Article {
        public int articleId;
        public int commentCount;
        public int likeCount;
        public String subject;
        public String writerName;
        public long writeDate;
    }

    public static class MenusResponse extends Response {
        public List<Menu> menus;
    }

    /**
     * Has no fields of its own; only what Response carries is read.
     */
    public static class ReportResponse extends Response {
    }

    /**
     * Where and with which key an image upload goes.
     */
    public static class UploadInfo extends Response {
        /**
         * uploadPath is used as is for the image POST, and uploadKey goes with it as the uploadKey
         * parameter, in both ProfileRequests and RequestExecutor.
         */
        public String uploadPath;
        public String uploadKey;
    }

    public static class ImageUploadResult extends Response {
    }
}
