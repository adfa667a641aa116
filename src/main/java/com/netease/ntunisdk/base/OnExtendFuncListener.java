/*
 * Receives the JSON text that extendFuncCall hands to the game.
 */
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
