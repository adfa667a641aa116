/*
 * Retry record held in the queue's pending map; the volatile intercepted flag, set on the request
 * thread, is read by retry tasks on other threads so that they skip the reload.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime;

public class ErrorTriggeredRetryState {

    private volatile boolean intercepted;

    private final long firstErrorTime;

    public ErrorTriggeredRetryState(long firstErrorTime) {
        this.intercepted = false;
        this.firstErrorTime = firstErrorTime;
    }

    public long getFirstErrorTime() {
        return firstErrorTime;
    }

    public boolean isIntercepted() {
        return intercepted;
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }
}
