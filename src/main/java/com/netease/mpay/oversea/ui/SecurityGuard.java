/*
 * Detects soft-keyboard changes by comparing, on every layout pass of the decor view, the visible
 * window frame with the view's full height, and reports only changes of state to the listener.
 * create registers the guard at once, and release must be called to unregister it, or the view
 * tree observer keeps calling it.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a web page's window for the soft keyboard: the listener hears when it is shown or
 * hidden, so the page can give the web view its focus back.
 */
public class SecurityGuard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface GuardListener {
        void onStateChanged(boolean shown);
    }

    private final View root;
    private final GuardListener listener;
    /**
     * Last reported state; it starts false, so a keyboard already up at the first layout is
     * reported as shown.
     */
    private boolean shown;

    private SecurityGuard(View root, GuardListener listener) {
        this.root = root;
        this.listener = listener;
    }

    public static SecurityGuard create(Activity activity, GuardListener listener) {
        SecurityGuard guard = new SecurityGuard(activity.getWindow().getDecorView(), listener);
        guard.root.getViewTreeObserver().addOnGlobalLayoutListener(guard);
        return guard;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The keyboard covers more than a fifth of the window.
        boolean keyboard = visible.height() < root.getHeight() * 4 / 5;
        // Example: a 2000 px root whose visible frame drops to 1200 px gives 1200 < 2000 * 4 / 5 =
        // 1600, so shown; later layouts in the same state call nothing.
        if (keyboard != shown) {
            shown = keyboard;
            listener.onStateChanged(shown);
        }
    }

    public void release() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
