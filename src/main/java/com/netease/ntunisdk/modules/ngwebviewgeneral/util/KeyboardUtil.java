/*
 * Watches layout passes on the activity's root view to guess whether the soft keyboard is showing,
 * and resizes the given WebView to match. The constructor picks a root view (the decor view, or
 * else the content view) and registers a global layout listener on it. Each layout pass runs
 * possiblyResizeChildOfContent, which compares the window's visible frame height with the root
 * view height. When the gap is over a quarter of the root height, it shrinks the WebView and calls
 * up(); when the gap closes again, it restores MATCH_PARENT and calls down(). release()
 * unregisters the listener and clears the view references.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * To keep the RootView be entirely visible after the keyboard shows on Android.
 * <p>
 * It will listen for global layout changes and determine if the keyboard is
 * visible or not and calculate the height of the keyboard.
 */
public class KeyboardUtil {
    private static final String TAG = "KeyboardUtil";
    private View mChildOfContent;
    private WebView mUniWv;
    /**
     * Visible-frame height from the last handled pass. It is reset to 0 on rotation, so the next
     * pass always counts as a change.
     */
    private int usableHeightPrevious;
    private NgWebviewActivity.KeyboardListener mKeyboardListener;
    private boolean mIsFullScreen; // 是否全面屏
    private int mFullScreenHeight; // 手机全面屏高度 px
    /**
     * Starts at 0 (ORIENTATION_UNDEFINED), so the first pass with a defined orientation only
     * records it and returns without resizing.
     */
    private int mLastOrientation = 0; // 上一次的屏幕方向
    private Activity mNgwebviewActivity;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * True after an "up" decision. Only then can a later pass restore the height and call down().
     */
    private AtomicBoolean isKeyboardUp;

    public boolean ismIsFullScreen() {
        return mIsFullScreen;
    }

    public void setIsFullScreen(boolean mIsFullScreen) {
        this.mIsFullScreen = mIsFullScreen;
    }

    public int getFullScreenHeight() {
        return mFullScreenHeight;
    }

    public void setFullScreenHeight(int mFullScreenHeight) {
        this.mFullScreenHeight = mFullScreenHeight;
    }

    /**
     * The constructor registers the layout listener at once, so the returned instance is already
     * active.
     */
    public static KeyboardUtil assistActivity(Activity activity, WebView uniWv, NgWebviewActivity.KeyboardListener keyboardListener) {
        return new KeyboardUtil(activity, uniWv, keyboardListener);
    }

    private KeyboardUtil(Activity activity, WebView uniWv, NgWebviewActivity.KeyboardListener keyboardListener) {
        isKeyboardUp = new AtomicBoolean();
        mUniWv = uniWv;
        mKeyboardListener = keyboardListener;
        mNgwebviewActivity = activity;

        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };

