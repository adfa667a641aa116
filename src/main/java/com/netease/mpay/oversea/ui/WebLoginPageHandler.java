/*
 * Runs login inside a web page. It always builds a WebPageFlow, which takes the platform from
 * loginData, not the UNKNOWN passed to the base. On create it either shows the web view at once
 * or, when the user store has a migration, first shows a loading layout and a migrate-binding
 * prompt. Web page callbacks are routed into the flow, and a failure to build the view or start
 * the flow ends in a cancel event. Gaining focus installs a SecurityGuard that refocuses the web
 * view when it reports a safe state, and onDestroy releases that guard and the progress dialog.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.ProgressDialogManager;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.Result;
import com.netease.mpay.oversea.DataCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.AccountBindPrompt;
import com.netease.mpay.oversea.UiUtils;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SdkUtils;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;

public class WebLoginPageHandler extends LoginHandlerFactory {

    protected SecurityGuard securityGuard;

    public WebLoginPageHandler(Activity activity, TransmissionData.LoginData loginData) {
        // UNKNOWN reaches only the base class; the flow uses the login type stored in loginData.
        super(activity, LoginPlatform.UNKNOWN, loginData);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the flow's handleBack and is always consumed, unlike the base, which asks
        // the flow's onBackPressed.
        if (flowHandler != null) {
            flowHandler.handleBack();
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onDestroy() {
        if (flowHandler != null) {
            flowHandler.onDestroy();
        }
        dismissProgress();
        if(securityGuard != null) {
            securityGuard.release();
            // Cleared after release so a later focus gain builds a new guard rather than reusing
            // the released one.
            securityGuard = null;
        }
    }

    @Override
    public void onPause() {
        if (flowHandler != null) {
            flowHandler.onPause();
        }
    }

    @Override
    public void onResume() {
        if (flowHandler != null) {
            flowHandler.onResume();
        }
    }

    protected void dismissProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public LoginFlowHandler createHandler(Activity activity, TransmissionData.LoginData loginData) {
        // Uses the loginData parameter because the field is not yet set when the base constructor
        // calls this.
        return new WebPageFlow(activity, navigator, loginData.getLoginType(), loginData, resultHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no flow there is nothing to run, so the caller gets a cancel event with code 30;
        // execution stops there.
        if (flowHandler == null) {
            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType,
                    buildError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED, Integer.valueOf(30)))), loginData.getCallback());
            return;
        }

        View parent;
        if (SdkContext.getUserStore().hasMigration()) {
            parent = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, null, false);
            activity.setContentView(parent, new ViewGroup.LayoutParams(-1, -1));
            // Only a successful prompt result leads to the web view; any other result cancels with
            // the prompt's own code and message.
            AccountBindPrompt.show(activity, ActionType.BIND_FOR_MIGRATE, new DataCallback() {
                @Override
                public void onResult(Result result) {
                    if(result.isSuccess()){
                        setupView(createWebView());
                    } else {
                        resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType,
                                new ErrorInfo(result.getCode(), result.getMessage())), loginData.getCallback());
                    }
                }
            });
            // Returns early because setupView runs later from the prompt callback.
            return;
        } else {
            parent = createWebView();
        }

        // Without a migration this shows the web view and starts the flow.
        setupView(parent);
    }

    private void setupView(View parent) {
        if (parent != null) {
            activity.setContentView(parent, new ViewGroup.LayoutParams(-1, -1));
            // Inset errors are ignored so a layout problem does not stop the login from starting.
            try {
                UiUtils.applyLayoutInsetsToView(activity, parent);
            } catch (Throwable ignored) {
            }
        }
        // A null view or a false start() both end in a cancel carrying code 30 passed through the
        // flow's error mapping.
        if (parent == null || !flowHandler.start()) {
            resultHandler.finishWithResult(new LoginResultHandler.CancelEvent(loginData.webType == null ? ActionType.LOGIN : loginData.webType,
                    buildError(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED, Integer.valueOf(30)))), loginData.getCallback());
        }
    }

    private View createWebView() {
        // The cast holds because createHandler only returns WebPageFlow; the controller is set
        // before createView is called.
        WebPageFlow webPageFlow = (WebPageFlow) flowHandler;
        webPageFlow.setWebViewController(new WebViewController(activity));
        return webPageFlow.createView(R.layout.netease_mpay_oversea__web, null, new WebViewController.WebViewCallback2() {

            @Override
            public void onVerify(String urs) {
            }

            @Override
            public void onSetSpwd(String urs) {
                ((WebPageFlow)flowHandler).onFinish(urs);
            }

            @Override
            public void onPNLogin(String extraJson) {
            }

            @Override
            public void postMsgToNative(String msg) {

            }

            @Override
            public void onClose() {
                ((WebPageFlow)flowHandler).stopWebView();
                // Closing the page stops the web view, then reports the login as cancelled.
                flowHandler.reportResult(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_CANCEL));
            }

            @Override
            public void onLogin(String urs, LoginInfo2 loginInfo2) {
                // Missing login info is routed through onError2 with code 10001, so it also stops
                // the web view.
                if (loginInfo2 == null) {
                    onError2(10001, new ErrorInfo(10001, ""));
                } else {
                    ((WebPageFlow)flowHandler).onLoginSuccess(urs, loginInfo2);
                }
            }

            @Override
            public void onError2(int code, ErrorInfo errorInfo) {
                ((WebPageFlow)flowHandler).stopWebView();
                flowHandler.reportError(code, errorInfo);
            }
        });
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Insets are reapplied on every focus gain, and any error there is ignored.
        if (hasFocus) {
            try {
                UiUtils.applyLayoutInsets(activity);
                if (securityGuard == null) {
                    securityGuard = SecurityGuard.create(activity, new SecurityGuard.GuardListener() {
                        @Override
                        public void onStateChanged(boolean safe) {
                            // Only a safe state refocuses the web view; other state changes do
                            // nothing here.
                            if (safe) {
                                ((WebPageFlow) flowHandler).requestWebFocus();
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {
            }
        }
        if (flowHandler != null) {
            flowHandler.onFocusChanged(hasFocus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the base class, results go to the flow rather than to the current page.
        if (flowHandler != null) {
            flowHandler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
