/*
 * Holds one shared GET request for the cafe info. Its path comes from the current settings through
 * the overridden path(), not from a value fixed at construction, so a new cafe id is picked up
 * without a new Request. loadCafeInfo runs it and forwards success, failure and the final callback
 * unchanged to a listener typed with the base Response.
 */
package com.naver.plug.cafe.api.requests;

import android.content.Context;
import android.support.annotation.NonNull;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.Request;
import com.naver.plug.core.api.request.RequestListener;

/**
 * The cafe info every screen starts from. All loads go through forStreamingCafeRequest, so its
 * cached response is the last cafe info loaded.
 */
public class ApiRequests {

    public static final Request<Responses.CafeInfoResponse> forStreamingCafeRequest =
            new Request<Responses.CafeInfoResponse>("GET", null, Responses.CafeInfoResponse.class) {
                @Override
                protected String path() {
                    return "/cafes/" + GlinkSdk.getSettings().getCafeId() + "/info";
                }
            };

    public static void loadCafeInfo(Context context, final RequestListener<Response> listener) {
        // The wrapper exists to adapt the listener type: the caller's listener takes Response,
        // which CafeInfoResponse extends.
        forStreamingCafeRequest.execute(context, new RequestListener<Responses.CafeInfoResponse>() {
            @Override
            public void onSuccess(@NonNull Responses.CafeInfoResponse response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                listener.onFailure(error);
            }

            @Override
            public void onFinally(Responses.CafeInfoResponse data, PlugError error) {
                listener.onFinally(data, error);
            }
        });
    }
}
