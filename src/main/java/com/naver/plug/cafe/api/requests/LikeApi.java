/*
 * Like, unlike and likers requests for one article, bound to its id by LikeRequest. like and
 * unlike send a POST that requires a network connection. On success they post the server's new
 * state and count as a LikeEvent on the bus instead of returning them; on failure they show the
 * error message as a short toast in the given context. likers passes its answer straight to the
 * caller's listener.
 */
package com.naver.plug.cafe.api.requests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Likes of an article by the signed-in user.
 */
public class LikeApi {

    public static class LikeRequest {
        private final int articleId;

        public LikeRequest(int articleId) {
            this.articleId = articleId;
        }

        public void like(Context context) {
            send(context, "like");
        }

        public void unlike(Context context) {
            send(context, "unlike");
        }

        /**
         * The nicknames of the members who like the article.
         */
        public void likers(Context context, RequestListener<LikersResponse> listener) {
            new Request<>("GET", "/cafes/" + GlinkSdk.getSettings().getCafeId() + "/articles/" + articleId + "/likers",
                    LikersResponse.class)
                    .execute(context, listener);
        }

        private void send(final Context context, String action) {
            // The action is the last path segment: /cafes/<cafe>/articles/<article>/like or
            // .../unlike.
            new Request<>("POST", "/cafes/" + GlinkSdk.getSettings().getCafeId() + "/articles/" + articleId + "/" + action,
                    LikeResponse.class)
                    .checkNetworkConnected(true)
                    .execute(context, new RequestListener<LikeResponse>() {
                        @Override
                        public void onSuccess(@NonNull LikeResponse response) {
                            // The event carries the server's liked flag and count, so listeners
                            // show the state the server reports.
                            BusProvider.post(new LikeEvent(articleId, response.liked, response.likeCount));
                        }

                        @Override
                        public void onFailure(@NonNull PlugError error) {
                            // No listener is taken, so a failure reaches the user only through
                            // this toast and never reaches the caller.
                            Toast.makeText(context, error.errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    public static class LikeResponse extends Response {
        public boolean liked;
        public int likeCount;
    }

    public static class LikersResponse extends Response {
        /**
         * Initialised to an empty list, so an object whose nicknames were never set reads as empty
         * rather than null.
         */
        public List<String> nicknames = new ArrayList<>();
    }

    public static class LikeEvent {
        public final int articleId;
        public final boolean liked;
        public final int likeCount;

        public LikeEvent(int articleId, boolean liked, int likeCount) {
            this.articleId = articleId;
            this.liked = liked;
            this.likeCount = likeCount;
        }
    }
}
