/*
 * Runs doInBackground on a pool thread and posts the result as a message to a Handler, which is
 * the shared MainHandler when no looper or the main looper is given. The constructor wraps a
 * WorkerCallable in a FutureTask. executeOnExecutor moves status from PENDING to RUNNING, calls
 * onPreExecute on the calling thread, stores the params and hands the future to an executor.
 * MainHandler then calls finish, which picks onCancelled or onPostExecute and sets FINISHED. By
 * default tasks go through SERIAL_EXECUTOR, which runs one queued Runnable at a time on the shared
 * pool.
 */
package com.netease.mpay.oversea;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask-style background task backed by its own thread pool.
 */
public abstract class BackgroundExecutor {
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core size is CPU_COUNT - 1 clamped to 2..4; with 8 CPUs core = max(2, min(7, 4)) = 4 and
     * MAXIMUM_POOL_SIZE = 8 * 2 + 1 = 17.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 30;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        // Shared by every pool thread, so names count up across all tasks: AsyncTask #1, AsyncTask
        // #2, and so on.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 256 waiting tasks. ThreadPoolExecutor starts threads beyond the core size only
     * once this queue is full, and rejects work when both the queue and the pool are full.
     */
    private static final BlockingQueue POOL_WORK_QUEUE =
            new LinkedBlockingQueue(256);

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        // Lets idle core threads end after KEEP_ALIVE seconds too, so an unused pool shrinks to
        // zero threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    public static void execute(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }

    private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;

    public static void executeRunnableDefault(Runnable runnable) {
        defaultExecutor.execute(runnable);
    }

    /**
     * Chains Runnables so that only one runs at a time, in submission order, though each may run
     * on a different pool thread.
     */
    private static class SerialExecutor implements Executor {
        Runnable active;
        final ArrayDeque tasks = new ArrayDeque();

        /**
         * When the queue is empty, active becomes null, so the next execute restarts the chain.
         */
        protected synchronized void scheduleNext() {
            active = (Runnable) tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }

        public synchronized void execute(final Runnable command) {
            // Wraps the command so that finishing it schedules the next queued task, whether it
            // returns or throws.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });

            // Starts the chain only when idle; otherwise the running task's finally block picks
            // this one up.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    /**
     * Lazily created and shared by every task that reports to the main looper.
     */
    private static Handler sHandler;

    private final WorkerCallable worker;
    private final FutureTask future;

    /**
     * Volatile because it is written on the calling thread in executeOnExecutor and on the
     * handler's thread in finish.
     */
    private volatile Status status = Status.PENDING;

    /**
     * In this class the flag is set only when doInBackground throws, so isCancelled reports a
     * failed run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as soon as the worker starts, so done() can tell whether a result was already posted.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();


    private static abstract class WorkerCallable implements Callable {
        Object[] params;
    }

    /**
     * Synchronized on the class so that concurrent constructors create one handler.
     */
    private static Handler getMainHandler() {
        synchronized (BackgroundExecutor.class) {
            if (sHandler == null) {
                sHandler = new MainHandler(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    private static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    public BackgroundExecutor() {
        this((Looper) null);
    }

    public BackgroundExecutor(Looper callbackLooper) {
        // Either no looper or the main looper selects the shared MainHandler; any other looper
        // gets a plain Handler.
        handler = callbackLooper == null || callbackLooper == Looper.getMainLooper() ?
                getMainHandler() :
                new Handler(callbackLooper);

        worker = new WorkerCallable() {
            public Object call() {
                // Marked first so that done() never posts a second result for a started task.
                taskInvoked.set(true);

                Object result = null;
                try {
                    // Lowers the pool thread's priority so background work competes less with the
                    // UI thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    result = doInBackground(params);
                    Binder.flushPendingCommands();
                } catch (Throwable e) {
                    // A throw marks the task cancelled, so finish sends the null result to
                    // onCancelled instead of onPostExecute; the exception still reaches the
                    // FutureTask.
                    cancelled.set(true);
                    throw e;
                } finally {
                    // Runs on success and on failure alike, so a started task posts exactly one
                    // result message.
                    postResult(result);
                }
                return result;
            }
        };

        future = new FutureTask(worker) {
            @Override
            @SuppressWarnings("unchecked")
            protected void done() {
                try {
                    // get() returns at once because done runs after completion, and nothing more
                    // is posted because taskInvoked is already true.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Log.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    // Reached when doInBackground threw; the cause is rethrown, wrapped, on the
                    // thread that ran the future.
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    protected abstract Object doInBackground(Object... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Object result) {
    }

    protected void onProgressUpdate(Object... values) {
    }

    /**
     * The default forwards to onPostCancelled, so an override that skips super also skips that
     * hook.
     */
    protected void onCancelled(Object result) {
        onPostCancelled();
    }

    protected void onPostCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final BackgroundExecutor execute(Object... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final BackgroundExecutor executeOnExecutor(Executor exec,
                                                       Object... params) {
        // A task runs once: a RUNNING or FINISHED status throws, so a new instance is needed to
        // run again.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;

        // Runs on the caller's thread before the work is queued, so it always finishes before
        // doInBackground starts.
        onPreExecute();

        // params must be set before the future reaches the executor, because call reads them on
        // the pool thread.
        worker.params = params;
        exec.execute(future);

        return this;
    }

    /**
     * Runs on the handler's thread; status becomes FINISHED only after the callback returns.
     */
    private void finish(Object result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    /**
     * The result travels as data[0] of a TaskMessage, which MainHandler unpacks for finish.
     */
    private Object postResult(Object result) {
        @SuppressWarnings("unchecked")
        Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
                new TaskMessage(this, result));
        message.sendToTarget();
        return result;
    }

    private void postResultIfNotInvoked(Object result) {
        final boolean wasTaskInvoked = taskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    /**
     * data holds the single result for MESSAGE_POST_RESULT, or all the progress values for
     * MESSAGE_POST_PROGRESS.
     */
    private static class TaskMessage {
        final BackgroundExecutor task;
        final Object[] data;

        TaskMessage(BackgroundExecutor task, Object... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Assigned once in the constructor and used by postResult for every message of this task.
     */
    private Handler handler;

    private Handler getHandler() {
        return handler;
    }
}
