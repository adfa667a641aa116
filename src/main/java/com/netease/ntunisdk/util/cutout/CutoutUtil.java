/*
 * Reads the display cutout from the root window insets of an activity's decor view, and reports
 * whether one exists and the size of its first bounding rectangle. initUtil does no set-up of its
 * own and answers its listener before it returns.
 */
package com.netease.ntunisdk.util.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/**
 * The display cutout (notch) of the activity's window, as the platform reports it.
 */
public class CutoutUtil {

    /** Nothing to wait for on a single screen: the listener hears at once. */
    public static void initUtil(Activity activity, SingleScreenFoldingUtil.OnInitFinishLister listener) {
        if (listener != null) {
            // Success means only that an activity was given; no other set-up happens before the
            // listener is told.
            listener.onFinish(activity != null);
        }
    }

    public static boolean hasCutout(Activity activity) {
        // Also false when the activity, its window or its insets are missing, so a view not yet
        // attached reads as having no cutout.
        return cutout(activity) != null;
    }

    /** {width, height} of the cutout's first bounding rectangle; {0, 0} without a cutout. */
    public static int[] getCutoutWidthHeight(Activity activity) {
        DisplayCutout cutout = cutout(activity);
        if (cutout != null) {
            List<Rect> rects = cutout.getBoundingRects();
            // A cutout with no bounding rectangles falls through to {0, 0}, the same answer as no
            // cutout.
            if (!rects.isEmpty()) {
                return new int[]{rects.get(0).width(), rects.get(0).height()};
            }
        }
        return new int[]{0, 0};
    }

    private static DisplayCutout cutout(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        // The root insets are null while the decor view is not attached to a window, and that case
        // also yields no cutout.
        WindowInsets insets = decor.getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
