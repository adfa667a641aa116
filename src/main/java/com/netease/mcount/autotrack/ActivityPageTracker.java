/*
 * Keeps click tracking hooked into the view tree of a foreground activity whose tracker helper
 * matches this tracker's appKey and libTag. The constructor registers the interceptor with the
 * shared ClickListenerHooker under that pair. onActivityResumed then adds a global layout listener
 * to the window's decor view, and onActivityPaused removes it. On every layout pass, that listener
 * asks the hooker to wrap the listeners found in the whole tree. The layoutListeners map keeps
 * each added listener by activity, so the same instance can be removed later.
 */
package com.netease.mcount.autotrack;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.tracker.TrackerManager;
import com.netease.mcount.util.DebugLog;

import java.util.HashMap;

/**
 * 支持Activity的埋点活动的跟踪器
 *
 */
public class ActivityPageTracker implements Application.ActivityLifecycleCallbacks {

    private String appKey;
    private String libTag;
    /**
     * Activity to the layout listener added for it on resume; the entry is dropped again on pause.
     */
    private HashMap layoutListeners;

    public ActivityPageTracker(String appKey, String libTag, ViewEventInterceptor interceptor) {
        this.appKey = appKey;
        this.libTag = libTag;

        // 准备监听布局器
        layoutListeners = new HashMap();

        // 注册HOOK
        ClickListenerHooker.getInstance().registerHook(appKey, libTag, interceptor);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

        // 注销布局监听器
        unregisterLayoutListener(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // 非本组件的性能活动, 不必处理
        ITrackerHelper pageHelper = TrackerManager.getInstance().getHelper(activity);
        if (pageHelper == null) {
            return;
        }
        // A null appKey or libTag on this tracker rejects every activity, because the check
        // returns before any comparison can succeed.
        if (appKey == null || !appKey.equals(pageHelper.getAppKey())) {
            return;
        }
        if (libTag == null || !libTag.equals(pageHelper.getLibTag())) {
            return;
        }

        // 被忽略的页面, 跳过埋点活动管理
        if (pageHelper.isIgnored()) {
            return;
        }

        // 记录日志
        logInfo("onResume: pageName = " + pageHelper.getTrackName(activity));

        // 注册监听器
        registerLayoutListener(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Layouts can add or replace views after resume, so hooking again on each pass reaches new
     * views. The hooker leaves listeners that are already proxies alone, so repeated passes do not
     * nest wrappers.
     */
    private void registerLayoutListener(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ClickListenerHooker.getInstance().hookView(appKey, libTag, decorView);
            }
        };
        // Stored so that onActivityPaused can remove this exact instance from the observer.
        layoutListeners.put(activity, layoutListener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void unregisterLayoutListener(Activity activity) {
        // remove both fetches and deletes the entry, so a second pause for the same activity finds
        // null and returns early.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = (ViewTreeObserver.OnGlobalLayoutListener) layoutListeners.remove(activity);
        if (layoutListener == null) {
            return;
        }
        // Failures are logged instead of thrown, so an error here does not escape the lifecycle
        // callback.
        try {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void logInfo(String message) {
        DebugLog.logDebug(appKey, libTag, message);
    }
}
