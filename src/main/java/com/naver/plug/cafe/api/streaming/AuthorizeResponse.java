/*
 * Holds a streaming authorization reply as public fields, including agreement state and its URL.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

@Keep
public class AuthorizeResponse extends Response {

    public boolean authority;
    public boolean agree;
    public String agreementUrl;
    public int publishActiveTime;
    public boolean selfCamera;
}
