/*
 * Holds a list of streaming videos together with metadata made of a last streaming id, a last flag
 * and a total count. StreamingHomeResponse.isEmpty reads totalCount from this metadata.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.List;

@Keep
public class StreamingVideosResponse extends Response {

    public Metadata metadata;
    public List<StreamingVideo> streamingVideos;

    /**
     * One video entry of the list, with plain public fields and no behaviour.
     */
    @Keep
    public static class StreamingVideo {

        public boolean own;
        public String streamerId;

        public String nickName;
        public String streamerProfileImageUrl;
        public String streamingId;

        public String title;
        public int viewCount;
        public int likeCount;

        public String thumbnailImage;
        public String vid;

        public int videoLikeCount;
        public boolean encoded;
        public float playTime;
        public String createDateTime;
    }

    @Keep
    public static class Metadata {
        public String lastStreamingId;
        public boolean last;
        public int totalCount;
    }
}
