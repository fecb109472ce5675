/*
 * Holds the stream URL, streaming id and stream key of a response as public fields.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

@Keep
public class StreamingKeyResponse extends Response {

    public String streamUrl;
    public String streamingId;
    public String streamKey;
}
