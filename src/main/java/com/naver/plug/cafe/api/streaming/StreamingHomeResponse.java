/*
 * Groups a live list, a video list and a list of streamers into one response, and reports whether
 * both lists are empty.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.List;

@Keep
public class StreamingHomeResponse extends Response {

    public StreamingsResponse live;
    public StreamingVideosResponse vod;
    public StreamingMembers popularStreamer;

    @Keep
    public static class StreamingMembers {
        public List<Streamer> streamers;
    }

    @Keep
    public static class Streamer {
        public String nickName;
        public String streamerId;
        public String profileImageUrl;
        public boolean own;
        public boolean live;
    }

    /**
     * Returns true only when both totalCount values are 0; for example, live 0 and vod 3 gives
     * false. live, vod and their metadata must be set, or this throws a NullPointerException.
     */
    public boolean isEmpty() {
        return live.metadata.totalCount == 0 && vod.metadata.totalCount == 0;
    }
}
