/*
 * Gson fills success and message from the answer's JSON; Request treats success false as a failure
 * carrying that message.
 */
package com.naver.plug.core.api;

import com.naver.plug.core.model.BaseModel;

/**
 * Body of every server answer: success, and the server's message when it fails.
 */
public class Response extends BaseModel {
    public boolean success;
    public String message;

    public String getErrorMessage() {
        return message;
    }
}
