/*
 * Declares a single callback that receives a string plus a byte array.
 */
package com.netease.ntunisdk.base.callback;

public interface U3dCallback {
    void onCallback(String str, byte[] bs);
}
