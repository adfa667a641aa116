/*
 * Base for results that hold an integer code; toJson returns an empty object unless a subclass
 * overrides it.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public abstract class BaseResult {
    protected int code;

    public int getCode() {
        return code;
    }

    public JSONObject toJson() {
        return new JSONObject();
    }
}
