/*
 * Reports split-screen mode for an Activity context; any other context counts as not in
 * multi-window mode, whatever the reversed argument is.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.content.Context;

public class MultiWindowModeAdapterUtil {
    /**
     * In split screen a page needs no black border for the cutout; reversed (180 or 270 degrees)
     * is asked separately because the cutout is then on the far side.
     */
    public static boolean isCloseBlackBorderOfMultiWindow(Context context, boolean reversed) {
        return context instanceof Activity && ((Activity) context).isInMultiWindowMode();
    }
}
