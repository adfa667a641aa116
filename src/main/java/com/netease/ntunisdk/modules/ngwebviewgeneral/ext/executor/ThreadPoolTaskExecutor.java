/*
 * Runs tasks on an ExecutorService and delays them through a ScheduledExecutorService that submits
 * them to that executor once the delay ends. Each constructor decides whether the instance owns
 * its pools, and shutdown stops and drops them only when it does. execute and executeDelayed drop
 * tasks without error once the pool they need is null or shut down. cancel does nothing, so a task
 * that has been submitted or scheduled cannot be withdrawn through this class.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 基于线程池的任务执行器
 *
 * <p>任务在线程池中执行，无严格序列化保证。
 * 延迟任务通过 {@link ScheduledExecutorService} 定时调度；没有调度器时延迟任务立即提交。</p>
 *
 * <pre>{@code
 * // 固定大小线程池
 * ITaskExecutor executor = new ThreadPoolTaskExecutor(3);
 * executor.execute(() -> { ... });            // 立即提交
 * executor.executeDelayed(() -> { ... }, 5000); // 延迟 5 秒执行
 *
 * // 自定义线程池
 * ExecutorService pool = Executors.newCachedThreadPool();
 * ITaskExecutor executor = new ThreadPoolTaskExecutor(pool);
 * }</pre>
 */
public class ThreadPoolTaskExecutor implements ITaskExecutor {
    private ExecutorService mExecutor;
    private ScheduledExecutorService mScheduler;
    private volatile boolean mIsShutdown = false;

    /**
     * 是否拥有线程池的所有权
     *
     * <ul>
     *   <li>{@code true}（自持池）：由按线程数创建的构造函数或 {@link #ThreadPoolTaskExecutor(ExecutorService, ScheduledExecutorService)} 创建，
     *       shutdown() 时内部自行关闭线程池</li>
     *   <li>{@code false}（外部注入）：由 {@link #ThreadPoolTaskExecutor(ExecutorService)} 注入，
     *       shutdown() 不关闭外部传入的线程池</li>
     * </ul>
     */
    private final boolean mOwnsExecutor;

    /**
     * 根据指定线程数创建固定大小线程池
     *
     * @param poolSize 线程池大小
     */
    public ThreadPoolTaskExecutor(int poolSize) {
        this.mExecutor = Executors.newFixedThreadPool(poolSize);
        this.mScheduler = Executors.newSingleThreadScheduledExecutor();
        this.mOwnsExecutor = true;
    }

    /**
     * 使用自定义线程工厂创建固定大小线程池
     *
     * @param poolSize 线程池大小
     * @param threadFactory 线程工厂（如设置线程名和优先级）
     */
    public ThreadPoolTaskExecutor(int poolSize, ThreadFactory threadFactory) {
        this.mExecutor = Executors.newFixedThreadPool(poolSize, threadFactory);
        this.mScheduler = Executors.newSingleThreadScheduledExecutor();
        this.mOwnsExecutor = true;
    }

    /**
     * 使用已有的线程池构造（无调度器，延迟任务将立即提交到线程池）
     *
     * @param executor 线程池实例（不持有所有权，shutdown() 不会关闭此线程池）
     */
    public ThreadPoolTaskExecutor(ExecutorService executor) {
        this.mExecutor = executor;
        // With no scheduler, every executeDelayed call submits the task at once; a 5000 ms delay,
        // for example, is ignored.
        this.mScheduler = null; // 无调度器，延迟任务直接提交
        this.mOwnsExecutor = false;
    }

    /**
     * 使用已有的线程池和调度器构造（自持池，shutdown() 内部自行关闭线程池）
     *
     * @param executor 执行任务的线程池
     * @param scheduler 执行延迟任务的调度器
     */
    public ThreadPoolTaskExecutor(ExecutorService executor,
                                  ScheduledExecutorService scheduler) {
        this.mExecutor = executor;
        this.mScheduler = scheduler;
        // Ownership is set to true even though both pools come from the caller, so shutdown will
        // stop both of them.
        this.mOwnsExecutor = true;
    }

    @Override
    public void execute(Runnable task) {
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.execute(task);
        }
    }

    @Override
    public void executeDelayed(Runnable task, long delayMillis) {
        if (mScheduler != null && !mScheduler.isShutdown()) {
            // The scheduler only does the waiting; the task itself runs on mExecutor. The executor
            // is checked again when the delay ends, so a task whose delay outlasts an owning
            // shutdown is dropped instead of run.
            mScheduler.schedule(() -> {
                if (mExecutor != null && !mExecutor.isShutdown()) {
                    mExecutor.execute(task);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } else {
            // 没有可用的调度器时，忽略延迟直接提交
            if (mExecutor != null && !mExecutor.isShutdown()) {
                mExecutor.execute(task);
            }
        }
    }

    @Override
    public void shutdown() {
        // The flag turns repeated calls into no-ops. For a non-owning instance the flag is the
        // only effect, so the injected pool still accepts tasks submitted through this object.
        if (mIsShutdown) return;
        mIsShutdown = true;
        if (mOwnsExecutor) {
            if (mExecutor != null) {
                mExecutor.shutdown();
                mExecutor = null;
            }
            if (mScheduler != null) {
                mScheduler.shutdown();
                mScheduler = null;
            }
        }
    }

    @Override
    public void cancel(Runnable task) {}
}
