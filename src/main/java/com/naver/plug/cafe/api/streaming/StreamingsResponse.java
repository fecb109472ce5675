/*
 * Holds a list of live streamings plus metadata with a last streaming id, a last flag and a total
 * count, which StreamingHomeResponse.isEmpty reads. Each entry keeps its status as a private
 * integer and exposes it as a StreamingStatus.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.List;

@Keep
public class StreamingsResponse extends Response {

    public Metadata metadata;
    public List<Streaming> streamings;

    @Keep
    public static class Streaming {
        public boolean own;
        public String streamerId;
        public String streamerProfileImageUrl;
        public String nickName;
        public String liveId;
        public String title;
        /**
         * Java lets this field and the streamingStatus() method share a name; callers outside the
         * class see only the method.
         */
        private int streamingStatus;
        public String streamingId;
        public String createDateTime;
        public int viewCount;
        public int likeCount;
        public String thumbnailImage;

        public StreamingStatus streamingStatus() {
            return StreamingStatus.from(streamingStatus);
        }
    }

    @Keep
    public static class Metadata {
        public String lastStreamingId;
        public boolean last;
        public int totalCount;
    }
}
