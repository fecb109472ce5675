// Stand-in for the SDK's server side (community, lounge and streaming API, sign-in service): StreamingRoutes of the stub server.
package com.naver.plug.stub;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The streaming part of the server stand-in: live streams and videos of the cafe seeded from
 * stub-streams.json, with paging and sorting, viewers and likes, chat, reports, broadcast
 * authorization and streaming keys. Streams go LIVE when a key is issued (nothing is received
 * over RTMP) and become videos when ended.
 */
class StreamingRoutes {
    static final int STATUS_LIVE = 1;
    static final int STATUS_END = 2;
    static final int SORT_VIEWS = 1;
    static final int LIVE_PAGE_SIZE = 2;
    static final int VIDEO_PAGE_SIZE = 3;

    /** The seed file's shape. */
    static class Data {
        int publishActiveTime;
        boolean selfCamera;
        String agreementUrl;
        List<String> agreedUsers = new ArrayList<>();
        List<ReportType> reportTypes = new ArrayList<>();
        List<ReportType> messageReportTypes = new ArrayList<>();
        List<Stream> streams = new ArrayList<>();
    }

    static class ReportType {
        String code;
        String text;
        boolean reason;
    }

    static class Stream {
        String streamingId;
        String streamerId;
        String title;
        long createdAt;
        int status;
        int viewCount;
        int likeCount;
        float playTime;
        List<Chat> chats = new ArrayList<>();
        transient int watching;
        transient List<String> reports = new ArrayList<>();
    }

    static class Chat {
        String streamingMessageId;
        String userId;
        String contents;
    }

    private final StubServer server;
    private final Data data;
    /** a page's lastStreamingId -> the sort the page was made with, so the next page keeps it */
    private final Map<String, Integer> cursorSorts = new HashMap<>();
    private int nextMessageId = 1;
    private int nextStreamingId = 1;

    private StreamingRoutes(StubServer server, Data data) {
        this.server = server;
        this.data = data;
        for (Stream stream : data.streams) {
            for (Chat chat : stream.chats) {
                chat.streamingMessageId = "m" + nextMessageId++;
            }
        }
    }

    static void register(StubServer server) {
        StreamingRoutes s = new StreamingRoutes(server, StubServer.readJson("stub-streams.json", Data.class));
        server.route("GET", "/streamings/home", c -> ok(
                "live", s.livePage(c.param("userId"), null, c.intParam("sortType", 0)),
                "vod", s.videoPage(c.param("userId"), null, c.intParam("sortType", 0))));
        server.route("GET", "/streamings/lives", c -> ok(s.livePage(c.param("userId"), c.param("lastStreamingId"), -1)));
        server.route("GET", "/streamings/videos", c -> ok(s.videoPage(c.param("userId"), c.param("lastStreamingId"), c.intParam("sortType", 0))));
        server.route("GET", "/streamings/authorize", s::authorize);
        server.route("POST", "/streamings/key", s::streamingKey);
        server.route("GET", "/streamings/([^/]+)/live", s::live);
        server.route("POST", "/streamings/([^/]+)/leave", c -> {
            Stream stream = s.stream(c, STATUS_LIVE);
            stream.watching = Math.max(0, stream.watching - 1);
            return ok();
        });
        server.route("GET", "/streamings/([^/]+)/video", s::video);
        server.route("GET", "/streamings/([^/]+)/polling", c -> s.polling(s.stream(c, 0)));
        server.route("POST", "/streamings/([^/]+)/likes", c -> {
            c.user();
            Stream stream = s.stream(c, 0);
            return ok("likeCount", ++stream.likeCount);
        });
        server.route("GET", "/streamings/([^/]+)/chats", s::chats);
        server.route("POST", "/streamings/([^/]+)/chats", s::sendChat);
        server.route("GET", "/streamings/([^/]+)/report-types", s::reportTypes);
        server.route("POST", "/streamings/([^/]+)/reports", s::report);
        server.route("POST", "/streamings/([^/]+)/end", s::end);
    }

    /** A JSON object of key/value pairs (or of the given map) with success=true. */
    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        if (pairs.length == 1) {
            @SuppressWarnings("unchecked") Map<String, Object> page = (Map<String, Object>) pairs[0];
            map.putAll(page);
        } else {
            map.putAll(map(pairs));
        }
        return map;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The stream of the path's first group; status 0 takes any. */
    private Stream stream(StubServer.Call c, int status) {
        for (Stream stream : data.streams) {
            if (stream.streamingId.equals(c.group(1)) && (status == 0 || stream.status == status)) {
                return stream;
            }
        }
        throw c.fail(404, "No such broadcast.");
    }

    private List<Stream> sorted(String userId, int status, int sortType) {
        List<Stream> list = new ArrayList<>();
        for (Stream stream : data.streams) {
            if (stream.status == status && (userId == null || userId.equals(stream.streamerId))) {
                list.add(stream);
            }
        }
        Comparator<Stream> newest = Comparator.comparingLong((Stream st) -> st.createdAt).reversed();
        list.sort(sortType == SORT_VIEWS ? Comparator.comparingInt((Stream st) -> -st.viewCount).thenComparing(newest) : newest);
        return list;
    }

