/*
 * Holds one ClockProxy registration: the callback to run, its interval in seconds, and the
 * millisecond time at which its current interval started.
 */
package com.netease.rum.clock;

/**
* 定时器回调内容
 */
public class TimeCallbackImplUnit {
    private TimeCallbackImpl mTimeCallbackImpl = null;
    /**
     * The -1 defaults mark unset values; ClockProxy sets both before storing a unit.
     */
    private int mInterval = -1;
    private long mStartTime = -1;

    public TimeCallbackImpl getTimeCallbackImpl() {
        return mTimeCallbackImpl;
    }

    public void setTimeCallbackImpl(TimeCallbackImpl mTimeCallbackImpl) {
        this.mTimeCallbackImpl = mTimeCallbackImpl;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int mInterval) {
        this.mInterval = mInterval;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }
}
