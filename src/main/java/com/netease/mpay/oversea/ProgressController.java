package com.netease.mpay.oversea;

/**
 * Handle to a progress indicator that can be shown and hidden.
 */
public interface ProgressController {
    void showSafely();

    void dismissSafely();
}
