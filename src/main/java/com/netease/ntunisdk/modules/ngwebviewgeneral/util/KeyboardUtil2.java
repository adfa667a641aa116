/*
 * Detects the soft keyboard the same way, but listens on a supplied FrameLayout that holds a
 * WebView shown over a game activity. The "up" height depends on state set through setters before
 * the keyboard opens. In portrait with a config present, the black border is subtracted when the
 * config reports a cutout and the full-screen flag is set, and the status bar height is added for
 * a few device models. For a draggable, non-full-screen WebView, the top navigation bar height is
 * subtracted. Otherwise the status bar height is added for one model. release() clears every
 * reference, after which layout passes return early.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * To keep the RootView be entirely visible after the keyboard shows on Android.
 * <p>
 * It will listen for global layout changes and determine if the keyboard is
 * visible or not and calculate the height of the keyboard.
 */
public class KeyboardUtil2 {
    private static final String TAG = "KeyboardUtil";
    private FrameLayout mUniWvRootView;
    private WebView mUniWv;
    private int usableHeightPrevious;
    /**
     * Subtracted only in the portrait branch, and only when the config reports a cutout and the
     * full-screen flag is set.
     */
    private int blackBorderHeight = 0;
    /**
     * Looked up only when the listener was registered. Otherwise it stays null and counts as
     * height 0.
     */
    private RelativeLayout mTopNavigationBar;
    private Activity mGameActivity;
    private NgWebviewProxy2.KeyboardListener mKeyboardListener;
    private boolean mIsFullScreen; // 是否全面屏
    private int mFullScreenHeight; // 手机全面屏高度 px
    private int mLastOrientation = 0; // 上一次的屏幕方向
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    /**
     * Supplied by the caller rather than read from the configuration. A null mWebViewConfig sends
     * every "up" pass to the last branch.
     */
    private boolean isPortrait = false;
    private boolean isHideNavigationBarByWeb = false;
    private WebViewConfig mWebViewConfig = null;

    private AtomicBoolean isKeyboardUp;

    public void setBlackBorderHeight(int blackBorderHeight) {
        this.blackBorderHeight = blackBorderHeight;
    }

    public void setFullScreenHeight(int mFullScreenHeight) {
        this.mFullScreenHeight = mFullScreenHeight;
    }

    public void setHideNavigationBarByWeb(boolean hideNavigationBarByWeb) {
        isHideNavigationBarByWeb = hideNavigationBarByWeb;
    }

    public void setWebViewConfig(WebViewConfig webViewConfig) {
        this.mWebViewConfig = webViewConfig;
    }

    public void setPortrait(boolean portrait) {
        isPortrait = portrait;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void setFullScreen(boolean mIsFullScreen) {
        this.mIsFullScreen = mIsFullScreen;
    }

    /**
     * The constructor registers the listener immediately when the root view's observer is alive.
     */
    public static KeyboardUtil2 assistActivity(Activity gameActivity, FrameLayout uniWvRootView, WebView uniWv, NgWebviewProxy2.KeyboardListener keyboardListener) {
        NgWebviewLog.d(TAG, "assistActivity...");
        return new KeyboardUtil2(gameActivity, uniWvRootView, uniWv, keyboardListener);
    }

    private KeyboardUtil2(Activity gameActivity, FrameLayout uniWvRootView, WebView uniWv, NgWebviewProxy2.KeyboardListener keyboardListener) {
        isKeyboardUp = new AtomicBoolean();
        mKeyboardListener = keyboardListener;
        mUniWv = uniWv;
        mUniWvRootView = uniWvRootView;
        mGameActivity = gameActivity;
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        // If this check fails, nothing is registered and this instance never resizes anything.
        if (mUniWvRootView != null && mUniWvRootView.getViewTreeObserver() != null && mUniWvRootView.getViewTreeObserver().isAlive()) {
            mUniWvRootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            mTopNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.top_navigation_bar);
        }
    }

