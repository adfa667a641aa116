/*
 * Receives webViewNativeCall's action and data as templateId and message.
 */
package com.netease.ntunisdk.base;

public interface OnWebViewListener {
    void OnWebViewNativeCall(String templateId, String message);
}
