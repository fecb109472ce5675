/*
 * Holds a polled streaming state: a title, viewer counts, and an end or failure status whose raw
 * integer code is turned into a StreamingStatus on demand.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

@Keep
public class StreamingPollingResponse extends Response {

    @Keep
    public static class OliveStat {
        public String liveId;
        public String status;

        /**
         * 실시간 시청자 수
         */
        public int cv;

        /**
         * 전체 시청자 수
         */
        public int pv;
    }

    /**
     * 스트리밍 종료/실패시 메시지와 에러
     */
    @Keep
    public static class StreamingStat {
        public boolean error;
        public String message;

        private int streamingStatus;

        /**
         * Maps the private integer through StreamingStatus.from on each call, so callers never
         * handle the raw code.
         */
        public StreamingStatus status() {
            return StreamingStatus.from(streamingStatus);
        }
    }

    @Keep
    public static class Count {
        /**
         * 실시간 시청자 수
         */
        public int cv;
    }

    public String title;
    public OliveStat oliveStat;
    public StreamingStat streamingStatus;
    public Count count;
}
