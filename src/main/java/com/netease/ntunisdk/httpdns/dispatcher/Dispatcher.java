/*
 * A process-wide singleton around one lazily created cached thread pool. put is the entry point
 * and creates the pool on first use.
 */
package com.netease.ntunisdk.httpdns.dispatcher;

import com.netease.ntunisdk.httpdns.Call;
import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued resolution calls, each on its own worker thread, so one slow domain does not
 * hold up the others.
 */
public class Dispatcher {
    private static final Dispatcher sInstance = new Dispatcher();
    private ExecutorService mExecutor;

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return sInstance;
    }

    public synchronized void start() {
        if (mExecutor == null) {
            LogUtil.i("Dispatcher [start]");
            // A cached pool reuses idle threads and otherwise starts new ones without limit.
            mExecutor = Executors.newCachedThreadPool();
        }
    }

    public synchronized void put(Call call) {
        // A null call is ignored silently.
        if (call == null) {
            return;
        }
        // start does nothing once the pool exists, so calling it here makes a separate start call
        // optional.
        start();
        LogUtil.i("Dispatcher [put] " + call);
        mExecutor.submit(call);
    }
}
