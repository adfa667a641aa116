/*
 * Implemented by the game and set through NTCrashHunterKit.setNTEventOccurCallBack.
 */
package com.netease.androidcrashhandler.callback;

/**
 * Told of what the crash kit sees happen (a captured crash, a stalled main thread); msg is a JSON
 * object.
 */
public interface NTEventOccurCallBack {
    void onNTEventOccurCallBack(int msgCode, String msg);
}
