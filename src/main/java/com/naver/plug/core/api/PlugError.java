/*
 * Holds one message for a failed request; toString returns it, so the error prints as that
 * message.
 */
package com.naver.plug.core.api;

/**
 * A failed request: the server's message, or the reason the request could not be sent.
 */
public class PlugError {
    public String errorMessage;

    public PlugError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