    private void possiblyResizeChildOfContent() {
        try {
            // After release() both fields are null, so any late layout pass ends here.
            if (mGameActivity == null || mUniWvRootView == null) {
                NgWebviewLog.e(TAG, "possiblyResizeChildOfContent mGameActivity or mUniWvRootView is null");
                return;
            }
            int orientation = mGameActivity.getResources().getConfiguration().orientation;
            if (orientation != mLastOrientation) {
                mLastOrientation = orientation;
                // Returns on the rotation's own pass. The 0 makes the next pass count as a height
                // change.
                usableHeightPrevious = 0;
                return;
            }
            int usableHeightNow = computeUsableHeight();
            NgWebviewLog.d(TAG, "usableHeightNow: " + usableHeightNow);
            // Storing the height at the end makes the pass triggered by requestLayout stop here
            // rather than loop.
            if (usableHeightNow != usableHeightPrevious) {
                //获取contentView的可视高度 注： heightDifference 高度小于某个阀值则认为是收起键盘的
                int usableHeightSansKeyboard = mUniWvRootView.getRootView().getHeight();
                NgWebviewLog.d(TAG, "usableHeightSansKeyboard: " + usableHeightSansKeyboard);
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                NgWebviewLog.d(TAG, "heightDifference: " + heightDifference);
                // Example: root 2400 and visible 1400 give a difference of 1000, which is over the
                // threshold of 600.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    isKeyboardUp.set(true);
                    if (isPortrait && mWebViewConfig != null) { // 竖屏
                        // Example: with a cutout, full screen and a border of 80, the height is
                        // 2400 − 1000 − 80 = 1320, plus the status bar height for the listed
                        // models.
                        int computeUsableBlackBorderHeight = ((mWebViewConfig.isHasCutout() && mIsFullScreen) ? blackBorderHeight : 0);
                        // Only these Build.MODEL values add the status bar height; every other
                        // device adds 0.
                        int statusBarHeight = ("V1901A".equals(android.os.Build.MODEL) || "V1934A".equals(android.os.Build.MODEL) || "Pixel 7".equals(android.os.Build.MODEL) || "PBAT00".equals(android.os.Build.MODEL) || "MI 6".equals(android.os.Build.MODEL)) ? getStatusBarHeight(mGameActivity) : 0;
                        int newWebViewHeight = usableHeightSansKeyboard - heightDifference - computeUsableBlackBorderHeight + statusBarHeight;
                        NgWebviewLog.d(TAG, "possiblyResizeChildOfContent() computeUsableBlackBorderHeight: " + computeUsableBlackBorderHeight);
                        setWebViewHeight(newWebViewHeight, false);
                    } else if (!mIsFullScreen && mWebViewConfig != null && mWebViewConfig.isDraggable()) { // 悬浮的Webview
                        // The bar is subtracted only when it exists, the config shows it and the
                        // web page has not hidden it. Example: with a 120 px bar, 1400 − 120 =
                        // 1280.
                        int computeBottomNavigationBarHeight = (!isHideNavigationBarByWeb && mWebViewConfig.isNavigationBarVisible() && mTopNavigationBar != null) ? mTopNavigationBar.getHeight() : 0;
                        NgWebviewLog.d(TAG, "possiblyResizeChildOfContent() navigationBarHeight: " + computeBottomNavigationBarHeight);
                        int newWebViewHeight = usableHeightSansKeyboard - heightDifference - computeBottomNavigationBarHeight;
                        setWebViewHeight(newWebViewHeight, false);
                    } else {
                        // Only this one model adds the status bar height in the default branch.
                        int statusBarHeight = ("MI 6".equals(android.os.Build.MODEL)) ? getStatusBarHeight(mGameActivity) : 0;
                        int newWebViewHeight = usableHeightSansKeyboard - heightDifference + statusBarHeight;
                        setWebViewHeight(newWebViewHeight, false);
                    }
                    // Runs on every height change while the gap stays large, so up() can fire
                    // several times in a row.
                    mKeyboardListener.up();
                } else {
                    // keyboard probably just became hidden
                    if (isKeyboardUp.get()) {
                        // The guard means the height reset and down() happen only once after an up
                        // state.
                        isKeyboardUp.set(false);
                        setWebViewHeight(usableHeightNow, true);
                        mKeyboardListener.down();
                    }

                }
                mUniWvRootView.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        } catch (Exception e) {
            // Exceptions, for example a null listener, are logged. usableHeightPrevious keeps its
            // old value, so the next pass retries.
            NgWebviewLog.e(TAG, "possiblyResizeChildOfContent Exception: " + e.getMessage());
        }
    }

    /**
     * Returns 0 when the root view is null, because the Rect stays empty.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        if (mUniWvRootView != null) {
            mUniWvRootView.getWindowVisibleDisplayFrame(r);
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
            // A null WebView, for example after release(), makes this method return without
            // changing anything.
            if (mUniWv == null) {
                NgWebviewLog.e(TAG, "setWebViewHeight mUniWv is null...");
                return;
            }
            ViewGroup.LayoutParams layoutParams = mUniWv.getLayoutParams();
            // When fillParent is true, newHeight is ignored. For the single listed model with the
            // full-screen flag set, a height above 0.8 × mFullScreenHeight is replaced by
            // mFullScreenHeight.
            if (fillParent) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (mIsFullScreen && "24018RPACC".equals(Build.MODEL) && newHeight > (mFullScreenHeight * 0.8)) {
                // 红米note 12pro+(型号24018RPACC)输入框被软键盘挡住的处理，0.8为经验值
                layoutParams.height = mFullScreenHeight;
            } else {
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
     * Clears the activity, config and listener references as well as the views, so layout passes
     * that still arrive return early.
     */
    public void release() {
        if (mUniWvRootView != null && onGlobalLayoutListener != null) {
            final ViewTreeObserver observer = mUniWvRootView.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        }
        mKeyboardListener = null;
        mUniWvRootView = null;
        mUniWv = null;
        onGlobalLayoutListener = null;
        mGameActivity = null;
        mWebViewConfig = null;
    }

    /**
     * Looks up the platform dimension named status_bar_height and returns its pixel size. If that
     * lookup fails, it uses the decor view for an Activity, or returns 0 for any other Context.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeightResId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        NgWebviewLog.d(TAG, "getStatusBarHeight resourceId: " + statusBarHeightResId);
        if (statusBarHeightResId > 0) {
            NgWebviewLog.d(TAG, "getStatusBarHeight getDimensionPixelSize: " + context.getResources().getDimensionPixelSize(statusBarHeightResId));
            return context.getResources().getDimensionPixelSize(statusBarHeightResId);
        } else if (context instanceof Activity) {
            // 资源id获取不到时，从DecorView的可见区域获取
            return getStatusBarHeightFromDecorView((Activity) context);
        }
        return 0;
    }

    /**
     * Returns the top offset of the window's visible frame, which is 0 when nothing covers the top
     * of the window.
     */
    private static int getStatusBarHeightFromDecorView(Activity activity) {
        // 获取当前视图的根容器
        View decorView = activity.getWindow().getDecorView();

        // 获取状态栏可见区域
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);

        // 返回状态栏高度
        NgWebviewLog.d(TAG, "getStatusBarHeightFromDecorView rect.top: " + rect.top);
        return rect.top;
    }
}
