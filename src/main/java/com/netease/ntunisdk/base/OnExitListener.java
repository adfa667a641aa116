/*
 * Exit callbacks; ntOpenExitView calls onOpenExitViewFailed when the channel shows no exit view.
 */
package com.netease.ntunisdk.base;

public interface OnExitListener {
    void exitApp();

    void onOpenExitViewFailed();
}
