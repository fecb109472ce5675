/*
 * Static builders of the streaming requests; each returns a new Request, not yet sent, under
 * /streamings. Lists page by the id of the last stream seen, and chats by the id of the last
 * message held. Report types come from requestReportTypes, and requestReport sends one chosen type
 * code together with the stream and, if there is one, the chat message. The streamer side uses
 * requestAuthorize, requestStreamingKey and requestEnd.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.ui.streaming.StreamingReportFragment;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;

import java.util.List;

/**
 * Requests of the streaming tab, the viewer and the streamer. A null userId means every user's
 * streams; a null lastStreamingId asks for the first page.
 */
public class StreamingApi {

    @Keep
    public static class LikeResponse extends Response {
        public int likeCount;
    }

    @Keep
    public static class ChatsResponse extends Response {
        public List<ChattingMessage> messages;
    }

    public static Request<StreamingHomeResponse> requestHome(String userId, int sortType) {
        // Only home and the video list take a sortType; all three lists take the same userId
        // filter.
        return new Request<>("GET", "/streamings/home", StreamingHomeResponse.class)
                .param("userId", userId)
                .param("sortType", sortType);
    }

    public static Request<StreamingsResponse> requestStreamings(String userId, String lastStreamingId) {
        // For the next page, pass the id of the last stream in the previous answer.
        return new Request<>("GET", "/streamings/lives", StreamingsResponse.class)
                .param("userId", userId)
                .param("lastStreamingId", lastStreamingId);
    }

    public static Request<StreamingVideosResponse> requestVideos(String userId, String lastStreamingId, int sortType) {
        return new Request<>("GET", "/streamings/videos", StreamingVideosResponse.class)
                .param("userId", userId)
                .param("lastStreamingId", lastStreamingId)
                .param("sortType", sortType);
    }

    /**
     * The message id narrows a report to one chat message; for a report on the stream itself it is
     * null.
     */
    public static Request<StreamingReportTypesResponse> requestReportTypes(StreamingReportFragment.Report report) {
        return new Request<>("GET", "/streamings/" + report.streamingId + "/report-types", StreamingReportTypesResponse.class)
                .param("streamingMessageId", messageId(report));
    }

    public static Request<Responses.ReportResponse> requestReport(StreamingReportFragment.Report report, String reportTypeCode, String reason) {
        return new Request<>("POST", "/streamings/" + report.streamingId + "/reports", Responses.ReportResponse.class)
                .param("streamingMessageId", messageId(report))
                .param("reportType", reportTypeCode)
                .param("reason", reason);
    }

    private static String messageId(StreamingReportFragment.Report report) {
        // A report with no chat message yields null, which is still passed as the
        // streamingMessageId parameter.
        return report.chattingMessage == null ? null : report.chattingMessage.streamingMessageId;
    }

    /**
     * Joins the live stream as a viewer; leave with requestLeave.
     */
    public static Request<StreamingResponse> requestLive(String streamingId) {
        return new Request<>("GET", "/streamings/" + streamingId + "/live", StreamingResponse.class);
    }

    public static Request<Response> requestLeave(String streamingId) {
        return new Request<>("POST", "/streamings/" + streamingId + "/leave", Response.class);
    }

    public static Request<StreamingVideoResponse> requestVideo(String streamingId) {
        return new Request<>("GET", "/streamings/" + streamingId + "/video", StreamingVideoResponse.class);
    }

    public static Request<StreamingPollingResponse> requestPolling(String streamingId) {
        // Each call builds a new request, so a polling loop builds one request per round.
        return new Request<>("GET", "/streamings/" + streamingId + "/polling", StreamingPollingResponse.class);
    }

    public static Request<LikeResponse> requestLike(String streamingId) {
        return new Request<>("POST", "/streamings/" + streamingId + "/likes", LikeResponse.class);
    }

    /**
     * Messages after lastMessageId, oldest first (all of them for null).
     */
    public static Request<ChatsResponse> requestChats(String streamingId, String lastMessageId) {
        // To follow a chat, pass the id of the newest message already held; null loads the whole
        // history.
        return new Request<>("GET", "/streamings/" + streamingId + "/chats", ChatsResponse.class)
                .param("lastMessageId", lastMessageId);
    }

    public static Request<ChattingMessage> requestSendChat(String streamingId, String contents) {
        // The answer is the sent message itself, typed as ChattingMessage.
        return new Request<>("POST", "/streamings/" + streamingId + "/chats", ChattingMessage.class)
                .param("contents", contents);
    }

    public static Request<AuthorizeResponse> requestAuthorize() {
        return new Request<>("GET", "/streamings/authorize", AuthorizeResponse.class);
    }

    /**
     * Opens a new live stream of the signed-in user and returns where to publish it.
     */
    public static Request<StreamingKeyResponse> requestStreamingKey(String title) {
        // The title goes as a parameter; the answer is typed StreamingKeyResponse.
        return new Request<>("POST", "/streamings/key", StreamingKeyResponse.class)
                .param("title", title);
    }

    public static Request<Response> requestEnd(String streamingId) {
        // Ends a stream by its id, such as one opened with requestStreamingKey.
        return new Request<>("POST", "/streamings/" + streamingId + "/end", Response.class);
    }
}
