/*
 * Shares one static worker pool for GM bridge background jobs and a main-looper Handler for
 * handing results back. executeTask creates the pool lazily with init(2, 5, 0) when none exists or
 * the old one was shut down, so sizes passed to an earlier init call take precedence. shutdown
 * followed by executeTask therefore gets a fresh pool.
 */
package com.netease.unisdk.gmbridge5.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The GM bridge's background pool and its hand-off to the main thread.
 */
public final class TaskExecutor {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static ThreadPoolExecutor sPool;

    private TaskExecutor() {
    }

    /** A pool of core threads growing to max, idle threads ending after keepAliveSeconds. */
    public static synchronized void init(int core, int max, int keepAliveSeconds) {
        // A live pool is kept, so later init calls with other sizes change nothing.
        if (sPool == null || sPool.isShutdown()) {
            sPool = new ThreadPoolExecutor(core, max, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }

    public static synchronized void executeTask(Runnable task) {
        init(2, 5, 0);
        sPool.execute(task);
    }

    /** Runs at once on the main thread, else posts there. */
    public static void runTaskOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the task runs synchronously before this method returns; from any
            // other thread it runs later, in the order tasks were posted.
            task.run();
        } else {
            sMainHandler.post(task);
        }
    }

    public static synchronized void shutdown() {
        if (sPool != null) {
            // Tasks already queued still run, and clearing the field makes the next executeTask
            // build a new pool.
            sPool.shutdown();
            sPool = null;
        }
    }
}
