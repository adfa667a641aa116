/*
 * Detects a display cutout by calling isFeatureSupport on a device-specific android.util.FtFeature
 * class found through reflection. When a cutout is present, it records the status bar height as
 * the cutout inset in the inherited insets array: slot 1 in portrait, slot 0 in landscape.
 * applyInsets defers to the base class's default handling.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

import java.lang.reflect.Method;

public class FtNotchInsetHelper extends ImmersiveLayoutManager {
    @Override
    protected boolean hasNotch(Context context) {
        try {
            // On devices without this class, loading throws and the catch returns false.
            Class<?> ftFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            Method[] methods = ftFeature.getMethods();
            if (methods != null) {
                for (Method method : methods) {
                    // Every public method with this name is invoked statically with the same flag
                    // argument, and the first true result reports a notch.
                    if (method != null && method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        boolean isXm = (Boolean) method.invoke(ftFeature, 0x00000020);
                        if (isXm) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            return false;
        }

        return false;
    }

    @Override
    protected int getNotchHeight(Context context, Window window) {
        // The status bar height serves as the notch height in both orientations and is the return
        // value.
        int statusBarHeight = UiUtils.getStatusBarHeight(context,0);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            CutoutInset insetConfig = new CutoutInset();
            // In portrait the height goes into the bottom component of the padding rect.
            Rect padding = new Rect(0, 0, 0, statusBarHeight);
            insetConfig.set(statusBarHeight, 2, padding);
            insets = new CutoutInset[]{
                    null, insetConfig, null, null
            };
        } else {
            CutoutInset insetConfig = new CutoutInset();
            // In landscape the height moves into the right component of the padding rect.
            Rect padding = new Rect(0, 0, statusBarHeight, 0);
            insetConfig.set(statusBarHeight, 2, padding);
            // This writes into the old array before it is replaced, so insets must already
            // be non-null with at least one slot.
            insets[0] = insetConfig;
            insets = new CutoutInset[]{
                    insetConfig,
                    null,
                    null,
                    null
            };
        }

        return statusBarHeight;
    }

    @Override
    public void applyInsets(Context context, Window window, ViewInsetConfig[] viewInsetConfigs) {
        applyDefaultInsets(context, window, viewInsetConfigs);
    }
}
