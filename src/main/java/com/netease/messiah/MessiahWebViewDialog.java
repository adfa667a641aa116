/*
 * Shows a full-screen translucent dialog over an Activity that hosts a web view at an explicit
 * position and size, with the system bars hidden and content allowed into display cutouts. Back
 * presses are sent to the shared MessiahWebView instance. Older devices use onBackPressed. On
 * Android 13 and later, a back-invoked callback is registered in show and removed in dismiss.
 * While that web view is not released, touches on the dialog go to native code as down, move or up
 * events and then to the default handling.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

class MessiahWebViewDialog extends Dialog {
    private Activity m_activity = null;
    /**
     * Keeps the registered callback so dismiss can unregister the same object. Null means none is
     * registered, which also stops repeated show calls from registering twice.
     */
    private OnBackInvokedCallback mBackInvokedCallback = null;

    public MessiahWebViewDialog(Activity activity) {
        // The translucent fullscreen theme keeps the parts of the window outside the content view
        // see-through.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.m_activity = activity;

        // A touch outside the content must not cancel the dialog. Such touches reach onTouchEvent
        // instead.
        this.setCanceledOnTouchOutside(false);
        // Applied here and again in show, so the immersive flags are set again each time the
        // dialog appears.
        this.updateWindow();
    }

    private void registerBackInvokedCallback() {
        // The SDK check guards the Android 13 back dispatcher API. The null check keeps a second
        // show from adding a duplicate callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback == null) {
            mBackInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    MessiahWebView messiahWebView = MessiahWebView.getInstance();
                    if (messiahWebView != null) {
                        messiahWebView.handleBackPressed();
                    }
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    mBackInvokedCallback
            );
        }
    }

    private void unregisterBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
            mBackInvokedCallback = null;
        }
    }

    /**
     * super is not called, so back never dismisses the dialog by itself. The web view decides what
     * back does.
     */
    @Override
    public void onBackPressed() {
        MessiahWebView messiahWebView = MessiahWebView.getInstance();
        if (messiahWebView != null) {
            messiahWebView.handleBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!MessiahWebView.getInstance().isWebViewRelease()) {
            // Masking strips the pointer index bits. Secondary-pointer actions such as
            // ACTION_POINTER_DOWN match none of the branches and are not reported.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                // Native event codes are 0 for down, 1 for move and 2 for up or cancel. Only the
                // first pointer's id and coordinates are sent, so a second finger moving still
                // reports pointer 0's position.
                onTouchExt(0, event.getPointerId(0), x, y);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                float x = event.getX();
                float y = event.getY();
                onTouchExt(2, event.getPointerId(0), x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                float x = event.getX();
                float y = event.getY();
                onTouchExt(1, event.getPointerId(0), x, y);
            }
        }

        // Returns the base Dialog result, so native reporting never consumes the event.
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Window flags are set before super.show so they are in place when the window appears.
        this.updateWindow();
        super.show();

        // 注册返回手势回调
        this.registerBackInvokedCallback();
    }

    @Override
    public void dismiss() {
        // 注销返回手势回调
        this.unregisterBackInvokedCallback();
        super.dismiss();
    }

    /**
     * Places the view at an absolute offset from the top-left. For example, margins 100,50 and
     * size 800x600 give a box from (100,50) to (900,650). The WRAP_CONTENT sizes given to the
     * constructor are overwritten by width and height.
     */
    public void setContentView(View view, int leftMargin, int topMargin, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.width = width;
        params.height = height;
        params.gravity = Gravity.LEFT | Gravity.TOP;

        this.setContentView(view, params);
    }

    private void updateWindow() {
        Window window = this.getWindow();
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(flag);

        // layoutInDisplayCutoutMode exists from API 28. SHORT_EDGES lets content extend into a
        // cutout on the short screen edges.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
    }

    private static native void onTouchExt(int event, int id, float x, float y);
}
