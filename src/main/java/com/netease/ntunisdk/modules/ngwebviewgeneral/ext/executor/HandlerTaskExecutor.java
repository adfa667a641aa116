package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 基于 Handler 的任务执行器
 *
 * <p>可使用外部传入的 Handler（不管理其生命周期），
 * 也可自行创建 HandlerThread 作为工作线程（shutdown() 时退出）。</p>
 *
 * <pre>{@code
 * // 使用主线程 Looper
 * ITaskExecutor executor = new HandlerTaskExecutor(new Handler(Looper.getMainLooper()));
 * executor.execute(() -> { ... });   // post 到主线程执行
 *
 * // 使用自定义工作线程
 * ITaskExecutor executor = new HandlerTaskExecutor("MyWorker",
 *     Process.THREAD_PRIORITY_BACKGROUND);
 * }</pre>
 */
public class HandlerTaskExecutor implements ITaskExecutor {

    /**
     * The Handler and thread fields are not volatile. Only the read of mHandler into a local
     * guards against concurrent shutdown.
     */
    private Handler mHandler;
    private HandlerThread mThread;
    private volatile boolean mIsShutdown = false;

    /**
     * 使用已有的 Handler 构造
     *
     * @param handler 用于 post 任务的 Handler
     */
    public HandlerTaskExecutor(Handler handler) {
        this.mHandler = handler;
        // With an external Handler, shutdown only drops the reference. Its Looper keeps running,
        // and tasks already posted still run.
        this.mThread = null; // 不管理生命周期
    }

    /**
     * 创建一个新的工作线程和 Handler
     *
     * @param threadName 线程名
     * @param priority   线程优先级（如 Process.THREAD_PRIORITY_BACKGROUND）
     */
    public HandlerTaskExecutor(String threadName, int priority) {
        mThread = new HandlerThread(threadName, priority);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public void execute(Runnable task) {
        // After shutdown mHandler is null, so new tasks are dropped silently and not rejected.
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(task);
        }
    }

    @Override
    public void executeDelayed(Runnable task, long delayMillis) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.postDelayed(task, delayMillis);
        }
    }

    @Override
    public void cancel(Runnable task) {
        Handler handler = mHandler;
        if (handler != null) {
            // Removes only queued instances of this same Runnable. A task that is already running
            // is not interrupted.
            handler.removeCallbacks(task);
        }
    }

    @Override
    public void shutdown() {
        // A second call returns at once. The check and the set are not atomic, but both branches
        // only quit and null fields.
        if (mIsShutdown) return;
        mIsShutdown = true;
        HandlerThread thread = mThread;
        if (thread != null) {
            // quitSafely lets messages that are already due finish and drops delayed ones that are
            // not yet due.
            thread.quitSafely();
            mThread = null;
        }
        mHandler = null;
    }
}
