/*
 * Wraps a started Request so callers can cancel it; because the constructor is package-private,
 * only code in this package can make one, as MootRequests.start does.
 */
package com.naver.plug.moot.api.request;

import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;

/**
 * A running lounge request.
 */
public class RequestBuilder<T extends Response> {
    private final Request<T> request;

    RequestBuilder(Request<T> request) {
        this.request = request;
    }

    public void cancel() {
        request.cancel();
    }
}
