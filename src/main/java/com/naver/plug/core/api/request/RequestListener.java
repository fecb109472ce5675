/*
 * Callback base for a Request's outcome: subclasses must handle success, while failure and the
 * final step default to doing nothing, so overriding them is optional.
 */
package com.naver.plug.core.api.request;

import android.support.annotation.NonNull;

import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;

/**
 * Result of a {@link Request}, called on the main thread: onSuccess or onFailure, then onFinally.
 */
public abstract class RequestListener<T extends Response> {
    public abstract void onSuccess(@NonNull T response);

    public void onFailure(@NonNull PlugError error) {
    }

    public void onFinally(T data, PlugError error) {
    }
}
