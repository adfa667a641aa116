/*
 * Wraps a single drawable in a LayerDrawable that darkens it while pressed, using a translucent
 * black SRC_ATOP filter, and clears the filter in every other state.
 */
package com.netease.mpay.oversea;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class PressedColorDrawable extends LayerDrawable {
    /**
     * Alpha 0x44 is 68/255, about 27%. SRC_ATOP tints only pixels the layer already draws.
     */
    protected ColorFilter pressedFilter = new PorterDuffColorFilter(0x44000000, PorterDuff.Mode.SRC_ATOP);

    public PressedColorDrawable(Drawable background) {
        super(new Drawable[] { background });
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }

        // Mutating first keeps the filter from reaching other drawables that share this constant
        // state.
        mutate();
        if (pressed) {
            setColorFilter(pressedFilter);
        } else {
            setColorFilter(null);
        }
        invalidateSelf();

        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Needed so views deliver state changes to onStateChange at all.
        return true;
    }
}
