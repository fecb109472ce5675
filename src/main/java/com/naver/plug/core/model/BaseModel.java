/*
 * Gives models JSON output through one Gson instance shared by every subclass and every call.
 */
package com.naver.plug.core.model;

import com.google.gson.Gson;

/**
 * Base of the models and responses read from and written as JSON.
 */
public class BaseModel {
    protected static final Gson GSON = new Gson();

    public String toJsonString() {
        return GSON.toJson(this);
    }
}
