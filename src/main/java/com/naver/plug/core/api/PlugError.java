package com.naver.plug.core.api;

/**
 * A failed request: the server's message, or the reason the request could not be sent.
 */
public class PlugError {
    public String errorMessage;
    public int code;

    public PlugError(String errorMessage) {
        this(0, errorMessage);
    }

    public PlugError(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return code + ": " + errorMessage;
    }
}
