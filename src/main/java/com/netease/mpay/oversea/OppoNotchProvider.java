/*
 * Reports a notch when the package manager has a specific system feature; any exception during
 * that check counts as no notch. The notch height is taken as the status bar height. It is stored
 * as one inset, in the second slot in portrait and the first slot otherwise. Insets are applied
 * through the default path.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

public class OppoNotchProvider extends ImmersiveLayoutManager {

    @Override
    protected boolean hasNotch(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Throwable e) {
        }

        return false;
    }

    @Override
    protected int getNotchHeight(Context context, Window window) {
        int cutoutSimpleSize = 0;

        cutoutSimpleSize = UiUtils.getStatusBarHeight(context, cutoutSimpleSize);

        int currentScreenOrientation = context.getResources().getConfiguration().orientation;
        if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            CutoutInset bottomInset = new CutoutInset();
            // In portrait the Rect puts the height on its bottom edge; the other branch puts it on
            // the right edge.
            bottomInset.set(cutoutSimpleSize, 2, new Rect(0, 0, 0, cutoutSimpleSize));
            insets = new CutoutInset[]{null, bottomInset, null, null};
        } else {
            CutoutInset rightInset = new CutoutInset();
            rightInset.set(cutoutSimpleSize, 2, new Rect(0, 0, cutoutSimpleSize, 0));
            insets[0] = rightInset;
            insets = new CutoutInset[]{rightInset, null, null, null};
        }

        return cutoutSimpleSize;
    }

    @Override
    public void applyInsets(Context context, Window window, ImmersiveLayoutManager.ViewInsetConfig[] viewConfigs) {
        applyDefaultInsets(context, window, viewConfigs);
    }
}
