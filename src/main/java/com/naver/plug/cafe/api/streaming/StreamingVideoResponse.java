/*
 * Describes one streaming video, with encoding state, play time and the same Quality and
 * Authorities types that StreamingResponse uses.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.Collections;
import java.util.List;

@Keep
public class StreamingVideoResponse extends Response {

    private static final int STREAMING_VIDEO_NOT_EXIST_ERROR_CODE = 11010;

    public boolean own;
    public String streamerId;
    public String streamerProfileImageUrl;
    public String nickName;

    public String streamingId;
    public String title;
    public int viewCount;
    public int likeCount;

    public String thumbnailImage;
    public String createDateTime;
    public boolean encoded;
    public float playTime;

    /**
     * Defaults to an immutable empty list, so a fresh object never yields null here, but adding to
     * that default throws UnsupportedOperationException.
     */
    public List<StreamingResponse.Quality> qualities = Collections.emptyList();

    public String vid;
    public String linkUrl;
    public StreamingResponse.Authorities authority;
}
