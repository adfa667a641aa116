/*
 * A single hook with no arguments; the closed view passes back no result.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

/**
 * Told when the float view that was opened with it has closed.
 */
public interface NgwebviewProxy2Callback {
    void close();
}
