/*
 * Receives shareFinished's flag; the default share sends false.
 */
package com.netease.ntunisdk.base;

public interface OnShareListener {
    void onShareFinished(boolean success);
}
