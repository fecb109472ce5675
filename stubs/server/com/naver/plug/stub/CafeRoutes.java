// Stand-in for the SDK's server side (community, lounge and streaming API, sign-in service): CafeRoutes of the stub server.
package com.naver.plug.stub;

import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentWriteResponse;
import com.naver.plug.cafe.api.requests.LikeApi;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.core.api.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Community ("cafe") endpoints of the server stand-in, and the image uploads of both modes.
 */
class CafeRoutes {
    static final int ARTICLE_PAGE_SIZE = 10;
    static final int COMMENT_PAGE_SIZE = 20;
    private static final String CAFE = "/cafes/(\\d+)";
    private static final String ARTICLE = CAFE + "/articles/(\\d+)";

    private final Store store;

    private CafeRoutes(StubServer server) {
        this.store = server.store();
    }

    static void register(StubServer server) {
        CafeRoutes r = new CafeRoutes(server);
        server.route("GET", CAFE + "/info", r::info);
        server.route("GET", CAFE + "/detail", r::detail);
        server.route("GET", CAFE + "/menus", c -> {
            Responses.MenusResponse response = new Responses.MenusResponse();
            response.menus = r.cafe(c).menus;
            return response;
        });
        server.route("GET", CAFE + "/menus/(\\d+)/articles", r::articles);
        server.route("POST", CAFE + "/menus/(\\d+)/articles", r::writeArticle);
        server.route("GET", ARTICLE, c -> r.articleInfo(r.article(c), c.userId()));
        server.route("POST", ARTICLE, r::editArticle);
        server.route("POST", ARTICLE + "/delete", r::deleteArticle);
        server.route("POST", ARTICLE + "/report", r::report);
        server.route("POST", ARTICLE + "/(like|unlike)", r::like);
        server.route("GET", ARTICLE + "/likers", c -> {
            LikeApi.LikersResponse response = new LikeApi.LikersResponse();
            for (String userId : r.article(c).likedBy) {
                response.nicknames.add(r.store.nickname(userId));
            }
            return response;
        });
        server.route("GET", ARTICLE + "/comments", c -> r.comments(c, -1));
        server.route("GET", ARTICLE + "/comments/(\\d+)/replies", c -> r.comments(c, c.intGroup(3)));
        server.route("POST", ARTICLE + "/comments", r::writeComment);
        server.route("POST", ARTICLE + "/comments/(\\d+)", r::editComment);
        server.route("POST", ARTICLE + "/comments/(\\d+)/delete", r::deleteComment);
        server.route("GET", "/profile/uploadInfo", r::uploadInfo);
        server.route("GET", "/lounges/[^/]+/uploadInfo", r::uploadInfo);
        server.route("POST", "/uploads", r::upload);
    }

    private Store.Cafe cafe(StubServer.Call c) {
        if (store.cafe.cafeId != c.intGroup(1)) {
            throw c.fail(404, "No such cafe: " + c.group(1));
        }
        return store.cafe;
    }

    private Store.Article article(StubServer.Call c) {
        int articleId = c.intGroup(2);
        for (Store.Article article : cafe(c).articles) {
            if (article.articleId == articleId) {
                return article;
            }
        }
        throw c.fail(404, "No such article: " + articleId);
    }

    private Menu menu(StubServer.Call c, int menuId) {
        for (Menu menu : cafe(c).menus) {
            if (menu.menuId == menuId) {
                return menu;
            }
        }
        throw c.fail(404, "No such menu: " + menuId);
    }

    private Object info(StubServer.Call c) {
        Store.Cafe cafe = cafe(c);
        Store.User user = store.user(c.userId());
        Responses.CafeInfoResponse response = new Responses.CafeInfoResponse();
        response.eventMenuId = cafe.eventMenuId;
        response.noticeMenuId = cafe.noticeMenuId;
        response.cafeType = cafe.cafeType;
        response.countHidden = cafe.countHidden;
        response.liveAuthority = user != null && user.liveAuthority;
        return response;
    }

    private Object detail(StubServer.Call c) {
        Store.Cafe cafe = cafe(c);
        Responses.CafeDetail detail = new Responses.CafeDetail();
        detail.cafeName = cafe.cafeName;
        detail.desc = cafe.desc;
        detail.iconImageUrl = cafe.iconImageUrl;
        detail.topCoverImageUrl = cafe.topCoverImageUrl;
        detail.cafeUrl = cafe.cafeUrl;
        detail.memberCount = cafe.memberCount;
        detail.todayVisitCount = cafe.todayVisitCount;
        detail.articleCount = cafe.articles.size();
        detail.managers = new ArrayList<>();
        for (String userId : cafe.managers) {
            Responses.CafeDetail.Manager manager = new Responses.CafeDetail.Manager();
            manager.nickname = store.nickname(userId);
            detail.managers.add(manager);
        }
        return detail;
    }

