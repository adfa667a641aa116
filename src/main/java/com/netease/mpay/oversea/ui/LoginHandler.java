/*
 * Base controller for login screens. It holds the host activity, a LoginResultHandler that ends
 * the flow, and a receiver registered on an EventHub, and it supplies empty lifecycle and input
 * hooks for subclasses to override. Events delivered through matches go to handleEvent, which by
 * default only logs the event code and reports it unhandled. setBackground puts a custom or
 * default drawable on the window and fades the window in.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.netease.mpay.oversea.ActionHandler;
import com.netease.mpay.oversea.BaseResult;
import com.netease.mpay.oversea.ClientEvent;
import com.netease.mpay.oversea.EventHub;
import com.netease.mpay.oversea.ItemMatcher;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.UiUtils;

public abstract class LoginHandler implements ItemMatcher {
    protected final Activity activity;
    protected LoginResultHandler resultHandler;
    /**
     * Not assigned by this class, so it stays null unless a subclass sets it.
     */
    protected PageNavigator navigator;
    protected EventHub eventHub;
    protected ClientEvent clientEvent;

    /**
     * Each handler gets its own result handler and a hub from EventHub.create. Registering in the
     * constructor means matches can be called as soon as events are posted.
     */
    public LoginHandler(Activity activity) {
        this.activity = activity;
        this.resultHandler = new LoginResultHandler(activity);
        this.eventHub = EventHub.create(activity);
        clientEvent = eventHub.registerReceiver(this);
    }

    public void finishFlow() {
        this.resultHandler.finish();
    }

    @Override
    public boolean matches(Object type, BaseResult data) {
        ActionHandler clientType = (ActionHandler) type;
        return this.handleEvent(clientType, data);
    }

    /**
     * The default only logs and returns false, which marks the event unhandled. data must not be
     * null, because getCode is called on it.
     */
    public boolean handleEvent(ActionHandler clientType, BaseResult data) {
        Logger2.log("onReceive[server]：" + data.getCode());
        return false;
    }

    /**
     * 设置 Window 背景图 + 淡入动画
     *
     * @param context               Activity 上下文
     * @param customBackgroundPath  自定义背景图资源路径（可为 null）
     */
    protected void setBackground(Activity context, String customBackgroundPath) {
        // A null activity is ignored. A non-empty custom path is tried first. If the path is null
        // or empty, or the image fails to load, the default drawable is used. If that is also
        // missing, the window is left unchanged and no animation runs. Any exception is logged and
        // swallowed.
        if (context == null) return;

        try {
            // 加载背景图
            Drawable backgroundDrawable = null;
            // 尝试加载自定义背景图
            if (customBackgroundPath != null && !customBackgroundPath.isEmpty()) {
                backgroundDrawable = UiUtils.loadImageDrawable(context, customBackgroundPath);
                if (backgroundDrawable != null) {
                    Logger2.log("LoginHandler", "使用自定义背景图: " + customBackgroundPath);
                } else {
                    Logger2.log("LoginHandler", "自定义背景图加载失败，使用默认资源");
                }
            }

            // 如果没有自定义背景或加载失败，使用默认资源
            if (backgroundDrawable == null) {
                backgroundDrawable = defaultBackground(context);
            }

            // 设置到 Window
            if (backgroundDrawable != null) {
                context.getWindow().setBackgroundDrawable(backgroundDrawable);
            } else {
                Logger2.log("LoginHandler", "无可用背景资源");
                return;
            }

            // 应用淡入动画
            View decorView = context.getWindow().getDecorView();

            if (decorView != null) {
                // Fades the whole decor view from transparent to opaque over 400 ms. setFillAfter
                // keeps the view opaque after the animation ends.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(400);
                fadeInAnimation.setFillAfter(true);
                decorView.startAnimation(fadeInAnimation);
            }

            android.util.Log.i("LoginHandler", "Window 背景设置成功，已添加蒙层和淡入动画");

        } catch (Exception e) {
            // 捕获所有异常
            android.util.Log.e("LoginHandler", "设置 Window 背景动画失败: " + e.getMessage(), e);
        }
    }

    /**
     * 加载默认的整体背景资源
     *
     * @param context Activity 上下文
     * @return 背景 Drawable
     */
    private Drawable defaultBackground(Activity context) {

        try {

            // Looks the drawable up by name in the resources from PluginHelper, passing the host
            // activity's package name. getIdentifier returns 0 when no match exists, which leads
            // to null.
            int resId = PluginHelper.getOriginResources2().getIdentifier(
                    "netease_mpay_oversea__game_bg",
                    "drawable",
                    context.getPackageName()
            );
            if (resId != 0) {
                android.util.Log.i("LoginHandler", "使用默认背景资源: netease_mpay_oversea__game_bg");
                return PluginHelper.getOriginResources2().getDrawable(resId);
            } else {
                android.util.Log.w("LoginHandler", "默认背景资源不存在");
                return null;
            }
        } catch (Exception e) {
            android.util.Log.e("LoginHandler", "加载默认背景失败: " + e.getMessage());
            return null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onCreate(android.os.Bundle savedInstanceState) {

    }

    public void onKeyEvent(KeyEvent event) {

    }

    public void onTouchEvent(MotionEvent event) {

    }

    public void onFocusChanged(boolean hasFocus) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Returns false by default, meaning the back press is not consumed. FlowHandler overrides
     * this.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onDestroy() {

    }

    public void onRestart() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

}
