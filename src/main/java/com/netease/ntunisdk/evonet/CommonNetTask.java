/*
 * Keeps one thread pool per queue name in a static map, creating each pool lazily in getInstance
 * under a global lock. Names rejected by CommonNetQueue.isValidQueueName fall back to "UniSDK".
 * Each instance owns a bounded LinkedBlockingQueue, and the queue capacity and the pool's core and
 * maximum thread counts depend on the name: PAY 128/2/4, LOG 512/1/2, any other 256/3/5. Tasks go
 * through execute, which first checks that the pool is still running. shutdown and
 * shutdownGracefully stop the pool under executorLock, and restart builds a new pool around the
 * same task queue.
 */
package com.netease.ntunisdk.evonet;

import com.netease.ntunisdk.evonet.base.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络任务执行器工厂类
 * 使用单例模式管理多个独立的线程池，每个线程池对应不同的队列
 *
 */
public class CommonNetTask {
    
    private static final String TAG = "UniSDK_NetTask";
    
    // 单例实例存储 - 使用线程安全的 ConcurrentHashMap
    private static final Map<String, CommonNetTask> INSTANCES = new ConcurrentHashMap<>(3);
    /**
     * Serialises instance creation so that two threads asking for the same name do not each build
     * a pool. The ConcurrentHashMap keeps the lock-free fast-path read safe.
     */
    private static final Object LOCK = new Object();
    
    // 实例字段
    private final String queueName;
    /**
     * Volatile because restart replaces the pool while execute and isAvailable read it without a
     * lock.
     */
    private volatile ExecutorService executorService;
    private final LinkedBlockingQueue<Runnable> taskQueue;
    private final Object executorLock = new Object();
    
    /**
     * 私有构造函数
     * @param queueName 队列名称
     */
    private CommonNetTask(String queueName) {
        this.queueName = queueName;
        
        // 根据队列名称设置不同的队列容量
        int queueCapacity = getQueueCapacity(queueName);
        // The bound is what lets the pool grow past its core threads, because ThreadPoolExecutor
        // only adds threads once the queue refuses a task. For PAY, tasks beyond the 2 busy core
        // threads wait until 128 are queued, then threads 3 and 4 start, and after that the
        // rejection policy applies.
        this.taskQueue = new LinkedBlockingQueue<>(queueCapacity);
        
        // 创建线程池
        this.executorService = createExecutorService(queueName);
    }
    
    /**
     * 获取指定队列的 CommonNetTask 实例
     * 
     * @param queueName 队列名称（PAY/UniSDK/LOG）
     * @return CommonNetTask 实例
     */
    public static CommonNetTask getInstance(String queueName) {
        // 验证队列名称
        if (!CommonNetQueue.isValidQueueName(queueName)) {
            Logger.i("Invalid queue name: " + queueName + ". Must be one of: PAY, UniSDK, LOG");
            queueName = "UniSDK"; // 默认使用 UniSDK 队列
            Logger.i("Use default queue: UniSDK");
        }
        
        // 双重检查锁定
        CommonNetTask instance = INSTANCES.get(queueName);
        if (instance == null) {
            synchronized (LOCK) {
                // Re-read under the lock, because another thread may have created the instance
                // between the first check and acquiring LOCK.
                instance = INSTANCES.get(queueName);
                if (instance == null) {
                    instance = new CommonNetTask(queueName);
                    INSTANCES.put(queueName, instance);
                }
            }
        }
        return instance;
    }
    
    /**
     * 检查实例是否存在
     * @param queueName 队列名称
     * @return 是否存在
     */
    public static boolean hasInstance(String queueName) {
        // Uses the raw name with no fallback, so an invalid name returns false even though
        // getInstance with that name returns the UniSDK instance.
        return INSTANCES.containsKey(queueName);
    }
    
    /**
     * 获取默认实例（UniSDK队列）
     * @return CommonNetTask 实例
     */
    public static CommonNetTask getInstance() {
        return getInstance("UniSDK");
    }
    
