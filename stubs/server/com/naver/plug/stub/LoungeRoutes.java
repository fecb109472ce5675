// Stand-in for the SDK's server side (community, lounge and streaming API, sign-in service): LoungeRoutes of the stub server.
package com.naver.plug.stub;

import com.naver.plug.core.api.Response;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.Board;
import com.naver.plug.moot.model.Paging;
import com.naver.plug.moot.model.Post.Post;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lounge endpoints of the server stand-in (global mode).
 */
class LoungeRoutes {
    static final int PAGE_SIZE = 30;
    private static final String LOUNGE = "/lounges/([^/]+)";

    private final StubServer server;
    private final Store store;

    private LoungeRoutes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    static void register(StubServer server) {
        LoungeRoutes r = new LoungeRoutes(server);
        server.route("GET", LOUNGE, r::lounge);
        server.route("GET", LOUNGE + "/boards", c -> {
            MootResponses.MootBoardsResponse response = new MootResponses.MootBoardsResponse();
            response.data = new ArrayList<>();
            response.data.add(all());
            response.data.addAll(r.lounge(c.group(1), c).boards);
            return response;
        });
        server.route("GET", LOUNGE + "/boards/(\\d+)", c -> {
            MootResponses.MootBoardResponse response = new MootResponses.MootBoardResponse();
            response.data = r.board(c, c.intGroup(2));
            return response;
        });
        server.route("GET", LOUNGE + "/posts", c -> r.page(c, r.posts(c, 0, null)));
        server.route("GET", LOUNGE + "/boards/(\\d+)/posts", c -> r.page(c, r.posts(c, c.intGroup(2), null)));
        server.route("GET", LOUNGE + "/searchByKeywords", c -> {
            String keyword = c.param("keyword");
            if (keyword == null || keyword.trim().isEmpty()) {
                throw c.fail("Enter a keyword to search for.");
            }
            return r.page(c, r.posts(c, 0, keyword.trim().toLowerCase(Locale.ROOT)));
        });
        server.route("POST", LOUNGE + "/boards/(\\d+)/posts", r::write);
        server.route("POST", LOUNGE + "/logout", c -> {
            c.user();
            server.endSession(c);
            return new Response();
        });
        server.route("GET", "/users/([^/]+)/lounges/([^/]+)/(posts|emotionPosts|commentPosts)", r::userPosts);
    }

    private static Board all() {
        Board board = new Board();
        board.boardNo = 0;
        board.boardName = "All";
        return board;
    }

    private Store.Lounge lounge(String loungeId, StubServer.Call c) {
        if (!store.lounge.loungeId.equals(loungeId)) {
            throw c.fail(404, "No such lounge: " + loungeId);
        }
        return store.lounge;
    }

    private Object lounge(StubServer.Call c) {
        Store.Lounge lounge = lounge(c.group(1), c);
        MootResponses.MootLoungeResponse response = new MootResponses.MootLoungeResponse();
        response.data = new MootResponses.MootLoungeResponse.Lounge();
        response.data.loungeName = lounge.loungeName;
        response.data.loungeDescription = lounge.loungeDescription;
        response.data.iconUrl = lounge.iconUrl;
        response.data.coverUrl = lounge.coverUrl;
        response.data.shareUrl = lounge.shareUrl;
        return response;
    }

    private Board board(StubServer.Call c, int boardNo) {
        for (Board board : lounge(c.group(1), c).boards) {
            if (board.boardNo == boardNo) {
                return board;
            }
        }
        throw c.fail(404, "No such board: " + boardNo);
    }

    /** Posts of a board (0 = all) whose title or content holds the keyword (null = any). */
    private List<Store.Post> posts(StubServer.Call c, int boardNo, String keyword) {
        if (boardNo != 0) {
            board(c, boardNo);
        }
        List<Store.Post> result = new ArrayList<>();
        for (Store.Post post : lounge(c.group(1), c).posts) {
            if ((boardNo == 0 || post.boardNo == boardNo) && (keyword == null
                    || (post.title + "\n" + post.content).toLowerCase(Locale.ROOT).contains(keyword))) {
                result.add(post);
            }
        }
        return result;
    }

    /** The requested page (param "page", from 1), newest first, with the paging of the page after it. */
    private Object page(StubServer.Call c, List<Store.Post> posts) {
        posts.sort(Comparator.comparingLong((Store.Post p) -> p.createdAt).reversed());
        int page = Math.max(1, c.intParam("page", 1));
        MootResponses.MootBoardPostsResponse response = new MootResponses.MootBoardPostsResponse();
        response.data = new ArrayList<>();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(posts.size(), from + PAGE_SIZE); i++) {
            response.data.add(post(posts.get(i)));
        }
        response.paging = new Paging();
        response.paging.page = page;
        if (from + PAGE_SIZE < posts.size()) {
            response.paging.nextParams = new LinkedHashMap<>();
            response.paging.nextParams.put("page", String.valueOf(page + 1));
        }
        return response;
    }

    private Post post(Store.Post p) {
        Post post = new Post();
        post.postNo = p.postNo;
        post.boardNo = p.boardNo;
        post.title = p.title;
        post.writerName = store.nickname(p.writerId);
        post.commentCount = p.commentedBy.size();
        post.likeCount = p.likedBy.size();
        return post;
    }

    private Object write(StubServer.Call c) {
        String userId = c.user();
        // Board 0 lists every board's posts; a post written there goes to the lounge's first board.
        Board board = c.intGroup(2) == 0 ? lounge(c.group(1), c).boards.get(0) : board(c, c.intGroup(2));
        String title = c.param("title");
        String content = c.param("content");
        if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            throw c.fail("Title and content must not be empty.");
        }
        Store.Post post = new Store.Post();
        long max = 0;
        for (Store.Post p : store.lounge.posts) {
            max = Math.max(max, p.postNo);
        }
        post.postNo = max + 1;
        post.boardNo = (int) board.boardNo;
        post.title = title;
        post.content = content;
        post.writerId = userId;
        post.createdAt = System.currentTimeMillis();
        store.lounge.posts.add(post);
        MootResponses.MootPostResponse response = new MootResponses.MootPostResponse();
        response.data = post(post);
        return response;
    }

    private Object userPosts(StubServer.Call c) {
        if (store.user(c.group(1)) == null) {
            throw c.fail(404, "Unknown user: " + c.group(1));
        }
        lounge(c.group(2), c);
        String kind = c.group(3);
        String emotion = c.param("emotionType");
        if (kind.equals("emotionPosts") && emotion != null && !emotion.equals("LIKE")) {
            throw c.fail("Unknown emotion type: " + emotion);
        }
        return page(c, store.userPosts(c.group(1), kind));
    }
}
