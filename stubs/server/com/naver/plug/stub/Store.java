// Stand-in for the SDK's server side (community, lounge and streaming API, sign-in service): Store of the stub server.
package com.naver.plug.stub;

import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.moot.model.Board;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's in-memory data (part of the server stand-in), read from stub-data.json.
 * Public so tests can compare answers with what the store holds.
 */
public class Store {
    public List<User> users = new ArrayList<>();
    public Cafe cafe;
    public Lounge lounge;
    /** upload key -> user it was given to */
    transient Map<String, String> uploadKeys = new HashMap<>();
    /** uploaded image id -> bytes */
    public transient Map<String, byte[]> uploads = new HashMap<>();

    public static class User {
        public String userId;
        public String nickname;
        public int memberLevel;
        public boolean liveAuthority;
    }

    public static class Cafe {
        public int cafeId;
        public String cafeName;
        public String desc;
        public String cafeType;
        public String iconImageUrl;
        public String topCoverImageUrl;
        public String cafeUrl;
        public int memberCount;
        public int todayVisitCount;
        public int eventMenuId;
        public int noticeMenuId;
        public boolean countHidden;
        public List<String> managers = new ArrayList<>();
        public List<Menu> menus = new ArrayList<>();
        public List<Article> articles = new ArrayList<>();
    }

    public static class Article {
        public int articleId;
        public int menuId;
        public String subject;
        public String content;
        public String writerId;
        public long writeDate;
        public List<String> likedBy = new ArrayList<>();
        public List<String> reportedBy = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public int commentNo;
        /** -1 for a top-level comment */
        public int parentCommentNo;
        public String userIdNo;
        public String refUserIdNo;
        public String content;
    }

    public static class Lounge {
        public String loungeId;
        public String loungeName;
        public String loungeDescription;
        public String iconUrl;
        public String coverUrl;
        public String shareUrl;
        public List<Board> boards = new ArrayList<>();
        public List<Post> posts = new ArrayList<>();
    }

    public static class Post {
        public long postNo;
        public int boardNo;
        public String title;
        public String content;
        public String writerId;
        public long createdAt;
        public List<String> likedBy = new ArrayList<>();
        public List<String> commentedBy = new ArrayList<>();
    }

    public User user(String userId) {
        for (User user : users) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    public String nickname(String userId) {
        User user = user(userId);
        return user == null ? null : user.nickname;
    }

    /** The lounge posts a user wrote, liked or commented on ("posts", "emotionPosts", "commentPosts"). */
    public List<Post> userPosts(String userId, String kind) {
        List<Post> result = new ArrayList<>();
        for (Post post : lounge.posts) {
            if (kind.equals("posts") ? userId.equals(post.writerId)
                    : kind.equals("emotionPosts") ? post.likedBy.contains(userId) : post.commentedBy.contains(userId)) {
                result.add(post);
            }
        }
        return result;
    }

    LoginHelper.SignInResponse signIn(String userId, String token) {
        LoginHelper.SignInResponse response = new LoginHelper.SignInResponse();
        response.userId = userId;
        response.nickname = nickname(userId);
        response.token = token;
        response.postCount = userPosts(userId, "posts").size();
        response.likeCount = userPosts(userId, "emotionPosts").size();
        response.commentCount = userPosts(userId, "commentPosts").size();
        return response;
    }
}
