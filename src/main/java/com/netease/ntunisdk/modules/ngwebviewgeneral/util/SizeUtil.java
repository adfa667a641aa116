/*
 * Converts dp and design-screen pixel sizes into real pixels; everything is arithmetic on the
 * given screen size except dpToPx, which reads the display density.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;

/**
 * Sizes of the web view's controls. The G10 sizes are given on a 1334x750 design screen and
 * scale with the real screen's width or height; a WeiXin-style dialog keeps its design aspect,
 * scaled by the smaller of the two ratios.
 */
public class SizeUtil {
    private static final double DESIGN_LONG = 1334.0;
    private static final double DESIGN_SHORT = 750.0;

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5,
        // truncated to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static double getWidthPxOfG10(int screenWidth, double designPx) {
        // Linear in the screen width against 1334: a 100 px design width on a 1920 px screen
        // becomes about 143.9.
        return designPx * screenWidth / DESIGN_LONG;
    }

    public static double getHeightPxOfG10(int screenHeight, double designPx) {
        // Linear in the screen height against 750: 100 design px at height 1080 becomes 144.
        return designPx * screenHeight / DESIGN_SHORT;
    }

    public static double getWidthPxOfWeiXinDialog(int screenWidth, int screenHeight, double designPx) {
        return designPx * dialogScale(screenWidth, screenHeight);
    }

    public static double getHeightPxOfWeiXinDialog(int screenWidth, int screenHeight, double designPx) {
        return designPx * dialogScale(screenWidth, screenHeight);
    }

    private static double dialogScale(int screenWidth, int screenHeight) {
        // The longer side is compared with 1334 and the shorter with 750 whatever the orientation;
        // 2400x1080 gives min(1.799, 1.44) = 1.44, one factor for width and height.
        return Math.min(Math.max(screenWidth, screenHeight) / DESIGN_LONG, Math.min(screenWidth, screenHeight) / DESIGN_SHORT);
    }
}
