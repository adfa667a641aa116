/*
 * Tells whether an activity can still host a dialog.
 */
package com.netease.ntunisdk.sharecompat;

import android.app.Activity;

public class ViewUtils {

    /** True once the activity is finishing or destroyed: no dialog may be shown on it then. */
    public static boolean isFinishing(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
