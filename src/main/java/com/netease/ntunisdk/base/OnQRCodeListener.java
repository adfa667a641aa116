/*
 * Callback with a single result string, set by setQRCodeListener.
 */
package com.netease.ntunisdk.base;

public interface OnQRCodeListener {
    void createQRCodeDone(String result);
}
