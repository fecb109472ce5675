/*
 * Holds the response shapes that lounge calls are parsed into, one per endpoint. Each shape
 * extends Response and carries its payload in a public data field. The post list also carries the
 * paging used to ask for the next page.
 */
package com.naver.plug.moot.api.response;

import com.naver.plug.core.api.Response;
import com.naver.plug.moot.model.Board;
import com.naver.plug.moot.model.Paging;
import com.naver.plug.moot.model.Post.Post;

import java.util.List;

/**
 * Answers of the lounge API.
 */
public class MootResponses {

    /**
     * Gives the page's posts together with the paging whose nextParams drive the request for the
     * following page.
     */
    public static class MootBoardPostsResponse extends Response {
        public Paging paging;
        public List<Post> data;
    }

    public static class MootLoungeResponse extends Response {
        public Lounge data;

        public static class Lounge {
            public String loungeName;
            public String loungeDescription;
            public String iconUrl;
            public String coverUrl;
            public String shareUrl;
        }
    }

    public static class MootBoardsResponse extends Response {
        public List<Board> data;
    }

    public static class MootBoardResponse extends Response {
        public Board data;
    }

    public static class MootPostResponse extends Response {
        public Post data;
    }
}
