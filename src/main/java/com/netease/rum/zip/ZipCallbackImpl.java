/*
 * Callback through which zip results arrive as a JSONObject.
 */
package com.netease.rum.zip;

import org.json.JSONObject;

/**
 * 这是压缩结果回调接口
 *
 */
public interface ZipCallbackImpl {
    void onZipCallback(JSONObject json);
}
