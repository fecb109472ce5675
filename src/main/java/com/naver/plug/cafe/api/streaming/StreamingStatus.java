/*
 * Maps the server's integer status codes to enum states and tells which states mean the stream is
 * over.
 */
package com.naver.plug.cafe.api.streaming;

/**
 * State of a live stream as the server codes it.
 */
public enum StreamingStatus {
    UNKNOWN(-1),
    READY(0),
    LIVE(1),
    END(2),
    FAILED(3);

    public final int code;

    StreamingStatus(int code) {
        this.code = code;
    }

    /**
     * Any unmatched code, such as 7, yields UNKNOWN, never null.
     */
    public static StreamingStatus from(int code) {
        for (StreamingStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public boolean isFinished() {
        return this == END || this == FAILED;
    }
}