    /**
     * The page after lastStreamingId (the first for null) and its metadata. A sort of -1 takes
     * the one the previous page was made with.
     */
    private Map<String, Object> page(String userId, String lastStreamingId, int status, int sortType, int size, String listKey) {
        if (sortType < 0) {
            sortType = cursorSorts.getOrDefault(lastStreamingId, 0);
        }
        List<Stream> all = sorted(userId, status, sortType);
        int from = 0;
        if (lastStreamingId != null) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).streamingId.equals(lastStreamingId)) {
                    from = i + 1;
                }
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        int to = Math.min(all.size(), from + size);
        for (Stream stream : all.subList(from, to)) {
            Map<String, Object> item = status == STATUS_LIVE ? liveItem(stream) : videoItem(stream);
            item.put("streamingId", stream.streamingId);
            items.add(item);
        }
        String last = to > from ? all.get(to - 1).streamingId : lastStreamingId;
        if (last != null) {
            cursorSorts.put(last, sortType);
        }
        return map("metadata", map("lastStreamingId", last, "last", to >= all.size(), "totalCount", all.size()), listKey, items);
    }

    private Map<String, Object> livePage(String userId, String lastStreamingId, int sortType) {
        return page(userId, lastStreamingId, STATUS_LIVE, sortType, LIVE_PAGE_SIZE, "streamings");
    }

    private Map<String, Object> videoPage(String userId, String lastStreamingId, int sortType) {
        return page(userId, lastStreamingId, STATUS_END, sortType, VIDEO_PAGE_SIZE, "streamingVideos");
    }

    private Map<String, Object> common(Stream stream, String viewer) {
        return map("own", stream.streamerId.equals(viewer), "streamerId", stream.streamerId,
                "nickName", server.store().nickname(stream.streamerId), "title", stream.title,
                "viewCount", stream.viewCount, "likeCount", stream.likeCount,
                "createDateTime", Instant.ofEpochMilli(stream.createdAt).toString());
    }

    private Map<String, Object> liveItem(Stream stream) {
        Map<String, Object> item = common(stream, null);
        item.put("liveId", "live-" + stream.streamingId);
        item.put("streamingStatus", stream.status);
        return item;
    }

    private Map<String, Object> videoItem(Stream stream) {
        Map<String, Object> item = common(stream, null);
        item.put("vid", "vid-" + stream.streamingId);
        item.put("encoded", true);
        item.put("playTime", stream.playTime);
        return item;
    }

    /** 720p and 480p; 480p is the default. */
    private List<Map<String, Object>> qualities(Stream stream) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String quality : new String[] {"720", "480"}) {
            list.add(map("qualityId", quality, "title", quality + "p", "defaultVideo", quality.equals("480"),
                    "url", server.url() + "/media/" + stream.streamingId + "/" + quality + ".m3u8"));
        }
        return list;
    }

    private Map<String, Object> authorities(Stream stream, String viewer) {
        boolean signedIn = viewer != null;
        boolean open = stream.status == STATUS_LIVE;
        return map(
                "chat", authority(signedIn && open, signedIn ? "Chat is closed." : "Please sign in to chat."),
                "like", authority(signedIn, "Please sign in to like."),
                "report", authority(signedIn && !stream.streamerId.equals(viewer), signedIn ? "You cannot report your own broadcast." : "Please sign in to report."),
                "deletion", authority(stream.streamerId.equals(viewer), null));
    }

    private static Map<String, Object> authority(boolean able, String errorMessage) {
        return map("able", able, "errorMessage", able ? null : errorMessage);
    }

    /** Joins a live stream: one more viewer now and in total. An ended one is answered as ended. */
    private Object live(StubServer.Call c) {
        Stream stream = stream(c, 0);
        if (stream.status == STATUS_LIVE) {
            stream.viewCount++;
            stream.watching++;
        }
        Map<String, Object> answer = ok();
        answer.putAll(liveItem(stream));
        answer.put("own", stream.streamerId.equals(c.userId()));
        answer.put("qualities", qualities(stream));
        answer.put("authority", authorities(stream, c.userId()));
        return answer;
    }

    private Object video(StubServer.Call c) {
        Stream stream = stream(c, STATUS_END);
        stream.viewCount++;
        Map<String, Object> answer = ok();
        answer.putAll(videoItem(stream));
        answer.put("own", stream.streamerId.equals(c.userId()));
        answer.put("qualities", qualities(stream));
        answer.put("authority", authorities(stream, c.userId()));
        return answer;
    }

    private Object polling(Stream stream) {
        boolean ended = stream.status != STATUS_LIVE;
        return ok("title", stream.title,
                "oliveStat", map("liveId", "live-" + stream.streamingId, "status", ended ? "END" : "LIVE", "cv", stream.watching, "pv", stream.viewCount),
                "count", map("cv", stream.watching),
                "streamingStatus", map("error", false, "message", ended ? "The broadcast has ended." : null, "streamingStatus", stream.status));
    }

    private Map<String, Object> message(Chat chat, String viewer) {
        return map("streamingMessageId", chat.streamingMessageId, "streamingMessageType", "text",
                "userId", chat.userId, "nickName", server.store().nickname(chat.userId),
                "contents", chat.contents, "own", chat.userId.equals(viewer));
    }

    /** Messages after lastMessageId, oldest first. */
    private Object chats(StubServer.Call c) {
        Stream stream = stream(c, 0);
        String lastMessageId = c.param("lastMessageId");
        boolean after = lastMessageId == null;
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Chat chat : stream.chats) {
            if (after) {
                messages.add(message(chat, c.userId()));
            }
            after |= chat.streamingMessageId.equals(lastMessageId);
        }
        return ok("messages", messages);
    }

    private Object sendChat(StubServer.Call c) {
        String userId = c.user();
        Stream stream = stream(c, 0);
        String contents = c.param("contents");
        if (stream.status != STATUS_LIVE) {
            throw c.fail("Chat is closed.");
        }
        if (contents == null || contents.trim().isEmpty()) {
            throw c.fail("Write a message first.");
        }
        Chat chat = new Chat();
        chat.streamingMessageId = "m" + nextMessageId++;
        chat.userId = userId;
        chat.contents = contents.trim();
        stream.chats.add(chat);
        Map<String, Object> answer = ok();
        answer.putAll(message(chat, userId));
        return answer;
    }

    private Chat chat(StubServer.Call c, Stream stream, String messageId) {
        for (Chat chat : stream.chats) {
            if (chat.streamingMessageId.equals(messageId)) {
                return chat;
            }
        }
        throw c.fail(404, "No such message.");
    }

    private Object reportTypes(StubServer.Call c) {
        Stream stream = stream(c, 0);
        String messageId = c.param("streamingMessageId");
        String masked = null;
        if (messageId != null) {
            String writer = chat(c, stream, messageId).userId;
            masked = writer.substring(0, Math.min(2, writer.length())) + "***";
        }
        return ok("maskedUserId", masked, "reportTypes", data.reportTypes, "messageReportTypes", data.messageReportTypes);
    }

    /** One report per user and target; a type that asks for a reason needs one. */
    private Object report(StubServer.Call c) {
        String userId = c.user();
        Stream stream = stream(c, 0);
        String messageId = c.param("streamingMessageId");
        if (messageId != null) {
            chat(c, stream, messageId);
        }
        ReportType type = null;
        for (ReportType candidate : messageId == null ? data.reportTypes : data.messageReportTypes) {
            if (candidate.code.equals(c.param("reportType"))) {
                type = candidate;
            }
        }
        String reason = c.param("reason");
        if (type == null) {
            throw c.fail("Choose a report type.");
        }
        if (type.reason && (reason == null || reason.trim().isEmpty())) {
            throw c.fail("Write the reason of the report.");
        }
        String key = userId + "/" + messageId;
        if (stream.reports.contains(key)) {
            throw c.fail("You have already reported this.");
        }
        stream.reports.add(key);
        return ok();
    }

    private Object authorize(StubServer.Call c) {
        String userId = c.user();
        Store.User user = server.store().user(userId);
        return ok("authority", user != null && user.liveAuthority, "agree", data.agreedUsers.contains(userId),
                "agreementUrl", data.agreementUrl, "publishActiveTime", data.publishActiveTime, "selfCamera", data.selfCamera);
    }

    /** Opens a live stream of the signed-in user and gives the URL and key to publish it. */
    private Object streamingKey(StubServer.Call c) {
        String userId = c.user();
        Store.User user = server.store().user(userId);
        if (user == null || !user.liveAuthority || !data.agreedUsers.contains(userId)) {
            throw c.fail(403, "You are not allowed to broadcast in this cafe.");
        }
        String title = c.param("title");
        Stream stream = new Stream();
        stream.streamingId = "new" + nextStreamingId++;
        stream.streamerId = userId;
        stream.title = title == null || title.trim().isEmpty() ? user.nickname + "'s broadcast" : title.trim();
        stream.createdAt = System.currentTimeMillis();
        stream.status = STATUS_LIVE;
        data.streams.add(stream);
        String key = UUID.randomUUID().toString();
        return ok("streamingId", stream.streamingId, "streamKey", key,
                "streamUrl", "rtmp://" + URI.create(server.url()).getHost() + "/live/" + key);
    }

    /** The streamer ends the broadcast; it becomes a video. */
    private Object end(StubServer.Call c) {
        String userId = c.user();
        Stream stream = stream(c, 0);
        if (!stream.streamerId.equals(userId)) {
            throw c.fail(403, "Only the streamer can end the broadcast.");
        }
        if (stream.status == STATUS_LIVE) {
            stream.status = STATUS_END;
            stream.watching = 0;
            stream.playTime = (System.currentTimeMillis() - stream.createdAt) / 1000f;
        }
        return ok();
    }
}
