/*
 * Lays out and re-lays out a floating web-view window and its navigation bars when the screen
 * rotates, when the window is resized, or when the host asks for a new position and size. The host
 * owns all shared state and exposes it through Callback: config, screen size, rotation,
 * full-screen and drag flags, restore bounds and animations. The controller both reads and writes
 * that state. The bind methods must run before any layout method, because the layout paths
 * dereference the bound views. onRotationChanged and updateSizeAndLocation are the main entry
 * points: they edit the root view's own WindowManager.LayoutParams, size the bars through
 * updateNavigationSizeAndLocation, pick which bar and black border show, and report back through
 * onResizeEnd and the state setters.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.MultiWindowModeAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UIUtils;

import java.lang.reflect.Field;

public class ProxyRotationController {

    private static final String TAG = "ProxyRotationController";

    /**
     * Used for dp-to-px conversion and for the multi-window black-border check.
     */
    private final Activity context;
    /**
     * Adds, removes and updates rootView as a window; isAttached decides between an in-place
     * update and the add-then-remove path.
     */
    private final ProxyWindowManager windowManager;
    /**
     * Receives the full-screen height, the full-screen flag and the portrait state on each resize
     * or rotation.
     */
    private final ProxyKeyboardListener keyboard;
    /**
     * Source and sink of all shared state; every public method rereads config and screen size from
     * it instead of caching them.
     */
    private final Callback callback;

    /**
     * Null until bindCoreViews; its layout params must be WindowManager.LayoutParams, or every
     * window-level method returns early.
     */
    private View rootView;
    private RelativeLayout topNavigationBar;
    private RelativeLayout rightNavigationBar;

    /**
     * Its RelativeLayout rules are rewritten so it sits between the navigation bar and the black
     * border for the current rotation.
     */
    private FrameLayout uniWvContainer;

    /**
     * showTopBlackBorder and showRightBlackBorder each show one of these and hide the other.
     */
    private LinearLayout blackBorderTop;
    private LinearLayout blackBorderRight;

    /**
     * The show methods tolerate null here, but updateNavigationSizeAndLocation requires all of
     * these to be bound.
     */
    private ImageView rRestore, tMaxSize, tDrag;
    private ImageView rBack, rForward, rRefresh, rClose, tBack, tForward, tRefresh, tClose;

    /**
     * Scale factors for bar sizes, recomputed at the start of each updateNavigationSizeAndLocation
     * call and read only inside it; 1.0 keeps the full dp sizes.
     */
    private double navigationWidthRatio = 1.0;
    private double navigationHeightRatio = 1.0;

    /**
     * Only stores collaborators; views arrive later through the bind methods, so no layout method
     * may run before those calls.
     */
    public ProxyRotationController(
            Activity context, ProxyWindowManager windowManager, ProxyKeyboardListener keyboard,
            Callback callback) {
        this.context = context;
        this.windowManager = windowManager;
        this.keyboard = keyboard;
        this.callback = callback;
    }

    /**
     * Only stores the references; binding new views does not re-apply any layout to them.
     */
    public void bindCoreViews(View rootView, RelativeLayout topNavigationBar,
                              RelativeLayout rightNavigationBar, FrameLayout uniWvContainer) {
        this.rootView = rootView;
        this.topNavigationBar = topNavigationBar;
        this.rightNavigationBar = rightNavigationBar;
        this.uniWvContainer = uniWvContainer;
    }

    public void bindBlackBorders(LinearLayout blackBorderTop, LinearLayout blackBorderRight) {
        this.blackBorderTop = blackBorderTop;
        this.blackBorderRight = blackBorderRight;
    }

    public void bindDragButtons(ImageView tMaxSize, ImageView tDrag, ImageView rRestore) {
        this.tMaxSize = tMaxSize;
        this.tDrag = tDrag;
        this.rRestore = rRestore;
    }

    public void bindNavButtons(ImageView rBack, ImageView rForward, ImageView rRefresh, ImageView rClose,
                               ImageView tBack, ImageView tForward, ImageView tRefresh, ImageView tClose) {
        this.rBack = rBack;
        this.rForward = rForward;
        this.rRefresh = rRefresh;
        this.rClose = rClose;
        this.tBack = tBack;
        this.tForward = tForward;
        this.tRefresh = tRefresh;
        this.tClose = tClose;
    }

    /**
     * Scales the navigation bars and their buttons to a window of width by height pixels, where
     * 0,0 means no explicit size. It picks one of two sizing schemes, sets the right-bar button
     * margins according to the configured layout option, then pushes the new params only for the
     * bars the current rotation shows. Every button and bar must be bound, and their params must
     * be RelativeLayout.LayoutParams, or the casts fail.
     */
    public void updateNavigationSizeAndLocation(int width, int height) {
        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation width: " + width);
        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation height: " + height);

        // Read fresh on each call, so a rotation or screen-size update made just before takes
        // effect here.
        final WebViewConfig config = callback.getConfig();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();
        final int rotation = callback.getRotation();
        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation state: "
                + "rotation=" + rotation
                + ", configWidth=" + config.getWidth()
                + ", configHeight=" + config.getHeight()
                + ", isDraggable=" + config.isDraggable()
                + ", isDraggableFullScreen=" + callback.isDraggableFullScreen()
                + ", isRealFullScreen=" + callback.isRealFullScreen());

        // These are the views' own params objects, so each field written below is already on the
        // view; the later setLayoutParams calls are what request a relayout.
        RelativeLayout.LayoutParams rBackLayout = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
        RelativeLayout.LayoutParams rForwardLayout = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
        RelativeLayout.LayoutParams rRefreshLayout = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
        RelativeLayout.LayoutParams rCloseLayout = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
        RelativeLayout.LayoutParams rRestoreLayout = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();

        RelativeLayout.LayoutParams tBackLayout = (RelativeLayout.LayoutParams) tBack.getLayoutParams();
        RelativeLayout.LayoutParams tForwardLayout = (RelativeLayout.LayoutParams) tForward.getLayoutParams();
        RelativeLayout.LayoutParams tRefreshLayout = (RelativeLayout.LayoutParams) tRefresh.getLayoutParams();
        RelativeLayout.LayoutParams tCloseLayout = (RelativeLayout.LayoutParams) tClose.getLayoutParams();
        RelativeLayout.LayoutParams tMaxSizeLayout = (RelativeLayout.LayoutParams) tMaxSize.getLayoutParams();
        RelativeLayout.LayoutParams tDragLayout = (RelativeLayout.LayoutParams) tDrag.getLayoutParams();

        RelativeLayout.LayoutParams topNavigationBarLayout = (RelativeLayout.LayoutParams) topNavigationBar.getLayoutParams();
        RelativeLayout.LayoutParams rightNavigationBarLayout = (RelativeLayout.LayoutParams) rightNavigationBar.getLayoutParams();

        // Baseline: a draggable window gets a width ratio of 0.33, so its width-based margins
        // shrink to about a third; height stays unscaled.
        navigationWidthRatio = config.isDraggable() ? 0.33 : 1.0;
        navigationHeightRatio = 1.0;
        // 指定了尺寸时按相对屏幕的比例缩放导航栏
        if (width != 0 || height != 0) {
            // A width of 600 on an 1800 px screen gives 0.333, and a height of 1000 on a 1080 px
            // screen gives 0.926. One non-zero value is enough to enter here, so if only width is
            // given the height ratio becomes 0.
            navigationWidthRatio = (double) width / screenWidth;
            navigationHeightRatio = (double) height / screenHeight;
            // The 45 dp base is truncated before conversion: 0.333 × 45 = 14.99 becomes 14 dp.
            rightNavigationBarLayout.width = SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 45));
        }
        NgWebviewLog.d(TAG, "navigationWidthRatio: " + navigationWidthRatio);
        NgWebviewLog.d(TAG, "navigationHeightRatio: " + navigationHeightRatio);

        // The screen-proportional scheme applies only when the window is not draggable full screen
        // and the config gives neither width nor height. The width and height passed in do not
        // affect this choice.
        if (!callback.isDraggableFullScreen() && config.getWidth() == 0 && config.getHeight() == 0) {
            NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation branch=default_g10_sized_buttons");
            // These sizes come from the getHeightPxOfG10 and getWidthPxOfG10 helpers, scaled off
            // the current screen pixels. They ignore the ratios computed above.
            topNavigationBarLayout.height = (int)SizeUtil.getHeightPxOfG10(screenHeight, 89.0);

            tBackLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight,44.0);
            tBackLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 44.0);

            tForwardLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight, 44.0);
            tForwardLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 44.0);

            tRefreshLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight, 44.0);
            tRefreshLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 44.0);

            tCloseLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight, 44.0);
            tCloseLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 44.0);

            tMaxSizeLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight, 44.0);
            tMaxSizeLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 44.0);

            tDragLayout.height = (int) SizeUtil.getHeightPxOfG10(screenHeight, 8.0);
            tDragLayout.width = (int) SizeUtil.getWidthPxOfG10(screenWidth, 80.0);

            tBackLayout.setMargins((int)SizeUtil.getWidthPxOfG10(screenWidth,15.0), 0, 0, 0);
            tForwardLayout.setMargins((int)SizeUtil.getWidthPxOfG10(screenWidth,30.0), 0, 0, 0);
            tRefreshLayout.setMargins((int)SizeUtil.getWidthPxOfG10(screenWidth,30.0), 0, 0, 0);
            tCloseLayout.setMargins(0, 0, (int)SizeUtil.getWidthPxOfG10(screenWidth,15.0), 0);
            tMaxSizeLayout.setMargins(0, 0, (int)SizeUtil.getWidthPxOfG10(screenWidth,30.0), 0);
            tDragLayout.setMargins( 0,(int)SizeUtil.getHeightPxOfG10(screenHeight,14.0), 0,0);

            // The extra touch area is added to tDrag's hit rect after the parent's next layout,
            // not to the params set here.
            expandDragTouchArea((int)SizeUtil.getWidthPxOfG10(screenWidth,14.0),
                    (int)SizeUtil.getWidthPxOfG10(screenWidth,67.0),
                    (int)SizeUtil.getWidthPxOfG10(screenWidth,20.0),
                    (int)SizeUtil.getWidthPxOfG10(screenWidth,20.0));
        } else {
            NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation branch=ratio_layout_buttons");
            // Here the ratios drive everything: a height ratio of 0.926 gives (int)41.67 = 41 dp
            // of bar height. Button widths wrap their content and their heights fill the bar.
            topNavigationBarLayout.height =
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 45));

            tBackLayout.height = LayoutParams.MATCH_PARENT;
            tBackLayout.width = LayoutParams.WRAP_CONTENT;
            tForwardLayout.height = LayoutParams.MATCH_PARENT;
            tForwardLayout.width = LayoutParams.WRAP_CONTENT;
            tRefreshLayout.height = LayoutParams.MATCH_PARENT;
            tRefreshLayout.width = LayoutParams.WRAP_CONTENT;
            tCloseLayout.height = LayoutParams.MATCH_PARENT;
            tCloseLayout.width = LayoutParams.WRAP_CONTENT;
            tMaxSizeLayout.height = LayoutParams.MATCH_PARENT;
            tMaxSizeLayout.width = LayoutParams.WRAP_CONTENT;

            // The same truncation applies: a ratio of 1.0 keeps the handle at 4 dp, while 0.2
            // gives (int)0.8 = 0 dp.
            tDragLayout.height = SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 4));
            tDragLayout.width = LayoutParams.WRAP_CONTENT;

            tBackLayout.setMargins(SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 20)), 0, 0, 0);
            tForwardLayout.setMargins(SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 40)), 0, 0, 0);
            tRefreshLayout.setMargins(SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 40)), 0, 0, 0);
            tCloseLayout.setMargins(0, 0, SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 40)), 0);
            tMaxSizeLayout.setMargins(0, 0, SizeUtil.dpToPx(context, (int) (navigationWidthRatio * 40)), 0);

            tDragLayout.setMargins(0,
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 7)),
                    0, 0);

            // All four touch offsets, including left and right, scale with the height ratio only.
            expandDragTouchArea(
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 7)),
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 17)),
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 10)),
                    SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 10)));
        }

        NgWebviewLog.d(TAG, "tDragParams.width " + tDragLayout.width);
        NgWebviewLog.d(TAG, "tDragParams.height " + tDragLayout.height);

        // Option 1 puts a bottom margin on back, forward and refresh and a top margin on close and
        // restore; any other value swaps the sides. The margin is 20 dp at a height ratio of 1.0.
        if (1 == config.getNavigationBarLayoutOption()) {
            rBackLayout.setMargins(0, 0, 0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)));
            rForwardLayout.setMargins(0, 0, 0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)));
            rRefreshLayout.setMargins(0, 0, 0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)));
            rCloseLayout.setMargins(0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)), 0, 0);
            rRestoreLayout.setMargins(0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)), 0, 0);
        } else {
            rBackLayout.setMargins(0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)), 0, 0);
            rForwardLayout.setMargins(0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)), 0, 0);
            rRefreshLayout.setMargins(0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)), 0, 0);
            rCloseLayout.setMargins(0, 0, 0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)));
            rRestoreLayout.setMargins(0, 0, 0, SizeUtil.dpToPx(context, (int) (navigationHeightRatio * 20)));
        }

        // In rotations 0 and 180 both bars get their params pushed; the r-prefixed buttons are
        // reapplied only on this path.
        if (config.isNavigationBarVisible() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0)) {
            topNavigationBar.setLayoutParams(topNavigationBarLayout);
            tClose.setLayoutParams(tCloseLayout);
            tBack.setLayoutParams(tBackLayout);
            tForward.setLayoutParams(tForwardLayout);
            tRefresh.setLayoutParams(tRefreshLayout);
            tMaxSize.setLayoutParams(tMaxSizeLayout);
            tDrag.setLayoutParams(tDragLayout);

            rightNavigationBar.setLayoutParams(rightNavigationBarLayout);
            rBack.setLayoutParams(rBackLayout);
            rForward.setLayoutParams(rForwardLayout);
            rRefresh.setLayoutParams(rRefreshLayout);
            rClose.setLayoutParams(rCloseLayout);
            rRestore.setLayoutParams(rRestoreLayout);
        }

        // In rotations 90 and 270 only the top bar and its buttons are reapplied. The right bar's
        // edited params remain on its views with no relayout request from this call. Nothing is
        // applied when the config hides the navigation bar.
        if (config.isNavigationBarVisible() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            topNavigationBar.setLayoutParams(topNavigationBarLayout);
            tClose.setLayoutParams(tCloseLayout);
            tBack.setLayoutParams(tBackLayout);
            tForward.setLayoutParams(tForwardLayout);
            tRefresh.setLayoutParams(tRefreshLayout);
            tMaxSize.setLayoutParams(tMaxSizeLayout);
            tDrag.setLayoutParams(tDragLayout);
        }

        // Logged immediately, so the measured sizes shown are from the previous layout pass.
        logNavigationButtonSizes("updateNavigationSizeAndLocation");
    }

    /**
     * Adds each argument to the matching edge of tDrag's hit rect, so positive values move every
     * edge down or right. A hit rect from 100 to 108 vertically, with top 14 and bottom 67,
     * becomes 114 to 175. Does nothing while tDrag is unbound.
     */
    private void expandDragTouchArea(final int top, final int bottom, final int left, final int right) {
        if (tDrag == null) {
            return;
        }
        // Posting waits for the parent's layout, so getHitRect reflects the new params. Any
        // exception inside is only logged, and the previous delegate stays.
        UIUtils.postSafely((View) tDrag.getParent(), new Runnable() {
            @Override
            public void run() {
                try {
                    Rect rect = new Rect();
                    tDrag.getHitRect(rect);
                    rect.top += top;
                    rect.bottom += bottom;
                    rect.left += left;
                    rect.right += right;
                    // A view holds one TouchDelegate, so this replaces whatever an earlier call
                    // set on the parent.
                    TouchDelegate touchDelegate = new TouchDelegate(rect, tDrag);
                    if (tDrag.getParent() instanceof View) {
                        ((View) tDrag.getParent()).setTouchDelegate(touchDelegate);
                    }
                } catch (Exception exp) {
                    NgWebviewLog.e(TAG, "expandTouchArea Exception: " + exp.getMessage());
                }
            }
        });
    }

    /**
     * Reshapes the root window for landscape when it is not in true full screen. It chooses
     * centred or top-left gravity, swaps x and y if the window was taller than wide, then swaps
     * width and height so width is the longer side, and applies the result.
     */
    public void handleNoFullScreenRotateOfLandscape() {
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape...");
        final WebViewConfig config = callback.getConfig();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();

        // lp is rootView's own params object, so the edits below stay on the view whichever path
        // applyLayout takes.
        WindowManager.LayoutParams lp = getRootWindowLayoutParams();
        if (null == lp) {
            return;
        }
        // Padding is cleared before the true-full-screen check, so it is cleared even when the
        // method then returns without touching the window.
        rootView.setPadding(0, 0, 0, 0);
        //判断是否处于真全屏状态，若是则不作处理
        if (callback.isRealFullScreen()) {
            return;
        }
        // The window is centred in two cases: a survey with no set position, or an origin exactly
        // a tenth of the screen on both axes. Either case also requires a non-independent web
        // view. On a 2400 by 1080 screen, origin (240, 108) centres; (240, 100) goes top-left.
        if (((config.isSurvey() && !config.isSetSurveyXY()) || (config.getOriginY() == screenHeight / 10 && config.getOriginX() == screenWidth / 10)) && !config.isIndependentWebview()) {
            NgWebviewLog.d(TAG, "Centered by default");
            lp.gravity = Gravity.CENTER;
        } else {
            NgWebviewLog.d(TAG, "Centered by game");
            // The swap happens only while the window is still portrait-shaped, so a repeat call
            // does not swap back: a 600 by 900 window at (30, 80) moves to (80, 30).
            if (lp.width < lp.height) {
                int temp = lp.x;
                lp.x = lp.y;
                lp.y = temp;
            }
            lp.gravity = Gravity.START | Gravity.TOP;
        }
        // 600 by 900 becomes 900 by 600; a landscape or square window is left as it is.
        if (lp.width < lp.height) {
            int temp = lp.width;
            lp.width = lp.height;
            lp.height = temp;
        }

        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape width: " + lp.width);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape height: " + lp.height);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape x: " + lp.x);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape y: " + lp.y);

        // onResizeEnd is reported only on the path that applied a layout.
        applyLayout(lp);
        callback.onResizeEnd();
    }

    /**
     * Portrait counterpart of the landscape method: height becomes the longer side, and x and y
     * swap only if the window was wider than tall. Its default-centring test does not check
     * whether the web view is independent.
     */
    public void handleNoFullScreenRotateOfPortrait() {
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait...");
        final WebViewConfig config = callback.getConfig();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();

        WindowManager.LayoutParams lp = getRootWindowLayoutParams();
        if (null == lp) {
            return;
        }
        rootView.setPadding(0, 0, 0, 0);
        //判断是否处于真全屏状态，若是则不作处理
        if (callback.isRealFullScreen()) {
            return;
        }
        // On a 1080 by 2400 screen the centring origin is (108, 240).
        if (((config.isSurvey() && !config.isSetSurveyXY()) || (config.getOriginY() == screenHeight / 10 && config.getOriginX() == screenWidth / 10))) {
            NgWebviewLog.d(TAG, "Centered by default");
            lp.gravity = Gravity.CENTER;
        } else {
            NgWebviewLog.d(TAG, "Centered by game");
            if (lp.width > lp.height) {
                int temp = lp.x;
                lp.x = lp.y;
                lp.y = temp;
            }
            lp.gravity = Gravity.START | Gravity.TOP;
        }
        // 900 by 600 becomes 600 by 900.
        if (lp.width > lp.height) {
            int temp = lp.width;
            lp.width = lp.height;
            lp.height = temp;
        }

        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait width: " + lp.width);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait height: " + lp.height);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait x: " + lp.x);
        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait y: " + lp.y);

        applyLayout(lp);
        callback.onResizeEnd();
    }

    /**
     * Picks the orientation from the screen's width and height, not from the rotation value, and
     * repeats the per-orientation work of onRotationChanged. Its drag sizing goes through the
     * Callback's updateNavigationSizeAndLocation, updateSizeAndLocation and
     * setDefaultDraggableRestoreSize rather than this controller's own methods.
     */
    public void handleProblemDeviceOrMulator() {
        NgWebviewLog.d(TAG, "handleProblemDeviceOrMulator...");
        final WebViewConfig config = callback.getConfig();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();

        //横屏处理
        if (screenWidth > screenHeight) {
            // A fixed-size, non-draggable window whose adaptation is not switched off is reshaped
            // for landscape; draggable windows are sized by the block below instead.
            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfLandscape();
            }

            if (config.isNavigationBarVisible()) {
                // A draggable window that is not full screen keeps the top bar; every other
                // visible case uses the right bar.
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    showTopNavigationBar();
                } else {
                    showRightNavigationBar();
                }
            }

            // One-shot landscape drag sizing: the flag is cleared at the end of this block
            // whichever branch ran.
            if (callback.isSetFirstLandscapeDragSize()) {
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    // The default drag size is a third of the screen width by the screen height
                    // less 20 px; on 2400 by 1080 that is 792 by 1060.
                    if (config.getWidth() == 0 && config.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "Drag mode default size");
                        width = (int) (screenWidth * 0.33);
                        height = screenHeight - 20;
                        callback.updateNavigationSizeAndLocation(width, height);
                        // Left or unset floating with origin x 0 gives x 50. Right with origin x 0
                        // gives screen width minus window width minus 100 with a cutout or 50
                        // without, e.g. 2400 − 792 − 100 = 1508. Any other case uses origin x.
                        x = ("Left".equals(config.getFloating()) || TextUtils.isEmpty(config.getFloating()))
                                && config.getOriginX() == 0 ? 50 : ("Right".equals(config.getFloating())
                                && config.getOriginX() == 0 ? screenWidth - width - (config.isHasCutout() ? 100 : 50) : config.getOriginX());
                        // An origin y of 0 becomes 10 px from the top.
                        y = config.getOriginY() == 0 ? 10 : config.getOriginY();
                    } else if (config.getWidth() != 0 && config.getHeight() != 0) {
                        // Only both dimensions set counts here. With just one set, position and
                        // size both stay 0, and the request below is 0,0 at 0 by 0.
                        callback.updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                        width = config.getWidth();
                        height = config.getHeight();
                    }
                    // Position and size travel as "x,y" and "w,h" strings, the format
                    // updateSizeAndLocation parses.
                    callback.updateSizeAndLocation(x + "," + y, width + "," + height);
                } else if (config.isDraggable() && "Full".equals(config.getFloating())) { //全尺寸状态设置位置大小
                    callback.setDefaultDraggableRestoreSize();
                    callback.updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                }
                callback.setSetFirstLandscapeDragSize(false);
            }
        } else {
            // In portrait, a true-full-screen non-survey window gets the top border unless
            // multi-window mode has switched borders off; the cutout flag is not checked here.
            if (callback.isRealFullScreen() && !config.isSurvey() && !callback.isCloseBlackBorderOfMultiWindow()) {
                showTopBlackBorder();
            }

            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfPortrait();
            }

            if (config.isNavigationBarVisible()) {
                showBottomNavigationBar();
            }

            // A draggable window is forced to full screen in portrait. The 0,0 origin with 9999 by
            // 9999 passes the full-screen test in updateSizeAndLocation on any screen up to 9999
            // px.
            if (config.isDraggable() && (!callback.isDraggableFullScreen() || !callback.isRealFullScreen())) {//拖拽+全屏
                callback.setDraggableFullScreen(true);
                callback.updateSizeAndLocation("0,0", "9999,9999");
            }
        }
    }

    /**
     * Positions and sizes the root window from "x,y" and "w,h" strings. A request at 0,0 that
     * covers the whole screen takes the full-screen path: fill the parent, handle the cutout and
     * black borders, and mark real full screen. Any other request sets the exact size, hides the
     * borders and clears the full-screen flags. A non-numeric part throws NumberFormatException to
     * the caller.
     */
    public void updateSizeAndLocation(String location, String size) {
        NgWebviewLog.d(TAG, "updateSizeAndLocation, location: " + location);
        NgWebviewLog.d(TAG, "updateSizeAndLocation, size: " + size);

        // Returns only when rootView is not attached and either rootView or the web view is
        // missing; an attached view is always processed.
        if (!windowManager.isAttached(rootView) && (rootView == null || callback.isWebViewNull())) {
            NgWebviewLog.e(TAG, "floatView has been closed or no open...");
            return;
        }

        final WebViewConfig config = callback.getConfig();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();
        final int rotation = callback.getRotation();

        int actualX = 0;
        int actualY = 0;
        int actualWidth = 0;
        int actualHeight = 0;

        String[] axis = null;
        String[] length = null;
        // A null string throws inside split and is caught, leaving the arrays null and all four
        // values 0.
        try {
            axis = location.split(",");
            length = size.split(",");
        } catch (Exception exp) {
            NgWebviewLog.e(TAG, "location or size param error, please check format");
            NgWebviewLog.e(TAG, "location or size setting formatting exception: " + exp.getMessage());
        }
        // Anything other than exactly two parts leaves both values 0: "10,20,30" gives position
        // 0,0.
        if (axis != null && axis.length == 2) {
            actualX = Integer.parseInt(axis[0]);
            actualY = Integer.parseInt(axis[1]);
        }
        if (length != null && length.length == 2) {
            actualWidth = Integer.parseInt(length[0]);
            actualHeight = Integer.parseInt(length[1]);
        }
        WindowManager.LayoutParams lp = getRootWindowLayoutParams();
        if (null == lp) {
            return;
        }
        // Position always counts from the top-left, so any CENTER gravity set earlier is dropped.
        lp.x = actualX;
        lp.y = actualY;
        lp.gravity = Gravity.START | Gravity.TOP;
        NgWebviewLog.i(TAG, "ngwebview x:" + actualX + ", y:" + actualY);
        // Both coordinates must be 0 and both sizes at least the screen's. On 2400 by 1080, "0,0"
        // with "2400,1080" or "9999,9999" is full screen, while "0,0" with "2400,1000" is not.
        if (actualX == 0 && actualY == 0 && screenWidth <= actualWidth && screenHeight <= actualHeight) {
            NgWebviewLog.d(TAG, "updateSizeAndLocation branch=fullscreen_auto, requestedWidth=" + actualWidth
                    + ", requestedHeight=" + actualHeight
                    + ", screenWidth=" + screenWidth
                    + ", screenHeight=" + screenHeight
                    + ", rotation=" + rotation);
            // Passing the screen size makes both ratios 1.0. The sizing scheme still sees the
            // draggable-full-screen flag as it was before this call, because that flag is set only
            // further down.
            updateNavigationSizeAndLocation(screenWidth, screenHeight);
            keyboard.setFullScreenHeight(screenHeight);
            keyboard.setFullScreen(true);
            // The right bar is used in rotations 90 and 270, and also when
            // isProblemDeviceOrMulator holds and the screen is wider than tall; every other case
            // uses the bottom layout.
            if (config.isNavigationBarVisible() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || (ModelAdapterUtil.isProblemDeviceOrMulator() && screenWidth > screenHeight))) {
                showRightNavigationBar();
            } else {
                showBottomNavigationBar();
            }
            //计算Webview全屏Rect
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            // FILL_PARENT equals MATCH_PARENT, so the window takes the whole parent whatever size
            // was requested.
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            // Runs only when the config reports a cutout. In the adaptive case, landscape
            // rotations show the right border and portrait rotations the top border; surveys skip
            // both, as does multi-window mode once it has switched borders off.
            if (config.isHasCutout()) {
                if (!config.isFullScreenNoAdaptive()) {
                    if (!config.isSurvey() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                        showRightBlackBorder();
                    }
                    if (!config.isSurvey() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                        showTopBlackBorder();
                    }
                    // The cutout-mode field exists from API 28. API 30 and up use ALWAYS, 28 and
                    // 29 use SHORT_EDGES, and below 28 the mode is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                        } else {
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }
                    }
                } else {
                    // Without adaptation the field is set by reflection; where it does not exist,
                    // getField throws and the mode stays as it was, with only a debug log.
                    try {
                        Field field = lp.getClass().getField("layoutInDisplayCutoutMode");
                        field.setInt(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    } catch (Exception e) {
                        NgWebviewLog.d(TAG, "updateSizeAndLocation Exception: " + e.getMessage());
                    }
                }
            }
            // State is updated before the window call below, so the host already reports full
            // screen when the layout is applied.
            callback.setWebviewUpdateState(WebviewUpdateState.UPDATE_OF_FULLSCREEN);
            callback.setRealFullScreen(true);
            if (config.isDraggable()) {
                callback.setDraggableFullScreen(true);
            }
            NgWebviewLog.d(TAG, "updateSizeAndLocation isRealFullScreen: true");

            // An unattached view is added while GONE with lp, removed straight after, then made
            // visible again; only an attached view is updated in place.
            if (!windowManager.isAttached(rootView)) {
                rootView.setVisibility(View.GONE);
                windowManager.addView(rootView, lp);
                windowManager.removeView(rootView);
                rootView.setVisibility(View.VISIBLE);
            } else {
                windowManager.updateViewLayout(rootView, lp);
            }
            callback.onResizeEnd();
            callback.setImmersiveLayout();
        } else {
            NgWebviewLog.d(TAG, "updateSizeAndLocation branch=custom_window, requestedWidth=" + actualWidth
                    + ", requestedHeight=" + actualHeight
                    + ", screenWidth=" + screenWidth
                    + ", screenHeight=" + screenHeight
                    + ", rotation=" + rotation);
            // The keyboard gets the screen height on both paths; only the full-screen flag
            // differs.
            keyboard.setFullScreenHeight(screenHeight);
            keyboard.setFullScreen(false);

            // 800 by 600 on a 2400 by 1080 screen gives ratios 0.333 and 0.556.
            updateNavigationSizeAndLocation(actualWidth, actualHeight);

            lp.width = actualWidth;
            lp.height = actualHeight;

            // For an unattached view the window is added at 0 by 0 and then removed. lp gets the
            // requested size back in between, so rootView's own params end up holding the
            // requested size.
            if (!windowManager.isAttached(rootView)) {
                lp.width = 0;
                lp.height = 0;
                windowManager.addView(rootView, lp);
                lp.width = actualWidth;
                lp.height = actualHeight;
                windowManager.removeView(rootView);
            } else {
                windowManager.updateViewLayout(rootView, lp);
            }
            callback.onResizeEnd();

            NgWebviewLog.d(TAG, "lp.x: " + lp.x);
            NgWebviewLog.d(TAG, "lp.y: " + lp.y);
            NgWebviewLog.d(TAG, "lp.width: " + lp.width);
            NgWebviewLog.d(TAG, "lp.height: " + lp.height);
            // Leaving full screen also clears the drag-full-screen and ready-to-restore flags for
            // a draggable window.
            callback.setWebviewUpdateState(WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN);
            callback.setRealFullScreen(false);
            if (config.isDraggable()) {
                callback.setDraggableFullScreen(false);
                callback.setReadyToRestore(false);
            }
            NgWebviewLog.d(TAG, "updateSizeAndLocation isRealFullScreen: false");

            // A windowed layout never shows a black border.
            hideAllBlackBorder();
        }
    }

    /**
     * Returns rootView's own params object, so callers edit the live params. Returns null when
     * rootView is unbound or not laid out as a window.
     */
    private WindowManager.LayoutParams getRootWindowLayoutParams() {
        if (rootView == null) {
            NgWebviewLog.e(TAG, "rootView is null");
            return null;
        }
        LayoutParams layoutParams = rootView.getLayoutParams();
        if (!(layoutParams instanceof WindowManager.LayoutParams)) {
            NgWebviewLog.e(TAG, "rootView LayoutParams is not WindowManager.LayoutParams");
            return null;
        }
        return (WindowManager.LayoutParams) layoutParams;
    }

    /**
     * Computes and stores the bounds a draggable window returns to, then marks it ready to
     * restore; does nothing for a non-draggable config.
     */
    public void setDefaultDraggableRestoreSize() {
        NgWebviewLog.d(TAG, "set Drag mode default restore size...");
        final WebViewConfig config = callback.getConfig();
        final int rotation = callback.getRotation();
        if (config.isDraggable()) {
            // Rotation 90 with a cutout puts the default x at 100 px; every other case uses 50.
            int x = rotation == Surface.ROTATION_90 && config.isHasCutout() ? 100 : 50;
            int y = 20;
            int width = 0;
            int height = 0;
            int screenW = callback.getScreenWidth();
            int screenH = callback.getScreenHeight();

            // If the rotation is landscape but the stored screen size is still portrait, the size
            // is swapped and written back to the host, so later readers see landscape values too.
            if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screenW < screenH) {
                callback.setScreenSize(screenH, screenW);
                int temp = screenW;
                screenW = screenH;
                screenH = temp;
            }
            // A zero config dimension falls back to a default: on 2400 by 1080 that is (int)(2400
            // × 0.33) = 792 wide and 1080 − 20 = 1060 tall.
            if (config.getWidth() == 0) {
                NgWebviewLog.d(TAG, "mScreenWidth: " + screenW);
                width = (int) (screenW * 0.33);
            } else {
                width = config.getWidth();
            }
            if (config.getHeight() == 0) {
                NgWebviewLog.d(TAG, "mScreenHeight: " + screenH);
                height = screenH - 20;
            } else {
                height = config.getHeight();
            }
            // Non-zero origins replace the defaults. Rotation 90 with a cutout, a zero config and
            // a 2400 by 1080 screen stores (100, 20, 792, 1060).
            x = config.getOriginX() != 0 ? config.getOriginX() : x;
            y = config.getOriginY() != 0 ? config.getOriginY() : y;

            NgWebviewLog.d(TAG, "restoreX: " + x);
            NgWebviewLog.d(TAG, "restoreY: " + y);
            NgWebviewLog.d(TAG, "restoreWidth: " + width);
            NgWebviewLog.d(TAG, "restoreHeight: " + height);
            callback.setRestoreBounds(x, y, width, height);
            callback.setReadyToRestore(true);
        }
    }

    /**
     * Handles a new rotation in this order: store it, optionally refresh the multi-window border
     * state, derive real full screen, then refresh the screen size. It then re-anchors the right
     * bar, black border and container for the new side and reapplies sizing. The screen size is
     * refreshed after setRotation and before any sizing reads it.
     */
    public void onRotationChanged(int rotation, boolean isRotation) {
        callback.setRotation(rotation);
        final WebViewConfig config = callback.getConfig();
        NgWebviewLog.d(TAG, "onRotationChanged enter: "
                + "rotation=" + rotation
                + ", wasUnset=" + isRotation
                + ", configFullScreen=" + config.isFullScreen()
                + ", configWidth=" + config.getWidth()
                + ", configHeight=" + config.getHeight()
                + ", isDraggable=" + config.isDraggable()
                + ", isDraggableFullScreen=" + callback.isDraggableFullScreen()
                + ", updateState=" + callback.getWebviewUpdateState());

        // When isRotation is true only the multi-window border check runs here. Otherwise the host
        // gets onResizeEnd, and a draggable window's restore bounds are recomputed.
        if (isRotation) {
            // The utility's boolean argument is true for rotations 180 and 270 and false for 0 and
            // 90.
            final boolean isCloseBlackBorderOfMultiWindow = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 ?
                    MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(context, true)
                    : MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(context, false);
            callback.setCloseBlackBorderOfMultiWindow(isCloseBlackBorderOfMultiWindow);
            if (isCloseBlackBorderOfMultiWindow) {
                // The new params replace the borders' old ones, dropping their previous alignment
                // rules; 90 here is raw pixels, not dp.
                blackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(90, LayoutParams.MATCH_PARENT));
                blackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 90));
            }
        } else {
            callback.onResizeEnd();
            if (config.isDraggable()) {
                setDefaultDraggableRestoreSize();
            }
        }

        NgWebviewLog.d(TAG, "onSensorChanged success, rotation: " + rotation);
        NgWebviewLog.d(TAG, "onSensorChanged success, isCloseBlackBorderOfMultiWindow: " + callback.isCloseBlackBorderOfMultiWindow());
        NgWebviewLog.d(TAG, "onSensorChanged success, WebviewUpdateState: " + callback.getWebviewUpdateState());

        // In NO_UPDATE state the config's full-screen flag decides. After any update, a
        // non-full-screen config with no size gives false; otherwise the result is true only for
        // UPDATE_OF_FULLSCREEN without the no-adapt option. For example, UPDATE_OF_NO_FULLSCREEN
        // with a full-screen config gives false.
        final boolean isRealFullScreen = WebviewUpdateState.NO_UPDATE.equals(callback.getWebviewUpdateState()) ? config.isFullScreen()
                : (!config.isFullScreen() && config.getWidth() == 0 && config.getHeight() == 0) ? false : (WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(callback.getWebviewUpdateState()) && !config.isFullScreenNoAdaptive());
        callback.setRealFullScreen(isRealFullScreen);
        NgWebviewLog.d(TAG, "onSensorChanged success, isRealFullScreen: " + isRealFullScreen);

        // Screen size is read after the refresh, so the drag sizes below use post-rotation
        // dimensions.
        callback.updateScreenSize();
        final int screenWidth = callback.getScreenWidth();
        final int screenHeight = callback.getScreenHeight();
        // For rotation 270 the border goes to the parent's right and the bar to its left, with the
        // container between them; rotation 90 mirrors this.
        if (rotation == Surface.ROTATION_270) {
            RelativeLayout.LayoutParams blackLayout = (RelativeLayout.LayoutParams) blackBorderRight.getLayoutParams();
            // addRule with 0 clears a rule. For ALIGN_PARENT verbs RelativeLayout only tests for a
            // non-zero value, so passing a view id switches the rule on.
            blackLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            blackLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
            blackBorderRight.setLayoutParams(blackLayout);

            RelativeLayout.LayoutParams rightNavigationBarLayout = (RelativeLayout.LayoutParams) rightNavigationBar.getLayoutParams();
            rightNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rightNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
            rightNavigationBar.setLayoutParams(rightNavigationBarLayout);

            RelativeLayout.LayoutParams windowLayout = (RelativeLayout.LayoutParams) uniWvContainer.getLayoutParams();
            windowLayout.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
            windowLayout.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);
            // In multi-window mode the container is also pinned to the parent bottom; nothing in
            // this controller removes that rule later.
            if (callback.isInMultiWindowMode()) {
                windowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            uniWvContainer.setLayoutParams(windowLayout);
            keyboard.setPortrait(false);

            // Four conditions must all hold for the right border: true full screen, a non-survey
            // window on a cutout device, and borders not switched off by multi-window mode. In
            // addition, the window must be non-draggable or in draggable full screen.
            if (isRealFullScreen && !config.isSurvey() && (!config.isDraggable() || callback.isDraggableFullScreen()) && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                showRightBlackBorder();
            }
            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfLandscape();
            }
            if (config.isNavigationBarVisible()) {
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    showTopNavigationBar();
                } else {
                    showRightNavigationBar();
                }
            }

            // Same one-shot landscape drag sizing as handleProblemDeviceOrMulator, but through
            // this controller's own methods.
            if (callback.isSetFirstLandscapeDragSize()) {
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    if (config.getWidth() == 0 && config.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "Drag mode default size");
                        width = (int) (screenWidth * 0.33);
                        height = screenHeight - 20;
                        updateNavigationSizeAndLocation(width, height);
                        // At rotation 270 the cutout offset is taken on the right: Right floating
                        // on 2400 px with width 792 and a cutout gives x 1508, while Left or unset
                        // gives 50.
                        x = ("Left".equals(config.getFloating()) || TextUtils.isEmpty(config.getFloating()))
                                && config.getOriginX() == 0 ? 50 : ("Right".equals(config.getFloating())
                                && config.getOriginX() == 0) ? screenWidth - width - (config.isHasCutout() ? 100 : 50) : config.getOriginX();
                        y = config.getOriginY() == 0 ? 10 : config.getOriginY();
                    } else if (config.getWidth() != 0 && config.getHeight() != 0) {
                        updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                        width = config.getWidth();
                        height = config.getHeight();
                    }
                    updateSizeAndLocation(x + "," + y, width + "," + height);
                } else if (config.isDraggable() && "Full".equals(config.getFloating())) { //全尺寸状态设置位置大小
                    setDefaultDraggableRestoreSize();
                    updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                }
                callback.setSetFirstLandscapeDragSize(false);
            }

        } else if (rotation == Surface.ROTATION_90) {
            RelativeLayout.LayoutParams blackLayout = (RelativeLayout.LayoutParams) blackBorderRight.getLayoutParams();
            blackLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            blackLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
            blackBorderRight.setLayoutParams(blackLayout);

            RelativeLayout.LayoutParams rightNavigationBarLayout = (RelativeLayout.LayoutParams) rightNavigationBar.getLayoutParams();
            rightNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rightNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
            rightNavigationBar.setLayoutParams(rightNavigationBarLayout);

            RelativeLayout.LayoutParams windowLayout = (RelativeLayout.LayoutParams) uniWvContainer.getLayoutParams();
            windowLayout.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
            windowLayout.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);
            if (callback.isInMultiWindowMode()) {
                windowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            uniWvContainer.setLayoutParams(windowLayout);
            keyboard.setPortrait(false);

            if (isRealFullScreen && !config.isSurvey() && (!config.isDraggable() || callback.isDraggableFullScreen()) && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                showRightBlackBorder();
            }
            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfLandscape();
            }
            if (config.isNavigationBarVisible()) {
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    showTopNavigationBar();
                } else {
                    showRightNavigationBar();
                }
            }
            if (callback.isSetFirstLandscapeDragSize()) {
                if (config.isDraggable() && !callback.isDraggableFullScreen()) {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    if (config.getWidth() == 0 && config.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "Drag mode default size");
                        width = (int) (screenWidth * 0.33);
                        height = screenHeight - 20;
                        updateNavigationSizeAndLocation(width, height);
                        // At rotation 90 the cutout offset moves to the left: Left or unset gives
                        // 100 with a cutout or 50 without, and Right gives 2400 − 792 − 50 = 1558.
                        x = ("Left".equals(config.getFloating()) || TextUtils.isEmpty(config.getFloating()))
                                && config.getOriginX() == 0 ? (config.isHasCutout() ? 100 : 50) : ("Right".equals(config.getFloating())
                                && config.getOriginX() == 0) ? screenWidth - width - 50 : config.getOriginX();
                        y = config.getOriginY() == 0 ? 10 : config.getOriginY();
                    } else if (config.getWidth() != 0 && config.getHeight() != 0) {
                        updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                        width = config.getWidth();
                        height = config.getHeight();
                    }
                    updateSizeAndLocation(x + "," + y, width + "," + height);
                } else if (config.isDraggable() && "Full".equals(config.getFloating())) { //全尺寸状态设置位置大小
                    setDefaultDraggableRestoreSize();
                    updateNavigationSizeAndLocation(config.getWidth(), config.getHeight());
                }
                callback.setSetFirstLandscapeDragSize(false);
            }
        } else if (rotation == Surface.ROTATION_0) {
            // Portrait rotations keep the existing container and bar rules; only border
            // visibility, window shape and sizing change here.
            keyboard.setPortrait(true);

            if (isRealFullScreen && !config.isSurvey() && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                showTopBlackBorder();
            }
            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfPortrait();
            }
            // A draggable window already in both draggable and real full screen only has its bars
            // rescaled to the screen through the host. Otherwise it is switched to draggable full
            // screen through the 9999 request.
            if (config.isDraggable()) {
                if (callback.isDraggableFullScreen() && callback.isRealFullScreen()) {
                    callback.updateNavigationSizeAndLocation(callback.getScreenWidth(), callback.getScreenHeight());
                } else {
                    callback.setDraggableFullScreen(true);
                    updateSizeAndLocation("0,0", "9999,9999");
                }
            }
            if (config.isNavigationBarVisible()) {
                // The bottom layout runs last, so it sees the draggable-full-screen flag just set
                // above.
                showBottomNavigationBar();
            }
        } else if (rotation == Surface.ROTATION_180) {
            // Handled exactly as rotation 0.
            keyboard.setPortrait(true);

            if (isRealFullScreen && !config.isSurvey() && !callback.isCloseBlackBorderOfMultiWindow() && config.isHasCutout()) {
                showTopBlackBorder();
            }
            if ((config.getWidth() != 0 || config.getHeight() != 0) && !config.isCloseHorAndVerAdaptable() && !config.isDraggable()) {
                handleNoFullScreenRotateOfPortrait();
            }

            if (config.isDraggable()) {
                if (callback.isDraggableFullScreen() && callback.isRealFullScreen()) {
                    callback.updateNavigationSizeAndLocation(callback.getScreenWidth(), callback.getScreenHeight());
                } else {
                    callback.setDraggableFullScreen(true);
                    updateSizeAndLocation("0,0", "9999,9999");
                }
            }
            if (config.isNavigationBarVisible()) {
                showBottomNavigationBar();
            }
        }

        // The portrait first-drag flag is cleared on every call, whichever rotation ran. Immersive
        // layout is requested after all window updates.
        callback.setSetFistPortraitDragSize(false);
        callback.setImmersiveLayout();
    }

    /**
     * Attaches and removes an unattached root view with lp while it is hidden, or updates an
     * attached one in place; lp must be rootView's own params.
     */
    private void applyLayout(WindowManager.LayoutParams lp) {
        if (!windowManager.isAttached(rootView)) {
            rootView.setVisibility(View.GONE);
            windowManager.addView(rootView, lp);
            windowManager.removeView(rootView);
            rootView.setVisibility(View.VISIBLE);
        } else {
            windowManager.updateViewLayout(rootView, lp);
        }
    }

    /**
     * Top layout for a draggable window outside full screen: the bar is pinned to the parent top
     * with the container below it, and the right bar is hidden.
     */
    public void showTopNavigationBar() {
        NgWebviewLog.d(TAG, "showTopNavigationBar...");
        final WebViewConfig config = callback.getConfig();
        // The maximise button shows only when the config makes it effective and the window is not
        // in draggable full screen.
        if (tMaxSize != null && config.isMaxButtonEffective()) {
            tMaxSize.setVisibility(callback.isDraggableFullScreen() ? View.GONE : View.VISIBLE);
        } else if (tMaxSize != null) {
            tMaxSize.setVisibility(View.GONE);
        }
        if (rRestore != null) {
            rRestore.setVisibility(View.GONE);
        }
        // Running shrink and grow animations are cancelled before a hidden handle is shown again.
        if (tDrag != null && tDrag.getVisibility() == View.GONE) {
            cancelDragAnimations();
            tDrag.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams topNavigationBarLayout = (RelativeLayout.LayoutParams) topNavigationBar.getLayoutParams();
        // Setting the top rule and clearing the bottom rule undoes the bottom placement that
        // showBottomNavigationBar may have applied.
        topNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        topNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        topNavigationBar.setLayoutParams(topNavigationBarLayout);
        RelativeLayout.LayoutParams uniwebviewLayout = (RelativeLayout.LayoutParams) uniWvContainer.getLayoutParams();
        // ABOVE is cleared because the bottom layout places the container above this same bar.
        uniwebviewLayout.addRule(RelativeLayout.BELOW, R.id.top_navigation_bar);
        uniwebviewLayout.addRule(RelativeLayout.ABOVE, 0);
        if (callback.isInMultiWindowMode()) {
            uniwebviewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        uniWvContainer.setLayoutParams(uniwebviewLayout);
        // The bar becomes visible only when both the config and the host allow it.
        if (config.isNavigationBarVisible() && callback.isShowNavigationBar()) {
            topNavigationBar.setVisibility(View.VISIBLE);
        } else {
            topNavigationBar.setVisibility(View.GONE);
        }
        rightNavigationBar.setVisibility(View.GONE);
        logNavigationButtonSizes("showTopNavigationBar");
        postLogNavigationButtonSizes("showTopNavigationBar");
    }

    /**
     * Bottom layout for portrait and full screen. Only in draggable full screen is the top bar
     * moved to the parent bottom, with the container between the top border and the bar; otherwise
     * the bar keeps its current rules. The drag handle is always hidden here.
     */
    public void showBottomNavigationBar() {
        NgWebviewLog.d(TAG, "showBottomNavigationBar...");
        final WebViewConfig config = callback.getConfig();
        if (config == null) {
            NgWebviewLog.e(TAG, "showBottomNavigationBar config is null");
            return;
        }
        if (tDrag != null) {
            NgWebviewLog.d(TAG, "tDrag.getVisibility(): " + tDrag.getVisibility());
        }
        if (config.isDraggable() && tDrag != null && tDrag.getVisibility() == View.VISIBLE) {
            cancelDragAnimations();
        }
        if (config.isDraggable() && callback.isDraggableFullScreen()) {
            RelativeLayout.LayoutParams topNavigationBarLayout = (RelativeLayout.LayoutParams) topNavigationBar.getLayoutParams();
            topNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            topNavigationBarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            topNavigationBar.setLayoutParams(topNavigationBarLayout);
            RelativeLayout.LayoutParams uniwebviewLayout = (RelativeLayout.LayoutParams) uniWvContainer.getLayoutParams();
            // The container sits below the top black border rather than at the parent top, so a
            // visible border pushes the content down.
            uniwebviewLayout.addRule(RelativeLayout.BELOW, R.id.black_border_top);
            uniwebviewLayout.addRule(RelativeLayout.ABOVE, R.id.top_navigation_bar);
            if (callback.isInMultiWindowMode()) {
                uniwebviewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            uniWvContainer.setLayoutParams(uniwebviewLayout);
        }

        // Here the maximise button depends on isShowFullScreenBtn, where the top layout uses
        // isMaxButtonEffective.
        if (tMaxSize != null && config.isShowFullScreenBtn()) {
            tMaxSize.setVisibility(callback.isDraggableFullScreen() ? View.GONE : View.VISIBLE);
        } else if (tMaxSize != null) {
            tMaxSize.setVisibility(View.GONE);
        }
        if (rRestore != null) {
            rRestore.setVisibility(View.GONE);
        }
        if (tDrag != null && tDrag.getVisibility() == View.VISIBLE) {
            cancelDragAnimations();
            tDrag.setVisibility(View.GONE);
        }

        if (config.isNavigationBarVisible() && callback.isShowNavigationBar()) {
            topNavigationBar.setVisibility(View.VISIBLE);
        } else {
            topNavigationBar.setVisibility(View.GONE);
        }
        rightNavigationBar.setVisibility(View.GONE);
        logNavigationButtonSizes("showBottomNavigationBar");
        postLogNavigationButtonSizes("showBottomNavigationBar");
    }

    /**
     * Right layout for landscape. It only changes visibility and keeps the rules that
     * onRotationChanged set for rotations 90 and 270.
     */
    public void showRightNavigationBar() {
        NgWebviewLog.d(TAG, "showRightNavigationBar...");
        final WebViewConfig config = callback.getConfig();
        if (config == null) {
            NgWebviewLog.e(TAG, "showRightNavigationBar config is null");
            return;
        }
        if (config.isDraggable() && tDrag != null && tDrag.getVisibility() == View.VISIBLE) {
            cancelDragAnimations();
            tDrag.setVisibility(View.GONE);
        }
        // The restore button shows only for a draggable window in draggable full screen whose max
        // button is effective.
        if (config.isDraggable() && rRestore != null && config.isMaxButtonEffective() && callback.isDraggableFullScreen()) {
            rRestore.setVisibility(View.VISIBLE);
        } else if (rRestore != null) {
            rRestore.setVisibility(View.GONE);
        }
        if (config.isNavigationBarVisible() && callback.isShowNavigationBar()) {
            rightNavigationBar.setVisibility(View.VISIBLE);
        } else {
            rightNavigationBar.setVisibility(View.GONE);
        }
        topNavigationBar.setVisibility(View.GONE);
        logNavigationButtonSizes("showRightNavigationBar");
        postLogNavigationButtonSizes("showRightNavigationBar");
    }

    /**
     * Logs the screen state and, for each button, its params, measured size and visibility;
     * measured sizes come from the last completed layout.
     */
    private void logNavigationButtonSizes(String source) {
        NgWebviewLog.d(TAG, source
                + " rotation=" + callback.getRotation()
                + ", screenWidth=" + callback.getScreenWidth()
                + ", screenHeight=" + callback.getScreenHeight());
        logButtonSize(source, "tBack", tBack);
        logButtonSize(source, "tForward", tForward);
        logButtonSize(source, "tRefresh", tRefresh);
        logButtonSize(source, "tClose", tClose);
        logButtonSize(source, "tMaxSize", tMaxSize);
        logButtonSize(source, "tDrag", tDrag);
        logButtonSize(source, "rBack", rBack);
        logButtonSize(source, "rForward", rForward);
        logButtonSize(source, "rRefresh", rRefresh);
        logButtonSize(source, "rClose", rClose);
        logButtonSize(source, "rRestore", rRestore);
    }

    private void logButtonSize(String source, String name, View view) {
        if (view == null) {
            NgWebviewLog.d(TAG, source + " " + name + " view is null");
            return;
        }
        LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            NgWebviewLog.d(TAG, source + " " + name + " layoutParams is null");
            return;
        }
        NgWebviewLog.d(TAG, source + " " + name
                + " width=" + layoutParams.width
                + ", height=" + layoutParams.height
                + ", measuredWidth=" + view.getMeasuredWidth()
                + ", measuredHeight=" + view.getMeasuredHeight()
                + ", visibility=" + view.getVisibility());
    }

    /**
     * Posting to each bar queues the logs behind the pending layout, so they report measured sizes
     * from the new params. With both bars bound, the set is logged twice, tagged #postTop and
     * #postRight.
     */
    private void postLogNavigationButtonSizes(final String source) {
        if (topNavigationBar != null) {
            topNavigationBar.post(new Runnable() {
                @Override
                public void run() {
                    logNavigationButtonSizes(source + "#postTop");
                }
            });
        }
        if (rightNavigationBar != null) {
            rightNavigationBar.post(new Runnable() {
                @Override
                public void run() {
                    logNavigationButtonSizes(source + "#postRight");
                }
            });
        }
    }

    /**
     * Hides both bars without touching their rules, so a later show method brings them back in
     * place.
     */
    public void hideNavigationBar() {
        NgWebviewLog.d(TAG, "hideNavigationBar...");
        if (topNavigationBar != null) {
            topNavigationBar.setVisibility(View.GONE);
        }
        if (rightNavigationBar != null) {
            rightNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Showing one border always hides the other, so at most one of the two is visible.
     */
    public void showRightBlackBorder() {
        NgWebviewLog.d(TAG, "showRightBlackBorder...");
        if (blackBorderRight != null) {
            blackBorderRight.setVisibility(View.VISIBLE);
        }
        if (blackBorderTop != null) {
            blackBorderTop.setVisibility(View.GONE);
        }
    }

    public void showTopBlackBorder() {
        NgWebviewLog.d(TAG, "showTopBlackBorder...");
        if (blackBorderTop != null) {
            blackBorderTop.setVisibility(View.VISIBLE);
        }
        if (blackBorderRight != null) {
            blackBorderRight.setVisibility(View.GONE);
        }
    }

    public void hideAllBlackBorder() {
        NgWebviewLog.d(TAG, "hideAllBlackBorder...");
        if (blackBorderTop != null) {
            blackBorderTop.setVisibility(View.GONE);
        }
        if (blackBorderRight != null) {
            blackBorderRight.setVisibility(View.GONE);
        }
    }

    /**
     * The animations belong to the host; either one may be null and is then skipped.
     */
    private void cancelDragAnimations() {
        ScaleAnimation shrink = callback.getShrinkAnimation();
        if (shrink != null) {
            shrink.cancel();
        }
        ScaleAnimation grow = callback.getGrowAnimation();
        if (grow != null) {
            grow.cancel();
        }
    }

    /**
     * Host-side state and actions this controller depends on. The getters must return current
     * values, because each call rereads them. The setters are how full-screen, drag, rotation and
     * restore state is written back.
     */
    public interface Callback {
        WebViewConfig getConfig();
        int getScreenWidth();
        int getScreenHeight();
        int getRotation();

        void onResizeEnd();
        void setDraggableFullScreen(boolean draggableFullScreen);
        /**
         * These mirror public methods of the controller; handleProblemDeviceOrMulator calls these
         * host versions instead of its own.
         */
        void setDefaultDraggableRestoreSize();
        void setReadyToRestore(boolean readyToRestore);
        void setRotation(int rotation);
        void setRealFullScreen(boolean realFullScreen);
        void setScreenSize(int screenW, int screenH);
        void setImmersiveLayout();
        void setWebviewUpdateState(WebviewUpdateState state);
        void updateSizeAndLocation(String location, String size);
        void updateNavigationSizeAndLocation(int width, int height);

        boolean isShowNavigationBar();
        boolean isRealFullScreen();
        boolean isWebViewNull();
        boolean isDraggableFullScreen();
        boolean isInMultiWindowMode();
        boolean isCloseBlackBorderOfMultiWindow();
        /**
         * Read and cleared by the landscape drag sizing. The portrait flag below is never read
         * here and is only cleared at the end of onRotationChanged.
         */
        boolean isSetFirstLandscapeDragSize();
        boolean isSetFistPortraitDragSize();

        WebviewUpdateState getWebviewUpdateState();
        void setCloseBlackBorderOfMultiWindow(boolean closeBlackBorderOfMultiWindow);
        void setRestoreBounds(int x, int y, int width, int height);

        void setSetFistPortraitDragSize(boolean setFistPortraitDragSize);

        void setSetFirstLandscapeDragSize(boolean setFistLandscapeDragSize);

        ScaleAnimation getShrinkAnimation();
        ScaleAnimation getGrowAnimation();

        void updateScreenSize();
    }
}
