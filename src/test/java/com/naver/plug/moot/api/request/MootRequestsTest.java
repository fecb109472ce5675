package com.naver.plug.moot.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.plug.TestHost;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.Paging;
import com.naver.plug.moot.model.Post.Post;
import com.naver.plug.stub.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MootRequestsTest {
    private TestHost host;
    private Store store;
    private final List<Object> answers = new ArrayList<>();
    private final MootRequests.ErrorListener onError = answers::add;

    @Before
    public void setUp() {
        host = TestHost.start(true);
        store = host.server.store();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> T last() {
        host.idle();
        return (T) answers.get(answers.size() - 1);
    }

    @Test
    public void postsPageByPageAndSearch() {
        MootRequests.requestPosts("/lounges/lounge1/posts", Paging.FIRST_PAGE.getNextPageParams(), answers::add, onError);
        MootResponses.MootBoardPostsResponse first = last();
        assertEquals(30, first.data.size());
        assertTrue(first.paging.hasNextPage());
        MootRequests.requestPosts("/lounges/lounge1/posts", first.paging.getNextPageParams(), answers::add, onError);
        MootResponses.MootBoardPostsResponse second = last();
        assertEquals(store.lounge.posts.size() - 30, second.data.size());
        assertFalse(second.paging.hasNextPage());

        MootRequests.searchPosts("/lounges/lounge1/searchByKeywords", "GUIDE", null, answers::add, onError);
        MootResponses.MootBoardPostsResponse found = last();
        assertEquals(store.lounge.posts.stream().filter(p -> (p.title + p.content).contains("guide")).count(),
                found.data.size());
    }

    @Test
    public void loungeAndBoards() {
        MootRequests.requestLounge("lounge1", answers::add, onError);
        assertEquals(store.lounge.loungeName, ((MootResponses.MootLoungeResponse) last()).data.loungeName);
        MootRequests.requestBoards("lounge1", answers::add, onError);
        MootResponses.MootBoardsResponse boards = last();
        assertEquals("[All, General, Guides, Screenshots]",
                boards.data.stream().map(b -> b.getBoardName()).collect(Collectors.toList()).toString());
        MootRequests.requestBoard("lounge1", 99, answers::add, onError);
        assertEquals("No such board: 99", ((PlugError) last()).errorMessage);
    }

    @Test
    public void likedPostsAndWrite() {
        host.signIn();
        Paging paging = Paging.FIRST_PAGE;
        paging.putCustomParams(true, "emotionType", "LIKE");
        MootRequests.requestPosts("/users/user1/lounges/lounge1/emotionPosts", paging.getNextPageParams(),
                answers::add, onError);
        MootResponses.MootBoardPostsResponse liked = last();
        assertEquals(store.userPosts("user1", "emotionPosts").size(), liked.data.size());
        assertNull(Paging.FIRST_PAGE.getNextPageParams().get("emotionType"));

        MootRequests.write(2, "Boss guide", "Dodge left.", answers::add, onError);
        Post post = ((MootResponses.MootPostResponse) last()).data;
        assertEquals("Guides", post.boardName);
        assertEquals("user1", store.lounge.posts.get(store.lounge.posts.size() - 1).writerId);
    }
}
