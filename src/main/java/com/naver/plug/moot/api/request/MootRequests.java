/*
 * Builds lounge API calls as Request objects, each with an HTTP method, a path under
 * "/lounges/{id}" and the response class to parse into. Every call goes through start(), which
 * runs the request at once and adapts the two single-purpose listeners to one RequestListener.
 * start() then hands back a RequestBuilder, which can only cancel. The read calls take the lounge
 * id as an argument, while logout and write read it from the SDK settings. Page params and other
 * params are copied onto the request before start(), since the request has already run by the time
 * the caller gets the builder.
 */
package com.naver.plug.moot.api.request;

import android.support.annotation.NonNull;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.moot.api.response.MootResponses;

import java.util.Map;

/**
 * The lounge API. Each call starts at once and answers one of its two listeners on the main thread.
 */
public class MootRequests {

    /**
     * Success callback; start() calls it with the parsed response of the request's class.
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(PlugError error);
    }

    /**
     * Base path of one lounge, which every other path extends; "L1" gives "/lounges/L1".
     */
    private static String lounge(String loungeId) {
        return "/lounges/" + loungeId;
    }

    /**
     * Lists posts at a path the caller builds. pageParams, such as a Paging's next params, are
     * added as request params; null adds none.
     */
    public static RequestBuilder<MootResponses.MootBoardPostsResponse> requestPosts(String path,
            Map<String, String> pageParams, Listener<MootResponses.MootBoardPostsResponse> listener,
            ErrorListener errorListener) {
        Request<MootResponses.MootBoardPostsResponse> request =
                new Request<>("GET", path, MootResponses.MootBoardPostsResponse.class);
        putAll(request, pageParams);
        return start(request, listener, errorListener);
    }

    /**
     * Works like requestPosts, with the keyword param set first. A page param map that also holds
     * "keyword" reaches param() after it, so Request decides which value is kept.
     */
    public static RequestBuilder<MootResponses.MootBoardPostsResponse> searchPosts(String path, String keyword,
            Map<String, String> pageParams, Listener<MootResponses.MootBoardPostsResponse> listener,
            ErrorListener errorListener) {
        Request<MootResponses.MootBoardPostsResponse> request =
                new Request<>("GET", path, MootResponses.MootBoardPostsResponse.class).param("keyword", keyword);
        putAll(request, pageParams);
        return start(request, listener, errorListener);
    }

    public static RequestBuilder<MootResponses.MootLoungeResponse> requestLounge(String loungeId,
            Listener<MootResponses.MootLoungeResponse> listener, ErrorListener errorListener) {
        return start(new Request<>("GET", lounge(loungeId), MootResponses.MootLoungeResponse.class),
                listener, errorListener);
    }

    public static RequestBuilder<MootResponses.MootBoardsResponse> requestBoards(String loungeId,
            Listener<MootResponses.MootBoardsResponse> listener, ErrorListener errorListener) {
        return start(new Request<>("GET", lounge(loungeId) + "/boards", MootResponses.MootBoardsResponse.class),
                listener, errorListener);
    }

    /**
     * Board 3 of lounge "L1" is fetched from "/lounges/L1/boards/3".
     */
    public static RequestBuilder<MootResponses.MootBoardResponse> requestBoard(String loungeId, int boardNo,
            Listener<MootResponses.MootBoardResponse> listener, ErrorListener errorListener) {
        return start(new Request<>("GET", lounge(loungeId) + "/boards/" + boardNo,
                MootResponses.MootBoardResponse.class), listener, errorListener);
    }

    /**
     * Ends the signed-in user's lounge session on the server.
     */
    public static RequestBuilder<Response> logout(Listener<Response> listener, ErrorListener errorListener) {
        return start(new Request<>("POST", lounge(GlinkSdk.getSettings().getLoungeId()) + "/logout", Response.class),
                listener, errorListener);
    }

    /**
     * Posts to the lounge set in the settings, not to a passed lounge id; title and content go as
     * the params of the same names, for example to "/lounges/L1/boards/3/posts".
     */
    public static RequestBuilder<MootResponses.MootPostResponse> write(int boardNo, String title, String content,
            Listener<MootResponses.MootPostResponse> listener, ErrorListener errorListener) {
        return start(new Request<>("POST", lounge(GlinkSdk.getSettings().getLoungeId()) + "/boards/" + boardNo + "/posts",
                MootResponses.MootPostResponse.class).param("title", title).param("content", content),
                listener, errorListener);
    }

    /**
     * Copies the entries in the map's iteration order; a null map is allowed and leaves the
     * request unchanged.
     */
    private static void putAll(Request<?> request, Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                request.param(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Both listeners must be non-null, because each is called without a check when its outcome
     * arrives. onFinally is not overridden, so it keeps RequestListener's empty default.
     */
    private static <T extends Response> RequestBuilder<T> start(Request<T> request, final Listener<T> listener,
            final ErrorListener errorListener) {
        request.execute(GlinkSdk.getContext(), new RequestListener<T>() {
            @Override
            public void onSuccess(@NonNull T response) {
                listener.onResponse(response);
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                errorListener.onError(error);
            }
        });
        // The request is already running here, so cancel() on this builder is the caller's only
        // handle on it.
        return new RequestBuilder<>(request);
    }
}
