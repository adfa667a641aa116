/*
 * Shows a tab's web page as a login page and routes its callbacks. Most exits go back to the page
 * named by the current page's previous tag. Error code 100, or closing after the page reported a
 * successful age check, ends the dialog with a dynamic-web logout. An age-verified flag set from
 * messages posted by the page decides what closing does. A guard made on stop moves focus back to
 * the web view when it reports an interruption, and is released on destroy.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.SecurityGuard;
import com.netease.mpay.oversea.ui.WebPageFlow;
import com.netease.mpay.oversea.ui.WebViewController;
import com.netease.mpay.oversea.widget.ConfirmDialog.DialogBuilder;
import com.netease.mpay.oversea.widget.ConfirmDialog.DialogCancelListener;

import org.json.JSONObject;

public class WebContentFragment extends BaseFragment {

    /**
     * Result handler for bind flows: for BIND_USER it drops the result and callback and shows the
     * previous page, and every other type finishes normally.
     */
    class BindAwareLoginView extends LoginResultHandler {

        ActionType loginType;

        public BindAwareLoginView(Activity activity, ActionType actionType) {
            super(activity);
            this.loginType = actionType;
        }

        @Override
        public void finishWithResult(LoginResultHandler.ResultEvent state, LoginCallbackAdapter2 callback) {

            if (ActionType.BIND_USER == loginType) {
                // 页面跳转
                pageHost.showPage(pageHost.getPages().get(pageHost.getCurrentPage().previousTag));
            } else {
                super.finishWithResult(state, callback);
            }
        }
    }

    private WebPageFlow webContent;
    /**
     * Set only by an UpdateAgeInfo message, to true when its code is 0; read when the page closes.
     */
    boolean ageVerified;
    /**
     * Created on the first stop only if absent, and released and cleared on destroy, so at most
     * one exists at a time.
     */
    private SecurityGuard loadingDialog;

    @Override
    public String getTrackName() {
        return "WebContentView";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tab's page: the flow below loads the login data's game parameter as its URL.
        loginData.gameParam = tab.url;

        // Replacing the dialog before the flow is built makes the flow and the callbacks below
        // share the bind-aware handler.
        dialog = new BindAwareLoginView(activity, loginData.webType);

        webContent
                = new WebPageFlow(activity, pageHost, LoginPlatform.UNKNOWN, loginData, dialog);
        // The controller is told whether a previous page exists, judged by a non-empty previous
        // tag.
        webContent.setWebViewController(new WebViewController(activity, !TextUtils.isEmpty(pageHost.getCurrentPage().previousTag)));
        // A full page uses the full web layout, otherwise the embedded content layout.
        webContent.createView(pageParam.isFullPage() ? R.layout.netease_mpay_oversea__web : R.layout.netease_mpay_oversea__web_content_view, null, new WebViewController.WebViewCallback2() {
            @Override
            public void onError2(int pageErrCode, ErrorInfo error) {
                // Error code 100 ends the whole dialog; any other error shows a dialog whose
                // cancel returns to the previous page.
                if (pageErrCode == 100) {
                    dialog.finishWithResult(new LoginResultHandler.LogoutEvent(ActionType.DYNAMIC_WEB, error), loginData.getCallback());
                } else {
                    DialogBuilder.create(activity, error,
                            new DialogCancelListener() {
                                @Override
                                public void onCancel() {
                                    pageHost.showPage(pageHost.getPages().get(pageHost.getCurrentPage().previousTag));
                                }
                            }).show();
                }
            }

            @Override
            public void onLogin(String urlString, LoginInfo2 loginInfo) {
                webContent.onLoginSuccess(urlString, loginInfo);
            }

            @Override
            public void postMsgToNative(String msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // The method id is matched ignoring case, and a missing code defaults to -1,
                    // which counts as not verified.
                    if ("UpdateAgeInfo".equalsIgnoreCase(jsonObject.optString("methodId"))) {
                        int code = jsonObject.optInt("code", -1);
                        ageVerified = (code == 0);
                    }
                } catch (Exception ignore) {
                    // ignore json parse error
                }
            }

            @Override
            public void onPNLogin(String msg) {

            }

            @Override
            public void onSetSpwd(String url) {
                SdkContext.getUserStore().setSpwd(url);
            }

            @Override
            public void onVerify(String url) {}

            @Override
            public void onClose() {
                if (ageVerified) {
                    // After a successful age check, closing ends the dialog with a logout carrying
                    // error code 10005 instead of going back.
                    dialog.finishWithResult(new LoginResultHandler.LogoutEvent(ActionType.DYNAMIC_WEB, new ErrorInfo(10005, "")), loginData.getCallback());
                } else {
                    pageHost.showPage(pageHost.getPages().get(pageHost.getCurrentPage().previousTag));
                }
            }
        });
        webContent.start();
        return webContent.getView();
    }

    @Override
    public boolean allowsBack() {
        // Back always returns to the previous page and reports true.
        pageHost.showPage(pageHost.getPages().get(pageHost.getCurrentPage().previousTag));
        return true;
    }

    @Override
    public synchronized void onDestroy() {
        Logger2.log("onDestroy");
        super.onDestroy();
        // Unregisters the flow from the activity's event hub before the guard is released.
        EventHub.get(activity).unregisterReceiver(webContent);
        if (loadingDialog != null) {
            loadingDialog.release();
            loadingDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Errors while reapplying layout insets to the web view are ignored so the guard below
            // is still set up.
            UiUtils.applyLayoutInsetsToView(activity, webContent.getView());
        } catch (Throwable ignored) {
        }
        if (loadingDialog == null) {
            loadingDialog = SecurityGuard.create(activity, new SecurityGuard.GuardListener() {
                @Override
                public void onStateChanged(boolean isInterrupt) {
                    // Only an interruption, and only while the flow exists, moves focus back to
                    // the web view.
                    if (isInterrupt && webContent != null) {
                        webContent.requestWebFocus();
                    }
                }
            });
        }
    }

    @Override
    public void onVisibilityChanged(boolean foreground) {
        // Any visibility change, to foreground or away from it, calls refresh on the flow.
        webContent.refresh();
    }
}