    private Object articles(StubServer.Call c) {
        Menu menu = menu(c, c.intGroup(2));
        int page = Math.max(1, c.intParam("page", 1));
        List<Store.Article> articles = new ArrayList<>();
        for (Store.Article article : store.cafe.articles) {
            if (article.menuId == menu.menuId) {
                articles.add(article);
            }
        }
        articles.sort(Comparator.comparingLong((Store.Article a) -> a.writeDate).reversed());
        Responses.ArticlesResponse response = new Responses.ArticlesResponse();
        response.menu = menu;
        response.articleList = new ArrayList<>();
        int from = (page - 1) * ARTICLE_PAGE_SIZE;
        for (int i = from; i < Math.min(articles.size(), from + ARTICLE_PAGE_SIZE); i++) {
            Store.Article a = articles.get(i);
            Responses.Article item = new Responses.Article();
            item.articleId = a.articleId;
            item.subject = a.subject;
            item.writerName = store.nickname(a.writerId);
            item.writeDate = a.writeDate;
            item.likeCount = a.likedBy.size();
            item.commentCount = a.comments.size();
            response.articleList.add(item);
        }
        response.lastPage = from + ARTICLE_PAGE_SIZE >= articles.size();
        return response;
    }

    private ArticleInfo articleInfo(Store.Article a, String userId) {
        Store.User user = store.user(userId);
        ArticleInfo info = new ArticleInfo();
        info.articleId = a.articleId;
        info.menuId = a.menuId;
        info.subject = a.subject;
        info.content = a.content;
        info.writerId = a.writerId;
        info.writerName = store.nickname(a.writerId);
        info.writeDate = a.writeDate;
        info.likeCount = a.likedBy.size();
        info.commentCount = a.comments.size();
        info.liked = a.likedBy.contains(userId);
        info.isWriter = a.writerId.equals(userId);
        info.cafeMemberLevel = user == null ? 0 : user.memberLevel;
        // Notices take comments and likes from level 2 up; other menus from everyone.
        boolean allowed = a.menuId != store.cafe.noticeMenuId || info.cafeMemberLevel >= 2;
        info.isLikeable = allowed;
        info.isCommentWritable = allowed;
        info.likeAuthDesc = allowed ? null : "Members of level 2 and up can like notices.";
        info.commentAuthDesc = allowed ? null : "Members of level 2 and up can comment on notices.";
        return info;
    }

    private Object writeArticle(StubServer.Call c) {
        String userId = c.user();
        Menu menu = menu(c, c.intGroup(2));
        Store.Article article = new Store.Article();
        int max = 0;
        for (Store.Article a : store.cafe.articles) {
            max = Math.max(max, a.articleId);
        }
        article.articleId = max + 1;
        article.menuId = menu.menuId;
        article.writerId = userId;
        article.writeDate = System.currentTimeMillis();
        setText(c, article);
        store.cafe.articles.add(article);
        return articleInfo(article, userId);
    }

    private Object editArticle(StubServer.Call c) {
        Store.Article article = ownArticle(c);
        setText(c, article);
        return articleInfo(article, article.writerId);
    }

    private Object deleteArticle(StubServer.Call c) {
        store.cafe.articles.remove(ownArticle(c));
        return new Response();
    }

    private Store.Article ownArticle(StubServer.Call c) {
        String userId = c.user();
        Store.Article article = article(c);
        if (!article.writerId.equals(userId)) {
            throw c.fail(403, "Only the writer can change this article.");
        }
        return article;
    }

    private static void setText(StubServer.Call c, Store.Article article) {
        String subject = c.param("subject");
        String content = c.param("content");
        if (subject == null || subject.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            throw c.fail("Subject and content must not be empty.");
        }
        article.subject = subject;
        article.content = content;
    }

    private Object report(StubServer.Call c) {
        String userId = c.user();
        Store.Article article = article(c);
        if (article.reportedBy.contains(userId)) {
            throw c.fail("You have already reported this article.");
        }
        article.reportedBy.add(userId);
        return new Responses.ReportResponse();
    }

    private Object like(StubServer.Call c) {
        String userId = c.user();
        Store.Article article = article(c);
        article.likedBy.remove(userId);
        if (c.group(3).equals("like")) {
            article.likedBy.add(userId);
        }
        LikeApi.LikeResponse response = new LikeApi.LikeResponse();
        response.liked = article.likedBy.contains(userId);
        response.likeCount = article.likedBy.size();
        return response;
    }

