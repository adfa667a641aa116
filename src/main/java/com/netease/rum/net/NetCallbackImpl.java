/*
 * Receives a request's status code, or -1, plus a text.
 */
package com.netease.rum.net;

public interface NetCallbackImpl {
    /**
     * 网络返回
     */
    void onNetCallback(int code,String result);
}
