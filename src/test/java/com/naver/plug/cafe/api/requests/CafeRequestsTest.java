package com.naver.plug.cafe.api.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentWriteResponse;
import com.naver.plug.cafe.api.upload.ImageUploadResponse;
import com.naver.plug.cafe.model.Comment;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Captor;
import com.naver.plug.stub.Store;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CafeRequestsTest {
    private TestHost host;
    private Store store;
    private final List<Object> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void on(LikeApi.LikeEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(CommentRequests.CommentChangedEvent e) {
            events.add(e);
        }
    };

    @Before
    public void setUp() {
        host = TestHost.start(false);
        store = host.server.store();
        BusProvider.register(subscriber);
    }

    @After
    public void tearDown() {
        BusProvider.unregister(subscriber);
        host.stop();
    }

    private <T extends Response> Captor<T> run(com.naver.plug.core.api.request.Request<T> request) {
        Captor<T> captor = new Captor<>();
        request.execute(host.activity, captor);
        host.idle();
        return captor;
    }

    private Store.Article article(int id) {
        return store.cafe.articles.stream().filter(a -> a.articleId == id).findFirst().orElse(null);
    }

    @Test
    public void cafeInfoAndDetail() {
        Captor<Response> info = new Captor<>();
        ApiRequests.loadCafeInfo(host.activity, info);
        Captor<Responses.CafeDetail> detail = run(RequestExecutor.newRequest());
        Responses.CafeInfoResponse cafeInfo = (Responses.CafeInfoResponse) info.data;
        assertEquals(store.cafe.eventMenuId, cafeInfo.eventMenuId);
        assertEquals(store.cafe.noticeMenuId, cafeInfo.noticeMenuId);
        assertSame(cafeInfo, ApiRequests.forStreamingCafeRequest.getCachedResponse());
        assertEquals(store.cafe.articles.size(), detail.data.articleCount);
        assertEquals("Moss Ranger", detail.data.managers.get(0).nickname);
        assertEquals("Rune Smith", detail.data.managers.get(1).nickname);
    }

    @Test
    public void articlesPageByPage() {
        Responses.ArticlesResponse first = run(ArticleRequests.list(1, 1)).data;
        Responses.ArticlesResponse second = run(ArticleRequests.list(1, 2)).data;
        assertEquals(10, first.articleList.size());
        assertFalse(first.lastPage);
        assertArrayEquals(new int[] {4, 3, 2, 1}, second.articleList.stream().mapToInt(a -> a.articleId).toArray());
        assertTrue(second.lastPage);
        assertEquals("Free board", second.menu.getMenuName());
        assertEquals(store.cafe.menus.size(), run(ArticleRequests.menus()).data.menus.size());
        ArticleInfo info = run(ArticleRequests.loadArticle(14)).data;
        assertEquals(article(14).subject, info.subject);
        assertEquals(article(14).comments.size(), info.commentCount);
    }

    @Test
    public void writeEditReportDelete() {
        host.signIn();
        ArticleInfo written = run(ArticleRequests.write(1, "Raid night", "Friday at nine")).data;
        assertTrue(written.isWriter);
        run(ArticleRequests.edit(written.articleId, "Raid night (moved)", "Saturday at nine"));
        assertEquals("Raid night (moved)", article(written.articleId).subject);
        assertTrue(run(ArticleRequests.report(1)).data.success);
        assertEquals("You have already reported this article.", run(ArticleRequests.report(1)).error.errorMessage);
        run(ArticleRequests.delete(written.articleId));
        assertNull(article(written.articleId));
    }

    @Test
    public void commentsAndReplies() {
        CommentList.Page last = run(CommentRequests.loadComments(14, -1)).data.result;
        assertEquals(2, last.pageModel.page);
        assertEquals(1, last.pageModel.prevPage);
        assertEquals(5, last.commentList.size());
        Store.Comment parent = article(14).comments.get(0);
        assertEquals(3, run(CommentRequests.loadReplies(14, parent.commentNo, -1)).data.result.commentList.size());

        host.signIn();
        Comment reply = Comment.newComment(-1, 14, parent.commentNo, null, null);
        reply.content = "Same here";
        CommentWriteResponse.Result result = run(CommentRequests.write(reply)).data.result;
        assertEquals(4, result.parent.replyCount);
        assertEquals(article(14).comments.size(), result.count.commentCount);
        assertEquals(14, ((CommentRequests.CommentChangedEvent) events.get(0)).articleId);
        run(CommentRequests.deleteComment(14, result.comment));
        assertEquals(28, article(14).comments.size());
    }

    @Test
    public void likeAndUnlike() {
        host.signIn();
        new LikeApi.LikeRequest(1).like(host.activity);
        host.idle();
        new LikeApi.LikeRequest(1).unlike(host.activity);
        host.idle();
        LikeApi.LikeEvent liked = (LikeApi.LikeEvent) events.get(0);
        LikeApi.LikeEvent unliked = (LikeApi.LikeEvent) events.get(1);
        assertTrue(liked.liked);
        assertFalse(unliked.liked);
        assertEquals(liked.likeCount - 1, unliked.likeCount);
        assertEquals(store.cafe.articles.get(0).likedBy.size(), unliked.likeCount);
    }

    @Test
    public void profileImageUpload() throws Exception {
        host.signIn();
        Responses.UploadInfo info = run(ProfileRequests.uploadInfo()).data;
        File image = File.createTempFile("face", ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
        ImageUploadResponse uploaded = run(ProfileRequests.uploadImage(info, image)).data;
        String id = uploaded.imageUrl.substring(uploaded.imageUrl.lastIndexOf('/') + 1);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, store.uploads.get(id));
    }
}
