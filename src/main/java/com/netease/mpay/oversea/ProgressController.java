package com.netease.mpay.oversea;

/**
 * Handle to a progress indicator that can be hidden.
 */
public interface ProgressController {
    void dismiss2();
}
