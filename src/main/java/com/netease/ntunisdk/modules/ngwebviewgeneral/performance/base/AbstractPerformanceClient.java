/*
 * Gives subclasses null-tolerant helpers to create and report trace events through an optional
 * event manager. When the manager passed to the constructor is null, both creation methods return
 * null and report does nothing. Because report also ignores a null event, reportEvent can chain
 * creation and reporting without any checks and simply yields null when reporting is disabled.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;

/**
 * 模块名称：抽象性能监控基类
 * 功能描述：性能监控客户端的基类，提供统一的事件创建与上报能力。
 */
public abstract class AbstractPerformanceClient {

    // 性能事件管理器，用于事件上报
    private final WVTraceEventManager mEventManager;

    /**
     * 构造函数
     *
     * @param eventManager 事件管理器，用于性能数据上报
     *                     可以为null，表示不需要事件上报能力
     */
    public AbstractPerformanceClient(WVTraceEventManager eventManager) {
        mEventManager = eventManager;
    }

    /**
     * 获取事件管理器
     * 子类可以通过此方法访问事件管理器进行高级操作
     *
     * @return 事件管理器，可能为null
     */
    protected WVTraceEventManager getEventManager() {
        return mEventManager;
    }

    // ================================================
    // 事件管理相关方法
    // ================================================

    /**
     * 创建性能事件
     *
     * @return 创建的事件对象，如果事件管理器为null则返回null
     */
    protected WVTraceEvent createEvent() {
        // A null manager means reporting is disabled, so callers get null instead of an exception
        // and must handle a missing event.
        if (mEventManager == null) {
            return null;
        }
        return mEventManager.createEvent();
    }

    /**
     * 按名称创建性能事件
     *
     * @param eventName 事件名称
     * @return 创建的事件对象，如果事件管理器为null则返回null
     */
    protected WVTraceEvent createEvent(String eventName) {
        if (mEventManager == null) {
            return null;
        }
        return mEventManager.createEvent(eventName);
    }

    /**
     * 上报性能事件
     *
     * @param event 要上报的事件，可以为null（会被忽略）
     */
    protected void report(WVTraceEvent event) {
        // Both guards let the null that createEvent returns flow straight into this method, which
        // reportEvent relies on.
        if (mEventManager == null || event == null) {
            return;
        }
        mEventManager.report(event);
    }

    /**
     * 创建并立即上报一个性能事件
     *
     * @param eventName 事件名称
     * @return 创建的事件对象
     */
    protected WVTraceEvent reportEvent(String eventName) {
        // The event is returned after report has already been called on it, so any fields set on
        // it afterwards are set after it was handed to the manager.
        WVTraceEvent event = createEvent(eventName);
        report(event);
        return event;
    }

}
