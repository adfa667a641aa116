/*
 * Runs a login-flow step inside a web view, and every method delegates to the WebViewController,
 * so one must be set first. createView installs the page callback and builds the layout, and start
 * points the controller at the page address carried in the login data and shows it. The two result
 * methods turn what the page reported into an event that goes to the result handler with the login
 * data's callback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PageNavigator;

/**
 * A flow that runs in a web page: the page at the login data's game parameter (its URL) signs the
 * user in or sets what it is for, and reports through the web view controller's callback.
 */
public class WebPageFlow extends LoginFlowHandler {
    /**
     * Null until setWebViewController; every other method dereferences it.
     */
    private WebViewController controller;

    public WebPageFlow(Activity activity, PageNavigator navigator, LoginPlatform loginType,
                       TransmissionData.LoginData loginData, LoginResultHandler resultHandler) {
        super(activity, navigator, loginType, loginData, resultHandler);
    }

    public void setWebViewController(WebViewController controller) {
        this.controller = controller;
    }

    public View createView(int layoutId, ViewGroup root, WebViewController.WebViewCallback2 callback) {
        controller.setCallback(callback);
        return controller.createView(layoutId, root);
    }

    public View getView() {
        return controller.getContentView();
    }

    /** Loads the page; false when the login data names none. */
    @Override
    public boolean start() {
        // Null and empty are both rejected, so the controller is never pointed at an empty
        // address.
        if (TextUtils.isEmpty(loginData.gameParam)) {
            return false;
        }
        controller.setStartUrl(loginData.gameParam);
        controller.showWebView();
        return true;
    }

    public void refresh() {
        controller.reload();
    }

    public void requestWebFocus() {
        controller.requestWebFocus();
    }

    public void stopWebView() {
        controller.release();
    }

    /** The page signed the user in. */
    public void onLoginSuccess(String account, LoginInfo2 loginInfo) {
        // Both result events are tagged with loginData.webType and go to the same callback from
        // the login data.
        resultHandler.finishWithResult(new LoginResultHandler.LoginSuccessEvent(loginData.webType, account, loginInfo),
                loginData.getCallback());
    }

    /** The page is done; its result text goes to the caller. */
    public void onFinish(String result) {
        resultHandler.finishWithResult(new LoginResultHandler.EventResultEvent(result, loginData.webType), loginData.getCallback());
    }
}
