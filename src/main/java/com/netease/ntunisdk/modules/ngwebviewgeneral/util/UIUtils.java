/*
 * Runs work on the main thread through one shared Handler bound to the main looper. The
 * Activity-aware methods post a wrapper that checks at run time, not at post time, whether the
 * Activity is null, finishing or destroyed, and that catches and logs any Exception from the
 * action. postDelayed and removeCallbacks go through the same Handler, so a runnable posted by one
 * can be cancelled by the other.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

/**
 * UI 工具类
 * 用于在子线程中安全地执行 UI 操作
 * 自动检查 Activity 生命周期
 */
public final class UIUtils {
    
    private static final String TAG = "UIUtils";
    
    /** 主线程 Handler，全局复用 */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    
    private UIUtils() {
        // 工具类不允许实例化
    }
    
    // ==================== 核心方法 ====================
    
    /**
     * 在主线程执行任务
     * 
     * 自动检查 Activity 生命周期状态，过滤已销毁/正在销毁的状态
     * 
     * @param activity 当前 Activity，用于生命周期检查
     * @param action   要执行的任务
     */
    public static void runOnUiThreadSafely(Activity activity, Runnable action) {
        if (action == null) {
            NgWebviewLog.d(TAG, "runOnUiThreadSafely: action is null");
            return;
        }
        
        // The action is always queued, even when the caller is already on the main thread, so it
        // never runs inline before this method returns.
        MAIN_HANDLER.post(() -> {
            // 检查 Activity 生命周期状态
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                NgWebviewLog.w(TAG, "runOnUiThreadSafely: task skipped, Activity unavailable");
                return;
            }
            
            try {
                action.run();
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "runOnUiThreadSafely: action.run() failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * 在主线程延迟执行任务
     * 
     * @param activity    当前 Activity，用于生命周期检查
     * @param action      要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void runOnUiThreadDelayed(Activity activity, Runnable action, long delayMillis) {
        if (action == null) {
            NgWebviewLog.d(TAG, "runOnUiThreadDelayed: action is null");
            return;
        }
        
        // The lifecycle check happens after the delay has elapsed, so an Activity closed during
        // the wait is caught.
        MAIN_HANDLER.postDelayed(() -> {
            // 检查 Activity 生命周期状态
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                NgWebviewLog.w(TAG, "runOnUiThreadDelayed: task skipped, Activity unavailable");
                return;
            }
            
            try {
                action.run();
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "runOnUiThreadDelayed: action.run() failed: " + e.getMessage());
            }
        }, delayMillis);
    }
    
    // ==================== 便捷方法 ====================
    
    /**
     * 延迟执行
     * 
     * 注意：此方法不检查 Activity 生命周期
     * 
     * @param runnable    要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        // There is no null, lifecycle or exception check here; to cancel, pass the same Runnable
        // instance to removeCallbacks.
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }
    
    /**
     * 移除延迟任务
     * 
     * @param runnable 要移除的任务
     */
    public static void removeCallbacks(Runnable runnable) {
        // Only removes tasks queued on MAIN_HANDLER, and actions given to the two Activity-aware
        // methods cannot be removed this way because they are wrapped in a new lambda.
        MAIN_HANDLER.removeCallbacks(runnable);
    }
    
    /**
     * 通过 View.post 执行任务，View 为空时跳过
     */
    public static void postSafely(View view, Runnable runnable) {
        if (view != null) {
            view.post(runnable);
        } else {
            NgWebviewLog.w(TAG, "postSafely skipped, View not attached or null");
        }
    }
}
