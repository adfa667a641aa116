package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetworkMonitor;

import java.util.UUID;

/**
 * WebView 事件管理器基类
 *  
 * <p><b>公共字段</b>（自动填充，无需手动添加）：</p>
 * <pre>
 * - uniPageTransId: 页面加载事务ID，用于关联同一页面生命周期内的所有埋点事件
 * - url: 当前页面URL
 * - networkType: 网络类型
 * - networkStatus: 网络连接状态
 * - isMultiProcess: 是否多进程模式
 * </pre>
 *  
 * <p><b>特有字段</b>（完全由子类定义）：</p>
 * <p>子类通过{@linkplain #createEvent()}创建事件实例后，通过{@linkplain WVTraceEvent#put}方法自由添加特有字段。</p>
 */
public abstract class WVTraceEventManager {
    
    private static final String TAG = "WVTraceEventManager";
    
    /**
     * 当前页面加载事务ID（每次页面新加载时重新生成）
     */
    private String mUniPageTransId = null;
    
    /**
     * 当前URL
     */
    private String mCurrentUrl;
    
    /**
     * 是否多进程模式
     */
    private int mIsMultiProcess = 0;
    
    /**
     * 设置是否多进程模式
     */
    public void setIsMultiProcess(int isMultiProcess) {
        // 确保只有 0 或 1，其他值统一转为 0
        mIsMultiProcess = (isMultiProcess == 1) ? 1 : 0;
    }
    
    /**
     * 获取是否多进程模式
     *
     * @return 0 或 1
     */
    public int getIsMultiProcess() {
        return mIsMultiProcess;
    }
    
    /**
     * 重置页面加载事务ID（页面开始加载时调用）
     */
    public void resetUniPageTransId() {
        // Call this when a page starts loading; every event created afterwards shares the new ID
        // until the next reset.
        mUniPageTransId = generateUniPageTransId();
    }
    
    /**
     * 设置当前URL
     *
     * @param url 页面URL
     */
    public void setCurrentUrl(String url) {
        this.mCurrentUrl = url;
    }
    
    /**
     * 获取当前页面加载事务ID
     */
    public String getUniPageTransId() {
        return mUniPageTransId;
    }
    
    /**
     * 创建事件实例
     * <p>
     * 子类可调用此方法获取已填充公共字段的事件对象，然后添加特有字段
     * </p>
     * <p>公共字段：uniPageTransId、url、networkType、networkStatus、isMultiProcess</p>
     *
     * @return WVTraceEvent 实例
     */
    public WVTraceEvent createEvent() {
        WVTraceEvent event = new WVTraceEvent();
        fillCommonParams(event);
        return event;
    }
    
    /**
     * 创建带步骤的事件实例
     *
     * @param step 步骤标识
     * @return WVTraceEvent 实例
     */
    public WVTraceEvent createEvent(String step) {
        return createEvent().setStep(step);
    }
    
    /**
     * 上报事件
     * <p>
     * 子类调用此方法将事件传递给平台实现类进行处理
     * </p>
     *
     * @param event 事件实例
     */
    public void report(WVTraceEvent event) {
        // A null event is skipped with a warning and never reaches the subclass.
        if (event == null) {
            PerformanceLog.w(TAG, "埋点事件为空，跳过上报");
            return;
        }
        // The JSON is built once and is used for both the debug log and the subclass call.
        String eventJson = event.toJson();
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "上报埋点: " + eventJson);
        }
        report(eventJson);
    }
    
    /**
     * 平台实现类处理上报
     * <p>
     * 由子类实现具体的上报逻辑
     * </p>
     *
     * @param eventJson 事件JSON字符串
     */
    protected abstract void report(String eventJson);

    
    /**
     * 填充公共参数
     */
    private void fillCommonParams(WVTraceEvent event) {
        // 页面加载事务ID
        event.setUniPageTransId(mUniPageTransId);
        
        // URL
        event.setUrl(mCurrentUrl);
        
        // 网络状态
        NetworkMonitor.NetworkState netState = NetworkMonitor.getInstance().getNetworkState();

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "网络状态: " + netState);
        }
        
        // These three fields go into wv_extra, not the top level, alongside the page ID and url.
        event.put("networkType", netState.getNetworkTypeValue())
             .put("networkStatus", netState.getCurrentStatusValue())
             .put("isMultiProcess", mIsMultiProcess);
    }

    /**
     * 生成页面加载事务ID
     * <p>
     * 格式: pg_去掉横线的UUID_毫秒时间戳
     * </p>
     *
     * @return 页面加载事务ID
     */
    private String generateUniPageTransId() {
        // Example result: "pg_" followed by 32 hex characters, then "_" and the current time in
        // milliseconds.
        return "pg_" + UUID.randomUUID().toString().replace("-", "") + "_" +System.currentTimeMillis();
    }

}
