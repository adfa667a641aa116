/*
 * Records where a focused rectangle lies relative to the center of an area, as bit flags that only
 * accumulate. Each update ORs together the stored flags, the caller's oldFlags and the new rect's
 * position. setCenter should come first; otherwise the center stays at -1, -1.
 */
package com.netease.mpay.oversea;

import android.graphics.Rect;

public class FocusDirectionState {

    /**
     * 0x01 left, 0x04 right and 0x10 near center horizontally; 0x02 above, 0x08 below and 0x20
     * near center vertically.
     */
    private int flags = 0x0000;

    public Rect focusRect = new Rect(0, 0, 0, 0);
    public int index = -1;

    private int centerX = -1;
    private int centerY = -1;

    public void setCenter(int width, int height) {
        centerX = width / 2;
        centerY = height / 2;
    }

    public boolean isLeft() {
        return (flags & 0x01) == 0x01;
    }

    public boolean isTop() {
        return (flags & 0x02) == 0x02;
    }

    public boolean isInCenter() {
        return (flags & 0x10) == 0x10;
    }

    public void update(int index, int oldFlags, Rect rect) {
        this.focusRect = rect;
        this.index = index;
        updateFlags(rect, oldFlags);
    }

    private void updateFlags(Rect rect, int oldFlags) {
        // An empty rect still replaces focusRect and index in update, but adds no flags.
        if (rect.isEmpty()) {
            return;
        }
        int flags = oldFlags | this.flags;
        flags = flags | computeFlags(rect);
        this.flags = flags;
    }

    private int computeFlags(Rect rect) {
        int flags = 0x0000;
        // With setCenter(1080, 1920) the center is 540, 960. A rect from 100,100 to 300,300 has
        // midpoint 200, 200, which is more than 100 away and smaller on both axes, giving 0x01 |
        // 0x02 = 0x03.
        int focusCenterY = (rect.bottom + rect.top) / 2;
        int focusCenterX = (rect.right + rect.left) / 2;
        // An axis whose midpoint is 0 or less adds no flag; being within 100 of the center on an
        // axis counts as centered there.
        if (focusCenterX > 0) {
            if (Math.abs(centerX - focusCenterX) < 100) {
                flags = flags | 0x10;
            } else if (focusCenterX < centerX) {
                // left become true
                flags = flags | 0x01;
            } else {
                flags = flags | 0x04;
            }
        }

        if (focusCenterY > 0) {
            if (Math.abs(centerY - focusCenterY) < 100) {
                flags = flags | 0x20;
            } else if (focusCenterY < centerY) {
                // top become true
                flags = flags | 0x02;
            } else {
                flags = flags | 0x08;
            }
        }
        if (flags == 0) {
            // Neither axis gave a flag, so both centered bits 0x10 | 0x20 are set.
            flags = 0x30;
        }
        return flags;
    }
}
