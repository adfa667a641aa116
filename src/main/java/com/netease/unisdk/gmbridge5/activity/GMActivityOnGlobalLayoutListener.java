/*
 * On every global layout of the content view, compares the window's visible display frame with the
 * root view's height. It notifies the KeyboardListener only when the covered state flips. One
 * instance per call is attached through assistActivity.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the GM page's visible height: when the soft keyboard covers more than a quarter of the
 * screen the listener hears up(), when it goes away down().
 */
public class GMActivityOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View mContent;
    private final GMWebviewActivity.KeyboardListener mListener;
    /**
     * Starts false, so layouts with no keyboard shown never fire down() before a first up().
     */
    private boolean mKeyboardUp;

    private GMActivityOnGlobalLayoutListener(View content, GMWebviewActivity.KeyboardListener listener) {
        mContent = content;
        mListener = listener;
    }

    public static void assistActivity(Activity activity, GMWebviewActivity.KeyboardListener listener) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new GMActivityOnGlobalLayoutListener(content, listener));
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mContent.getWindowVisibleDisplayFrame(visible);
        int full = mContent.getRootView().getHeight();
        // With a root height of 2000 px and a visible frame 1300 px high, 700 px are covered,
        // which is more than 2000 / 4 = 500, so the keyboard counts as up. Exactly 500 px covered
        // counts as down.
        boolean up = full - visible.height() > full / 4;
        if (up != mKeyboardUp) {
            mKeyboardUp = up;
            if (up) {
                mListener.up();
            } else {
                mListener.down();
            }
        }
    }
}
