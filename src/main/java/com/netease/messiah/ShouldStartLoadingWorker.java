/*
 * Run on the UI thread while a caller waits on the latch: run writes the engine's answer into the
 * first slot of the shared array and only then counts down. The caller must await the latch before
 * reading allow[0].
 */
package com.netease.messiah;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the engine on the UI thread whether the web view should leave a URL to it, stores the
 * answer in allow[0] and releases the waiting web view thread.
 */
class ShouldStartLoadingWorker implements Runnable {
    private final CountDownLatch mLatch;
    private final boolean[] mAllow;
    private final int mViewTag;
    private final String mUrl;

    ShouldStartLoadingWorker(CountDownLatch latch, boolean[] allow, int viewTag, String url) {
        mLatch = latch;
        mAllow = allow;
        mViewTag = viewTag;
        mUrl = url;
    }

    @Override
    public void run() {
        mAllow[0] = MessiahWebView._shouldStartLoading(mViewTag, mUrl);
        // Counting down after the write means a thread returning from await sees the stored
        // answer.
        mLatch.countDown();
    }
}
