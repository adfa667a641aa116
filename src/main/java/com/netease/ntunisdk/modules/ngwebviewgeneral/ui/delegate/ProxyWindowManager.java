/*
 * Wraps the activity's WindowManager to add, update and remove a root view, and builds the focus
 * flags for it. The manager is fetched on each call. Each operation logs and skips when the
 * manager or the view is null, and add and remove return false in that case. applyFocusFlags only
 * edits the params; the caller applies them with updateViewLayout.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

/**
 * WindowManager 包装：负责 addView / removeView / updateViewLayout。
 */
public class ProxyWindowManager {

    private static final String TAG = "ProxyWindowManager";

    private final Activity context;

    public ProxyWindowManager(Activity context) {
        this.context = context;
    }

    private WindowManager windowManager() {
        // Fetched on every call rather than cached; a null activity yields null.
        return context == null ? null : context.getWindowManager();
    }

    public boolean isAttached(View rootView) {
        // Any parent counts as attached; a null view is not attached.
        return rootView != null && rootView.getParent() != null;
    }

    public boolean addView(View rootView, WindowManager.LayoutParams lp) {
        WindowManager wm = windowManager();
        if (wm == null || rootView == null) {
            NgWebviewLog.e(TAG, "addView skipped: windowManager or view is null");
            return false;
        }
        // Returns true once the call returns. Exceptions thrown by the WindowManager are not
        // caught and reach the caller.
        wm.addView(rootView, lp);
        return true;
    }

    public boolean removeView(View rootView) {
        WindowManager wm = windowManager();
        if (wm == null || rootView == null) {
            NgWebviewLog.e(TAG, "removeView skipped: windowManager or view is null");
            return false;
        }
        wm.removeView(rootView);
        return true;
    }

    public void updateViewLayout(View rootView, WindowManager.LayoutParams lp) {
        WindowManager wm = windowManager();
        if (wm == null || rootView == null) {
            NgWebviewLog.e(TAG, "updateViewLayout skipped: windowManager or view is null");
            return;
        }
        wm.updateViewLayout(rootView, lp);
    }

    public Display getDefaultDisplay() {
        WindowManager wm = windowManager();
        return wm == null ? null : wm.getDefaultDisplay();
    }

    /**
     * 根据 openSoftKeyboard 参数切换 flags；
     * 返回 true 表示 flags 发生改变（调用方需再调用 {@link #updateViewLayout}）。
     *
     * <ul>
     *   <li>openSoftKeyboard=true  → flags = 262176 (FLAG_WATCH_OUTSIDE_TOUCH | FLAG_NOT_TOUCH_MODAL)</li>
     *   <li>openSoftKeyboard=false → flags = 262184 (再加 FLAG_NOT_FOCUSABLE)</li>
     * </ul>
     */
    public boolean applyFocusFlags(WindowManager.LayoutParams lp, boolean openSoftKeyboard) {
        if (lp == null) return false;
        // The whole flags value is replaced, not ORed, so any other flags already on lp are
        // cleared.
        int target = openSoftKeyboard
                ? WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                : WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Returning false when the flags are unchanged lets the caller skip updateViewLayout.
        if (lp.flags == target) return false;
        lp.flags = target;
        return true;
    }
}
