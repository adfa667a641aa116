/*
 * Keeps a weak reference to the running flow's screen, so the guard never keeps a finished
 * Activity alive; enter sets it and isBusy reads it.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Blocks a second SDK flow while one is running: a flow runs while the account screen it opened
 * (MpayActivity) is open and not finishing.
 */
public final class CallGuard {
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    private CallGuard() {
    }

    /** The account screen of the flow now running. */
    static void enter(Activity activity) {
        // Replaces any earlier screen. There is no exit call: the flow counts as over once this
        // screen finishes, is destroyed or is collected.
        screen = new WeakReference<>(activity);
    }

    public static boolean isBusy() {
        Activity activity = screen.get();
        // A collected reference, or a screen that is finishing or destroyed, means no flow is
        // running.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
