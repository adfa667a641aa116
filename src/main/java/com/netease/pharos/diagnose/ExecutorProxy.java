/*
 * Runs a given task, letting callers choose the executing thread.
 */
package com.netease.pharos.diagnose;

/**
     * 线程执行器代理接口
     */
public interface ExecutorProxy {
    void run(Runnable runnable);
}