    /**
     * 根据队列名称获取对应的队列容量
     * PAY 队列容量 128
     * LOG 队列容量 512
     * UniSDK 及其他队列容量 256
     */
    private static int getQueueCapacity(String queueName) {
        if ("PAY".equals(queueName)) {
            return 128;
        } else if ("LOG".equals(queueName)) {
            return 512;
        } else {
            return 256;
        }
    }
    
    /**
     * 创建线程池
     * 根据队列类型设置不同的线程池参数
     */
    private ExecutorService createExecutorService(String queueName) {
        int corePoolSize;
        int maximumPoolSize;
        
        // 根据不同队列类型设置不同的线程池参数
        if ("PAY".equals(queueName)) {
            // 支付队列
            corePoolSize = 2;
            maximumPoolSize = 4;
        } else if ("LOG".equals(queueName)) {
            // 日志队列：使用较少线程
            corePoolSize = 1;
            maximumPoolSize = 2;
        } else {
            // UniSDK 及其他队列：默认配置
            corePoolSize = 3;
            maximumPoolSize = 5;
        }
        
        // The 60-second keep-alive applies only to threads above the core count, because core
        // threads are not set to time out.
        return new ThreadPoolExecutor(
            corePoolSize, // 核心线程数
            maximumPoolSize, // 最大线程数
            60L, // 空闲线程存活时间（秒）
            TimeUnit.SECONDS,
            taskQueue, // 任务队列
            new NetTaskThreadFactory(queueName), // 自定义线程工厂
            new ThreadPoolExecutor.CallerRunsPolicy() // 拒绝策略：由调用线程执行
        );
    }
    
