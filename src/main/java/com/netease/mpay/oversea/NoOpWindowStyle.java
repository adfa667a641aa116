/*
 * A window style whose applyInsets does nothing and which reports that a notch exists with a
 * height of 0.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.view.Window;

public class NoOpWindowStyle extends ImmersiveLayoutManager{
    @Override
    public void applyInsets(Context context, Window window, ImmersiveLayoutManager.ViewInsetConfig[] refLayoutViews) {
    }

    @Override
    protected boolean hasNotch(Context context) {
        return true;
    }

    @Override
    protected int getNotchHeight(Context context,Window window) {
        return 0;
    }
}
