/*
 * Drives a list of AsyncInterceptor steps one at a time; each step resumes the chain itself,
 * possibly later from a callback, by calling proceed or finish. index, request and finished are
 * shared state without synchronization, so all calls belong on one thread. The callback fires at
 * most once: with the first finish result, with fallbackResult when every step proceeds, or never
 * after cancel.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor;

import java.util.List;

/**
 * 异步拦截器链实现
 *
 * 维护拦截器列表和索引，每个拦截器可以：
 * - 终止执行 → finish(Res)
 * - 继续执行 → proceed(request) → 执行后续
 */
public class AsyncInterceptorChain<Req, Res> implements AsyncInterceptor.Chain<Req, Res> {

    private final List<AsyncInterceptor<Req, Res>> interceptors;
    private final Req originalRequest;
    private final AsyncInterceptor.ResultCallback<Res> callback;
    private final Res fallbackResult;

    /**
     * Advanced before intercept runs, so a step that proceeds synchronously re-enters proceed and
     * reaches the next step.
     */
    private int index = 0;
    private Req request;
    private boolean finished = false;

    public AsyncInterceptorChain(List<AsyncInterceptor<Req, Res>> interceptors,
                                  Req originalRequest,
                                  AsyncInterceptor.ResultCallback<Res> callback,
                                  Res fallbackResult) {
        this.interceptors = interceptors;
        this.originalRequest = originalRequest;
        this.request = originalRequest;
        this.callback = callback;
        this.fallbackResult = fallbackResult;
    }

    @Override
    public void proceed(Req request) {
        // 🔧 已终止则忽略后续调用
        if (finished) {
            return;
        }
        // A null argument keeps the current request.
        if (request != null && this.request != request) {
            this.request = request;
        }
        // Example: with steps A and B, proceed runs A, A's proceed runs B, and B's proceed
        // finishes with fallbackResult; an empty list finishes at once.
        if (index >= interceptors.size()) {
            // 所有拦截器都通过，返回兜底结果
            finish(fallbackResult);
            return;
        }
        AsyncInterceptor<Req, Res> interceptor = interceptors.get(index++);
        interceptor.intercept(this);
    }

    @Override
    public void finish(Res result) {
        // 🔧 确保回调只执行一次
        if (finished) {
            return;
        }
        finished = true;
        callback.onResult(result);
    }

    @Override
    public Req getRequest() {
        return request;
    }

    @Override
    public Req getOriginalRequest() {
        return originalRequest;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * 取消链
     *
     * 不调用 callback（取消 = 放弃结果），
     * 取消后 proceed() 不再执行下一个拦截器
     */
    public void cancel() {
        finished = true;
    }
}
