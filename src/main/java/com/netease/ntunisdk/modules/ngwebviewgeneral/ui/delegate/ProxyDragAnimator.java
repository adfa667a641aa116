/*
 * Computes where a dragged floating view should settle and animates it there over 300 ms. Static
 * helpers pick an edge-snap X or clamp X and Y into the screen. The animate methods drive a
 * Target: each frame calls setX and/or setY and then commit, so commit is where the staged
 * coordinates must be applied.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.animation.ValueAnimator;

/**
 * 浮窗拖动结束后的动画逻辑：吸附、复位、边界夹取。
 * <p>View 侧通过 Target 接口操作。
 */
public class ProxyDragAnimator {

    /**
     * Fixed Y in pixels. Every snap pins the view here, and clampY keeps this gap from both the
     * top and the bottom.
     */
    public static final int ADSORB_Y = 10;
    private static final int DURATION_MS = 300;

    public interface Target {
        void setX(int x);
        void setY(int y);
        void commit();
    }

    // -------- 纯函数 --------

    public static int adsorbTargetX(float velocityX, int x, int w, int screenW, int minX, int margin) {
        int maxX = screenW - w - margin;
        // When moving right, the right edge decides the side. With screenW 1080, w 200 and margin
        // 20, maxX is 860; x 400 puts the right edge at 600, past the midpoint 540, so the view
        // snaps to 860. Otherwise the left edge decides, so x 400 snaps to minX.
        if (velocityX > 0) return x + w >= screenW / 2 ? maxX : minX;
        return x >= screenW / 2 ? maxX : minX;
    }

    public static int clampX(int x, int w, int screenW, int minX, int margin) {
        return Math.max(minX, Math.min(x, screenW - w - margin));
    }

    /** Y 夹到 [ADSORB_Y, screenH - h - ADSORB_Y] */
    public static int clampY(int y, int h, int screenH) {
        // With screenH 1920 and h 300 the range is 10 to 1610. If the view is taller than the
        // screen less 20, max wins and the result is ADSORB_Y.
        return Math.max(ADSORB_Y, Math.min(y, screenH - h - ADSORB_Y));
    }

    // -------- 具体动画 --------

    public void animateAdsorb(int startX, int endX, Target target) {
        ValueAnimator va = ValueAnimator.ofInt(startX, endX);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setX((int) animation.getAnimatedValue());
                target.setY(ADSORB_Y);
                target.commit();
            }
        });
        va.setDuration(DURATION_MS);
        va.start();
    }

    public void animateBounceBack(int fromX, int toX, int fromY, int toY, Target target) {
        // X and Y run as independent animators of equal length, and each commits on its own
        // updates.
        ValueAnimator vaX = ValueAnimator.ofInt(fromX, toX);
        vaX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setX((int) animation.getAnimatedValue());
                target.commit();
            }
        });
        vaX.setDuration(DURATION_MS);
        vaX.start();

        ValueAnimator vaY = ValueAnimator.ofInt(fromY, toY);
        vaY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setY((int) animation.getAnimatedValue());
                target.commit();
            }
        });
        vaY.setDuration(DURATION_MS);
        vaY.start();
    }

    /**
     * 判断 (x, y) 是否越过屏幕边界（任一边）：
     * x<0 或 y<0 或 x>screenW-w 或 y>screenH-h。
     */
    public static boolean isOutOfBounds(int x, int y, int w, int h, int screenW, int screenH) {
        return x < 0 || y < 0 || x > screenW - w || y > screenH - h;
    }
}