        // If no root view is found, registration is skipped and this instance never reacts to
        // layout changes.
        mChildOfContent = getSafeRootView(activity);
        addSafeGlobalLayoutListener(mChildOfContent, mGlobalLayoutListener);

    }

    private void possiblyResizeChildOfContent() {
        try {
            int orientation = mNgwebviewActivity.getResources().getConfiguration().orientation;
            if (orientation != mLastOrientation) {
                mLastOrientation = orientation;
                // Returning here skips the rotation's own layout pass. A visible height is
                // positive, so the 0 makes the next pass count as a change.
                usableHeightPrevious = 0;
                return;
            }
            int usableHeightNow = computeUsableHeight();
            // requestLayout below triggers another layout pass. Because the height is stored at
            // the end, that pass sees an equal height and stops here instead of looping.
            if (usableHeightNow != usableHeightPrevious) {
                NgWebviewLog.d(TAG, "usableHeightNow: " + usableHeightNow);
                //获取contentView的可视高度 注： heightDifference 高度小于某个阀值则认为是收起键盘的
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                // Example: root 2400 and visible 1400 give a difference of 1000, which is over
                // 600, so the keyboard counts as up. Visible 2300 gives 100, which is not over
                // 600, so it counts as hidden.
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                NgWebviewLog.d(TAG, "heightDifference: " + heightDifference);
                NgWebviewLog.d(TAG, "usableHeightSansKeyboard: " + usableHeightSansKeyboard);
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    isKeyboardUp.set(true);
                    // The expression equals usableHeightNow, so the WebView is sized to the
                    // visible frame. While the gap stays large, every further height change calls
                    // up() again.
                    setWebViewHeight(usableHeightSansKeyboard - heightDifference, false);
                    mKeyboardListener.up();
                } else {
                    // keyboard probably just became hidden
                    if (isKeyboardUp.get()) {
                        isKeyboardUp.set(false);
                        setWebViewHeight(usableHeightNow, true);
                        mKeyboardListener.down();
                    }

                }
                mChildOfContent.requestLayout();
                // Stored only after a successful pass. If an exception is thrown, the old value
                // remains and the next pass tries again.
                usableHeightPrevious = usableHeightNow;
            }
        } catch (Exception e) {
            // Exceptions, for example from a null listener, are only logged.
            NgWebviewLog.e(TAG, "possiblyResizeChildOfContent Exception: " + e.getMessage());
        }
    }

    /**
     * With no root view the Rect stays empty and the result is 0.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        if (mChildOfContent != null) {
            mChildOfContent.getWindowVisibleDisplayFrame(r);
        }
        return (r.bottom - r.top);
    }

    /**
     * 设置webview的高度，这里解决键盘压缩webview的问题
     *
     * @param newHeight  webview的高度
     * @param fillParent 是否占满父容器
     */
    private void setWebViewHeight(int newHeight, boolean fillParent) {
        try {
            NgWebviewLog.d(TAG, "setWebViewHeight...");
            NgWebviewLog.d(TAG, "Device Model： " + Build.MODEL);
            NgWebviewLog.d(TAG, "mFullScreenHeight： " + mFullScreenHeight);
            NgWebviewLog.d(TAG, "mIsFullScreen： " + mIsFullScreen);
            NgWebviewLog.d(TAG, "newHeight： " + newHeight);
            ViewGroup.LayoutParams layoutParams = mUniWv.getLayoutParams();
            // Used when the keyboard hides; newHeight is then ignored.
            if (fillParent) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (mIsFullScreen && "24018RPACC".equals(Build.MODEL) && newHeight > (mFullScreenHeight * 0.8)) {
                // 红米note 12pro+(型号24018RPACC)输入框被软键盘挡住的处理，0.8为经验值
                layoutParams.height = mFullScreenHeight;
            } else {
                // Covers the general case. For the single listed model with the full-screen flag
                // set, any height above 0.8 × mFullScreenHeight becomes mFullScreenHeight instead.
                // Example: 2712 × 0.8 = 2169.6, so a request of 2200 becomes 2712.
                layoutParams.height = newHeight;
            }
            if (mUniWv != null) {
                mUniWv.setLayoutParams(layoutParams);
                mUniWv.requestLayout();
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "setWebViewHeight Exception: " + e.getMessage());
        }
    }

    /**
     * The listener is removed only while the observer is alive. The view references are cleared
     * either way, but the activity and keyboard listener references are kept.
     */
    public void release() {
        try {
            if (mChildOfContent != null && mGlobalLayoutListener != null) {
                final ViewTreeObserver observer = mChildOfContent.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "release Exception: " + e.getMessage());
        }
        mChildOfContent = null;
        mUniWv = null;
        mGlobalLayoutListener = null;
    }

    /**
     * Prefers the decor view and falls back to android.R.id.content. It returns null if both fail,
     * and the caller then registers nothing.
     */
    public View getSafeRootView(Activity activity) {
        if (activity == null) {
            NgWebviewLog.e(TAG, "getSafeRootView activity is null");
            return null;
        }
        try {
            if (activity.getWindow() != null) {
                View decorView = activity.getWindow().getDecorView();
                if (decorView != null) {
                    return decorView;
                }
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "getSafeRootView getWindow/getDecorView Exception: " + e.getMessage());
        }
        try {
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (contentView != null) {
                return contentView;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "getSafeRootView findViewById Exception: " + e.getMessage());
        }
        NgWebviewLog.e(TAG, "getSafeRootView root view is null, keyboard resize will be disabled");
        return null;
    }

    /**
     * Returns null for a null view, a dead observer or any exception, so callers must check for
     * null.
     */
    public ViewTreeObserver getSafeViewTreeObserver(View rootView) {
        if (rootView == null) {
            NgWebviewLog.e(TAG, "getSafeViewTreeObserver rootView is null");
            return null;
        }
        try {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (observer == null || !observer.isAlive()) {
                NgWebviewLog.e(TAG, "getSafeViewTreeObserver observer is null or not alive");
                return null;
            }
            return observer;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "getSafeViewTreeObserver Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * A missing observer only produces a log entry; no listener is registered.
     */
    public void addSafeGlobalLayoutListener(View rootView, ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver observer = getSafeViewTreeObserver(rootView);
        if (observer != null) {
            observer.addOnGlobalLayoutListener(listener);
        } else {
            NgWebviewLog.e(TAG, "addSafeGlobalLayoutListener skip, observer is null");
        }
    }
}
