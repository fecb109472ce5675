/*
 * Test listener that records the last response or error a request delivers and counts every
 * callback, so tests can tell whether delivery happened at all.
 */
package com.naver.plug.core.api.request;

import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;

/** Test listener keeping what a request delivered. */
public class Captor<T extends Response> extends RequestListener<T> {
    public T data;
    public PlugError error;
    public int calls;

    @Override
    public void onSuccess(T response) {
        data = response;
        calls++;
    }

    @Override
    public void onFailure(PlugError e) {
        error = e;
        calls++;
    }
}