    /** Top-level comments (parentNo -1) or the replies of parentNo, page by page, oldest first. */
    private Object comments(StubServer.Call c, int parentNo) {
        Store.Article article = article(c);
        if (parentNo != -1) {
            comment(c, article, parentNo);
        }
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment comment : article.comments) {
            if (comment.parentCommentNo == parentNo) {
                list.add(comment);
            }
        }
        list.sort(Comparator.comparingInt((Store.Comment x) -> x.commentNo));
        int lastPage = Math.max(1, (list.size() + COMMENT_PAGE_SIZE - 1) / COMMENT_PAGE_SIZE);
        int page = c.intParam("page", -1);
        if (page < 1 || page > lastPage) {
            page = lastPage;
        }
        CommentList response = new CommentList();
        response.result = new CommentList.Page();
        response.result.commentList = new ArrayList<>();
        for (int i = (page - 1) * COMMENT_PAGE_SIZE; i < Math.min(list.size(), page * COMMENT_PAGE_SIZE); i++) {
            response.result.commentList.add(item(article, list.get(i)));
        }
        CommentList.PageModel model = new CommentList.PageModel();
        model.page = page;
        model.lastPage = lastPage;
        model.prevPage = page - 1;
        response.result.pageModel = model;
        return response;
    }

    private Store.Comment comment(StubServer.Call c, Store.Article article, int commentNo) {
        for (Store.Comment comment : article.comments) {
            if (comment.commentNo == commentNo) {
                return comment;
            }
        }
        throw c.fail(404, "No such comment: " + commentNo);
    }

    private CommentList.CommentItem item(Store.Article article, Store.Comment comment) {
        CommentList.CommentItem item = new CommentList.CommentItem();
        item.commentNo = comment.commentNo;
        item.parentCommentNo = comment.parentCommentNo;
        item.userIdNo = comment.userIdNo;
        item.userName = store.nickname(comment.userIdNo);
        Store.User writer = store.user(comment.userIdNo);
        item.memberLevel = writer == null ? 0 : writer.memberLevel;
        item.refUserName = comment.refUserIdNo == null ? null : store.nickname(comment.refUserIdNo);
        item.content = comment.content;
        for (Store.Comment other : article.comments) {
            if (other.parentCommentNo == comment.commentNo) {
                item.replyCount++;
            }
        }
        return item;
    }

    private Object writeComment(StubServer.Call c) {
        String userId = c.user();
        Store.Article article = article(c);
        ArticleInfo rights = articleInfo(article, userId);
        if (!rights.isCommentWritable) {
            throw c.fail(403, rights.commentAuthDesc);
        }
        Store.Comment comment = new Store.Comment();
        comment.parentCommentNo = c.intParam("parentCommentNo", -1);
        if (comment.parentCommentNo > 0) {
            Store.Comment parent = comment(c, article, comment.parentCommentNo);
            if (parent.parentCommentNo > 0) {
                throw c.fail("A reply cannot be answered with a reply of its own.");
            }
        } else {
            comment.parentCommentNo = -1;
        }
        int max = 0;
        for (Store.Comment other : article.comments) {
            max = Math.max(max, other.commentNo);
        }
        comment.commentNo = max + 1;
        comment.userIdNo = userId;
        comment.refUserIdNo = c.param("refUserIdNo");
        setContent(c, comment);
        article.comments.add(comment);
        return written(article, comment);
    }

    private Object editComment(StubServer.Call c) {
        Store.Article article = article(c);
        Store.Comment comment = ownComment(c, article);
        setContent(c, comment);
        return written(article, comment);
    }

    private Object deleteComment(StubServer.Call c) {
        Store.Article article = article(c);
        Store.Comment comment = ownComment(c, article);
        CommentList.CommentItem removed = item(article, comment);
        article.comments.removeIf(x -> x == comment || x.parentCommentNo == comment.commentNo);
        CommentWriteResponse response = written(article, comment);
        response.result.comment = removed;
        return response;
    }

    private Store.Comment ownComment(StubServer.Call c, Store.Article article) {
        String userId = c.user();
        Store.Comment comment = comment(c, article, c.intGroup(3));
        if (!comment.userIdNo.equals(userId)) {
            throw c.fail(403, "Only the writer can change this comment.");
        }
        return comment;
    }

    private static void setContent(StubServer.Call c, Store.Comment comment) {
        String content = c.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw c.fail("The comment is empty.");
        }
        comment.content = content;
    }

    private CommentWriteResponse written(Store.Article article, Store.Comment comment) {
        CommentWriteResponse response = new CommentWriteResponse();
        response.result = new CommentWriteResponse.Result();
        response.result.comment = item(article, comment);
        response.result.count = new CommentList.CommentCount();
        response.result.count.commentCount = article.comments.size();
        for (Store.Comment parent : article.comments) {
            if (parent.commentNo == comment.parentCommentNo) {
                response.result.parent = item(article, parent);
                response.result.count.replyCount = response.result.parent.replyCount;
            }
        }
        return response;
    }

    private Object uploadInfo(StubServer.Call c) {
        String userId = c.user();
        Responses.UploadInfo info = new Responses.UploadInfo();
        info.uploadPath = "/uploads";
        info.uploadKey = UUID.randomUUID().toString();
        store.uploadKeys.put(info.uploadKey, userId);
        return info;
    }

    private Object upload(StubServer.Call c) {
        String userId = c.user();
        if (!userId.equals(store.uploadKeys.get(c.param("uploadKey")))) {
            throw c.fail(403, "The upload key is not valid.");
        }
        byte[] image = c.file("image");
        if (image == null || image.length == 0) {
            throw c.fail("No image was sent.");
        }
        store.uploads.put(UUID.randomUUID().toString(), image);
        return new Response();
    }
}