    /**
     * 执行任务
     * @param task 待执行的任务
     * @return 是否执行成功
     */
    public boolean execute(Runnable task) {
        if (task == null) {
            Logger.w(TAG, "task is null");
            return false;
        }
        
        // A shut-down pool returns false before submission. A saturated pool instead runs the task
        // inline, so execute can block the caller for the task's whole duration and still return
        // true.
        if (!isAvailable()) {
            Logger.e(TAG, "ExecutorService is not available for " + queueName);
            return false;
        }
        
        try {
            executorService.execute(task);
            
            Logger.d(TAG, String.format(Locale.ROOT, "Task submitted to %s, queue_size=%d", 
                  queueName, taskQueue.size()));
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Execute task failed for " + queueName + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 检查线程池是否可用
     */
    public boolean isAvailable() {
        return executorService != null && !executorService.isShutdown() && !executorService.isTerminated();
    }
    
    /**
     * 获取当前队列中等待执行的任务数量
     */
    public int getQueueSize() {
        return taskQueue != null ? taskQueue.size() : 0;
    }
    
    /**
     * 检查队列是否为空
     */
    public boolean isQueueEmpty() {
        return taskQueue == null || taskQueue.isEmpty();
    }
    
    /**
     * 获取队列的迭代器
     */
    public synchronized Iterator<Runnable> getQueueIterator() {
        // The iterator of LinkedBlockingQueue is weakly consistent: it does not throw while
        // workers take tasks, but it may not reflect those removals.
        return taskQueue != null ? taskQueue.iterator() : null;
    }
    
    /**
     * 清空任务队列
     */
    public void clearQueue() {
        if (taskQueue != null) {
            int size = taskQueue.size();
            // Waiting tasks are dropped without running. Tasks already running on pool threads are
            // not affected.
            taskQueue.clear();
            Logger.i(TAG, String.format("Cleared %d tasks from %s", size, queueName));
        }
    }
    
    /**
     * 获取队列剩余容量
     */
    public int getRemainingCapacity() {
        return taskQueue.remainingCapacity();
    }
    
    /**
     * 检查 ExecutorService 是否已关闭
     */
    public boolean isShutdown() {
        return executorService != null && executorService.isShutdown();
    }
    
    /**
     * 关闭线程池
     */
    public void shutdown() {
        synchronized (executorLock) {
            if (executorService != null) {
                try {
                    // shutdownNow interrupts running workers and drains the waiting tasks. The
                    // drained list it returns is ignored here, so those tasks never run.
                    executorService.shutdownNow();
                    Logger.i(TAG, String.format("ExecutorService shutdown for %s", queueName));
                } catch (Exception e) {
                    Logger.e(TAG, "Shutdown ExecutorService failed for " + queueName + 
                          ": " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * 优雅关闭线程池
     * @param timeoutMs 等待超时时间（毫秒）
     * @return 是否在超时时间内成功关闭
     */
    public boolean shutdownGracefully(long timeoutMs) {
        synchronized (executorLock) {
            if (executorService == null) {
                return true;
            }
            
            try {
                executorService.shutdown();
                // Blocks the caller for up to timeoutMs while holding executorLock.
                boolean terminated = executorService.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
                if (!terminated) {
                    Logger.w(TAG, "Timeout waiting for tasks to complete, force shutdown " + queueName);
                    executorService.shutdownNow();
                }
                Logger.i(TAG, String.format("ExecutorService gracefully shutdown for %s", queueName));
                // On a timeout this returns false even though a forced shutdown has already been
                // issued.
                return terminated;
            } catch (InterruptedException e) {
                Logger.e(TAG, "Shutdown interrupted for " + queueName + ": " + e.getMessage());
                executorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so callers further up
                // the stack can see the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
    
    /**
     * 重启线程池
     * 在关闭后可以调用此方法重新初始化
     */
    public void restart() {
        shutdown();
        // 重新创建线程池
        this.executorService = createExecutorService(queueName);
        Logger.i(TAG, String.format("ExecutorService restarted for %s", queueName));
    }
    
    /**
     * 获取线程池状态信息
     */
    public String getStatus() {
        // createExecutorService always returns a ThreadPoolExecutor, so the unavailable branch is
        // reached only when executorService is null.
        if (executorService instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
            return String.format(Locale.ROOT, "NetTask[%s]: active=%d, queued=%d, completed=%d, total=%d",
                queueName, // 队列名称
                tpe.getActiveCount(), // 活跃线程数
                tpe.getQueue().size(), // 等待队列任务数
                tpe.getCompletedTaskCount(), // 已完成任务数
                tpe.getTaskCount() // 总任务数
            );
        }
        return String.format("NetTask[%s]: unavailable", queueName);
    }
    
    /**
     * 自定义线程工厂
     * 为每个队列设置独特的线程名称前缀，便于调试和监控
     */
    private static class NetTaskThreadFactory implements ThreadFactory {
        /**
         * Numbering starts at 1 for each factory. Each pool gets a new factory, so a restart names
         * threads from "NetTask-PAY-1" again.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        
        NetTaskThreadFactory(String queueName) {
            this.namePrefix = "NetTask-" + queueName + "-";
        }
        
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            // 设置为非守护线程
            thread.setDaemon(false);
            // 设置优先级
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
    
    @Override
    public String toString() {
        return "CommonNetTask{" +
                "queueName='" + queueName + '\'' +
                ", queueSize=" + getQueueSize() +
                ", remainingCapacity=" + getRemainingCapacity() +
                ", isShutdown=" + isShutdown() +
                '}';
    }
    
    /**
     * 网络任务线程工厂
     * 负责创建具有特定命名和配置的线程
     * 
     */
    private static class NetThreadFactory implements ThreadFactory {
        /**
         * Per-factory counter, used in names prefixed with "UniSDK-NetTask-".
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NetThreadFactory(String queueName) {
            namePrefix = "UniSDK-NetTask-" + queueName + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            // A new Thread inherits the daemon flag and priority of its creator, so both are reset
            // to non-daemon and normal priority when they differ.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }
}
