/*
 * ntInit wraps one around the main channel's init and one around each plug-in's init.
 */
package com.netease.ntunisdk.base;

/**
 * Answers SdkBase.ntInit once, with the main channel's code (0 success).
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
