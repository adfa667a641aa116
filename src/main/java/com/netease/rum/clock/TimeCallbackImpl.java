/*
 * Callback that ClockProxy invokes when a registered interval elapses, passing the current time in
 * milliseconds.
 */
package com.netease.rum.clock;

/**
* 定时器到期后回调
 */
public interface TimeCallbackImpl {
    public void onTimeCallback(long timestamp);
}
