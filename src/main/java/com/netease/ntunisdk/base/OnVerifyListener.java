/*
 * Result callback: success carries a code and a response, failure a code and a message.
 */
package com.netease.ntunisdk.base;

public interface OnVerifyListener {
    void onSuccess(int code, String response);

    void onFailure(int code, String message);
}
