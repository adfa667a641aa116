package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor;

/**
 * 任务执行器抽象接口
 *
 * <p>需要延迟/后台执行机制的模块通过此接口调度任务，
 * 支持依赖注入以方便单元测试。</p>
 *
 * <ul>
 *   <li>{@link HandlerTaskExecutor}：任务在同一 Looper 上按顺序执行</li>
 *   <li>{@link ThreadPoolTaskExecutor}：任务在线程池中并行执行</li>
 *   <li>测试场景可注入 Mock 实现完全控制执行时机</li>
 * </ul>
 *
 * <pre>{@code
 * // HandlerThread 方式
 * ITaskExecutor executor = new HandlerTaskExecutor("EventQueue", Process.THREAD_PRIORITY_BACKGROUND);
 * executor.execute(() -> { ... });
 * executor.executeDelayed(() -> { ... }, 1000);
 *
 * // 线程池方式
 * ITaskExecutor executor = new ThreadPoolTaskExecutor(3);
 * executor.execute(() -> { ... });
 *
 * // 测试注入（完全控制执行时机）
 * ITaskExecutor mockExecutor = new ITaskExecutor() {
 *     @Override public void execute(Runnable task) { task.run(); }
 *     @Override public void executeDelayed(Runnable task, long delayMillis) {
 *         task.run(); // 测试中忽略延迟，立即执行
 *     }
 *     @Override public void cancel(Runnable task) { }
 *     @Override public void shutdown() { }
 * };
 * }</pre>
 */
public interface ITaskExecutor {
    /**
     * 提交一个任务立即执行
     *
     * @param task 要执行的任务
     */
    void execute(Runnable task);

    /**
     * 提交一个延迟任务
     *
     * @param task 要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    void executeDelayed(Runnable task, long delayMillis);

    /**
     * 取消尚未执行的任务
     *
     * <p>对应 Handler 的 removeCallbacks() 能力。</p>
     *
     * <p><b>注意：</b>线程池实现（{@link ThreadPoolTaskExecutor}）中此方法为空实现，
     * 调用方如需取消能力，必须使用 {@link HandlerTaskExecutor}。</p>
     *
     * @param task 要取消的任务（必须是之前通过 execute() 或 executeDelayed() 提交的同一实例）
     */
    void cancel(Runnable task);

    /**
     * 关闭执行器，释放资源
     */
    void shutdown();
}
