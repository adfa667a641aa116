/*
 * Picks a notch helper from the device manufacturer, or a no-op style for other makers, and pads
 * views by the notch inset of the current orientation. applyDefaultInsets calls hasNotch, then
 * getNotchHeight, which the subclass uses to fill the insets array, and only then reads slot 0 for
 * landscape or slot 1 for portrait. The inset is added to each view's existing padding, so every
 * call adds it once more.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Keeps the web pages' title bar and content clear of a screen notch. A vendor helper tells
 * whether the device has a notch and how large it is, filling the inset of each side (slot 0
 * landscape, slot 1 portrait); the views are then padded by the inset of the current orientation.
 */
public abstract class ImmersiveLayoutManager {

    /** A notch's inset on one side: its size and the padding it asks of the views. */
    public static class CutoutInset {
        int size;
        int side;
        Rect padding;

        public void set(int size, int side, Rect padding) {
            this.size = size;
            this.side = side;
            this.padding = padding;
        }
    }

    /** A view to keep clear of the notch; a title bar also gets the extra size. */
    public static class ViewInsetConfig {
        final View view;
        final boolean titleBar;
        final int extra;

        public ViewInsetConfig(View view, boolean titleBar, boolean padded, boolean landscape, int mode) {
            this(view, titleBar, padded, landscape, mode, 0);
        }

        public ViewInsetConfig(View view, boolean titleBar, boolean padded, boolean landscape, int mode, int extra) {
            this.view = view;
            this.titleBar = titleBar;
            this.extra = extra;
        }
    }

    protected CutoutInset[] insets = new CutoutInset[4];

    public static ImmersiveLayoutManager getInstance(Context context) {
        // A null manufacturer becomes empty and gets the no-op style; matching is by substring of
        // the lower-cased name.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("huawei")) {
            return new HuaweiNotchHelper();
        } else if (maker.contains("vivo")) {
            return new FtNotchInsetHelper();
        } else if (maker.contains("oppo")) {
            return new OppoNotchProvider();
        }
        return new NoOpWindowStyle();
    }

    protected abstract boolean hasNotch(Context context);

    /** The notch's size; fills the insets. */
    protected abstract int getNotchHeight(Context context, Window window);

    public void applyInsets(Context context, Window window, ViewInsetConfig[] views) {
        applyDefaultInsets(context, window, views);
    }

    protected void applyDefaultInsets(Context context, Window window, ViewInsetConfig[] views) {
        // getNotchHeight runs only when hasNotch is true, and the insets are read after it, so it
        // must fill them before it returns a positive size.
        if (!hasNotch(context) || getNotchHeight(context, window) <= 0) {
            return;
        }
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        CutoutInset inset = insets[portrait ? 1 : 0];
        // A helper that reports a notch but leaves this orientation's slot empty pads nothing.
        if (inset == null) {
            return;
        }
        for (ViewInsetConfig config : views) {
            View view = config.view;
            if (view == null) {
                continue;
            }
            // The extra size goes only to title bars, at the top: a top inset of 80 and an extra
            // of 20 on a title bar with top padding 10 gives 110.
            int extra = config.titleBar ? config.extra : 0;
            view.setPadding(view.getPaddingLeft() + inset.padding.left, view.getPaddingTop() + inset.padding.top + extra,
                    view.getPaddingRight() + inset.padding.right, view.getPaddingBottom() + inset.padding.bottom);
        }
    }
}
