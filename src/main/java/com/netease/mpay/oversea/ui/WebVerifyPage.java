/*
 * Hosts a web page that performs a verification and reports its outcome through the VerifyCallback
 * inside VerifyWebData. launch starts the hosting activity with the data, and onCreate reads it
 * back through parseIntentData. It then builds a WebViewController on the data's url and maps its
 * callbacks onto cancelAndFinish, finishWithError and finishWithResult. Each of those three
 * informs the callback, when present, and finishes the activity, and onDestroy releases the web
 * view and the SecurityGuard created on the first focus gain.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.UiUtils;

public class WebVerifyPage extends LoginHandler {
    /**
     * May be passed to the constructor; parseIntentData reads the intent only while it is still
     * null.
     */
    protected TransmissionData.VerifyWebData verifyData;
    protected SecurityGuard securityGuard;

    /**
     * Null until onCreate gets past parseIntentData, and null again after onDestroy.
     */
    private WebViewController webPage;
    private String url;

    public WebVerifyPage(Activity activity,
                  TransmissionData.VerifyWebData data) {
        super(activity);
        verifyData = data;
    }

    /**
     * Reports a cancel; a VerifyPage waiting on this callback then throws its stored error.
     */
    private void cancelAndFinish(){
        VerifyPage.VerifyCallback callback = verifyData.getCallback();
        if(callback != null) {
            callback.onCancel();
        }
        activity.finish();
    }

    @Override
    public boolean onBackPressed(){
        // Back is handed to the web view, and its return value decides whether the press counts as
        // handled.
        return webPage.goBackIfPossible();
    }

    @Override
    public synchronized void onDestroy() {
        // onDestroy is synchronized and nulls both fields, so a second call releases neither
        // again.
        if (securityGuard != null) {
            securityGuard.release();
            securityGuard = null;
        }
        if (webPage != null) {
            webPage.release();
            webPage = null;
        }
    }

    protected String getUrl() {
        // An empty url counts as none, so getUrl returns null.
        if (verifyData != null && !TextUtils.isEmpty(verifyData.url)) {
            return verifyData.url;
        }
        return null;
    }

    public static void launch(Activity owner,
                              TransmissionData.VerifyWebData data) {
        // Starts the hosting activity through ActivityNavigator with the data, which the activity
        // then reads back in parseIntentData.
        ActivityNavigator.startPageCommon(
                owner,
                -1,
                32,
                data);
    }

    /**
     * Returns false after cancelling when the data or its url is missing, for example a bundle
     * without data or an empty url; onCreate then stops.
     */
    protected boolean parseIntentData(Intent intent){
        if(verifyData == null) {
            try {
                Bundle bundle = intent.getBundleExtra("data");
                verifyData = bundle.getParcelable("data");
            } catch (Exception ex) {
                Logger2.log(ex);
            }
        }
        if(verifyData == null) {
            cancelAndFinish();
            return false;
        }

        url = getUrl();
        if (TextUtils.isEmpty(url)) {
            cancelAndFinish();
            return false;
        }
        return true;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Only a focus gain does any work: insets are reapplied each time and the guard is created
        // once.
        if (hasFocus) {
            try {
                UiUtils.applyLayoutInsets(activity);

                if (securityGuard == null) {
                    securityGuard = SecurityGuard.create(activity, new SecurityGuard.GuardListener() {
                        @Override
                        public void onStateChanged(boolean capture) {
                            // When the guard reports capture, focus is requested for the web view
                            // if it still exists.
                            if (capture) {
                                if (webPage != null) {
                                    webPage.requestWebFocus();
                                }
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private void finishWithError(ErrorInfo errorInfo) {
        VerifyPage.VerifyCallback callback = verifyData.getCallback();
        if (callback != null) {
            callback.onError(errorInfo);
        }
        activity.finish();
    }

    private void finishWithResult(String result) {
        // Bind actions other than BIND_RESET_PWD mark the bind as verified in the user store
        // before the callback runs.
        if (ActionType.isBindAction(verifyData.webType)
                && verifyData.webType != ActionType.BIND_RESET_PWD) {
            SdkContext.getUserStore().setBindVerified(true);
        }

        VerifyPage.VerifyCallback callback = verifyData.getCallback();
        if (callback != null) {
            callback.onSuccess(result);
        }
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(!parseIntentData(activity.getIntent())){
            return;
        }

        webPage = new WebViewController(activity);
        webPage.setStartUrl(url);
        webPage.setCallback(new WebViewController.WebViewCallback2() {
            @Override
            public void onClose() {
                cancelAndFinish();
            }

            @Override
            public void onError2(int errorCode, final ErrorInfo error) {
                finishWithError(error);
            }

            @Override
            public void onLogin(String token, LoginInfo2 account) {
                // A login stores the listener and reports the token as the verification result.
                SdkContext.getUserStore().setListener(account);
                finishWithResult(token);
            }

            @Override
            public void onVerify(String tip) {
                finishWithResult(tip);
            }

            // These three callbacks do nothing, so the page stays open.
            @Override
            public void onSetSpwd(String tip) {
            }

            @Override
            public void onPNLogin(String token) {
                // ignore
            }

            @Override
            public void postMsgToNative(String msg) {
                // ignore
            }
        });
        if (webPage != null) {
            View rootView = webPage.createView(R.layout.netease_mpay_oversea__web, null);
            // A null view means the page cannot be shown, so it cancels and finishes.
            if (rootView != null) {
                activity.setContentView(rootView);
                webPage.showWebView();
            } else {
                cancelAndFinish();
            }
        } else {
            cancelAndFinish();
        }
    }
}
