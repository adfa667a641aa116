/*
 * Asks a vendor notch utility class, loaded by reflection, whether the screen has a notch and how
 * tall it is, and records the cut-out as an inset for the current orientation. Any reflection
 * failure is swallowed. In that case hasNotch reports false and the height falls back to the
 * status bar height. Placing the insets is left to the base class's default handling.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

import java.lang.reflect.Method;

public class HuaweiNotchHelper extends ImmersiveLayoutManager {
    @Override
    protected boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Invoking with the class as receiver calls a static method; a missing class or method
            // lands in the catch and leaves ret false.
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    @Override
    protected int getNotchHeight(Context context, Window window) {
        int notchHeight = 0;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            int[] result = (int[]) get.invoke(HwNotchSizeUtil);
            notchHeight = result[1];

            int orientation = context.getResources().getConfiguration().orientation;
            // Portrait stores the inset in slot 1 of a new four-slot array, with the height as the
            // rect's bottom; any other orientation uses slot 0, with the height as the rect's
            // right.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                CutoutInset portrait = new CutoutInset();
                portrait.set(notchHeight, 2, new Rect(0, 0, 0, notchHeight));
                insets = new CutoutInset[]{null, portrait, null, null};
            } else {
                CutoutInset inset = new CutoutInset();
                inset.set(notchHeight, 2, new Rect(0, 0, notchHeight, 0));
                insets[0] = inset;
                insets = new CutoutInset[]{inset, null, null, null};
            }
        } catch (Throwable e) {
        }
        // Covers both a failed lookup and a reported size of zero or less, e.g. a second element
        // of 0 yields the status bar height instead.
        if(notchHeight <=0){
            notchHeight = UiUtils.getStatusBarHeight(context, 0);
        }
        return notchHeight;
    }
    @Override
    public void applyInsets(Context context, Window window, ImmersiveLayoutManager.ViewInsetConfig[] notchInsets) {
        applyDefaultInsets(context, window, notchInsets);
    }
}
