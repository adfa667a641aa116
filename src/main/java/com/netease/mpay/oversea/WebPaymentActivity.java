/*
 * Hosts a payment web page inside the SDK's activity handler and links it to native code. onCreate
 * reads PaymentWebData from the intent's "data" bundle. When a URL is present, it builds the title
 * bar and progress bar, registers the WebViewEx with the bridge whitelist and loads the page;
 * otherwise it closes at once. The web view then reports progress, titles, URL loads and bridge
 * calls through the listener methods. The close paths here all go through closeAndFinish, which
 * reports code 2003 to the payment callback before finishing the activity.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.SecurityGuard;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;

public class WebPaymentActivity extends LoginHandler implements WebViewExListener {
    protected TransmissionData.PaymentWebData webData;
    protected LoginInfo loginInfo;
    protected ProgressBar progressBar;
    protected WebViewEx webView;
    protected SecurityGuard securityGuard;
    private TextView titleView;

    public WebPaymentActivity(final Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();

        try {

            // A missing bundle or parcel throws here and is only logged; webData then stays null
            // and the page closes below.
            Bundle webBundle = intent.getBundleExtra("data");
            webData = webBundle.getParcelable("data");

        } catch (Exception e) {
            Logger2.log(e);
        }

        if (webData != null && !TextUtils.isEmpty(webData.url)) {
            initViews();
            loadWebPage();
        } else {
            closeAndFinish();
        }

    }

    @Override
    public final void alert(String msg) {
        ConfirmDialog.DialogBuilder.create(activity, msg, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // securityGuard is created only in landscape, so it can be null here.
        if (securityGuard != null) {
            securityGuard.release();
        }
    }

    @Override
    public boolean onBackPressed() {

        // Back walks the web history first and closes only when there is no page left to go back
        // to; the press is always reported as handled.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeAndFinish();
        }
        return true;
    }

    /**
     * The title-bar arrow uses this method, which closes at once without walking the history.
     */
    protected void onBackPressedAction() {
        closeAndFinish();
    }


    protected void initViews() {
        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId());
        // The current login is read once here; getSDKToken later sends its token without reading
        // it again.
        loginInfo = accountInfoRequest.getLoginStore().getCurrentLogin();

        activity.setContentView(R.layout.netease_mpay_oversea__web_content_view);

        progressBar = activity.findViewById(R.id.netease_mpay_oversea__loading);

        titleView =  activity.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        ImageView titleLeftView =  activity.findViewById(R.id.netease_mpay_oversea__title_bar_back);

        titleLeftView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                onBackPressedAction();
            }
        });

        titleView.setText("");
    }

    @Override
    public void postMsgToNative(String msg) {
    }

    public void loadWebPage() {
        webView =  activity.findViewById(R.id.netease_mpay_oversea__webview);
        boolean isFullscreen = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        webView.registered(activity, PluginHelper.getAssets2(), new Config(isFullscreen, "a3.19.1", SdkContext.getInstance().isDebug(), true), SdkContext.getUserStore().getJsBridgeWhitelist(), this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(webData.url);

        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            // A SecurityGuard is created only in landscape; when it reports a shown state, the web
            // view takes focus again. It is released in onDestroy.
            securityGuard = SecurityGuard.create(activity, new SecurityGuard.GuardListener() {
                @Override
                public void onStateChanged(boolean shown) {
                    if (shown) {
                        if (webView != null) {
                            webView.requestFocus();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void closeWindow() {
        closeAndFinish();
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onProgress(final int progress) {
        Logger2.log("onProgress " + progress);
        if (progressBar == null) {
            return;
        }
        // At 80 or above the bar is hidden; below that it is shown again and tracks the value, so
        // 50 shows the bar at 50 and 85 hides it.
        if (progress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        Logger2.log("onError:\ncode:" + errorCode + "\nextraStr:" + description);
        // An empty description is replaced with the generic login error text before the error is
        // built.
        String err = TextUtils.isEmpty(description) ? PluginHelper.getString(activity, R.string.netease_mpay_oversea__user_center_login_error) : description;
        ErrorInfo errorInfo = new ErrorInfo(errorCode, err);
        try {
            // throwError always throws; when that exception is caught here as an ActionException,
            // the page closes.
            throwError(errorInfo);
        } catch (ActionException e) {
            closeAndFinish();
        }
    }

    public void throwError(ErrorInfo info) throws ServerErrorException {
        throw new ServerErrorException(info);
    }

    @Override
    public void getSDKToken() {
        // When there is no login or the token is empty, an empty string is passed to the page.
        String token = loginInfo != null && !TextUtils.isEmpty(loginInfo.token) ? loginInfo.token : "";
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        // The token is placed inside a javascript: URL that calls the page's setSdkToken, so the
        // call runs in the loaded page.
        sb.append("NMOJSBridge.Common.setSdkToken(\"").append(token).append("\");");
        Logger2.log("getSDKToken");
        webView.loadUrl(sb.toString());
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logger2.log("onReceivedTitle:" + title);
        titleView.setText(UiUtils.sanitizeUrl(title));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the URL itself.
        if (TextUtils.isEmpty(url)) return false;

        ArrayList<String> schemes = SdkContext.getUserStore().getUrlSchemeWhitelist();
        // Only the first whitelisted prefix that matches is tried; if starting a VIEW intent for
        // it fails, the loop stops and the web view loads the URL normally.
        for (String scheme : schemes) {
            if (url.startsWith(scheme)) {
                Logger2.log("jump to " + scheme);
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    return true;
                } catch (Exception e) {
                }
                break;
            }
        }
        return false;
    }


    @Override
    public void saveToClipboard(String url) {
        boolean copyResult = ClipboardUtils.copyText(activity, url);
        // The copy result, true or false, is passed to the page's setCopyStatus.
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + copyResult + ");");
    }

    @Override
    public void openLinkInNativeBrowser(String url) {
        UiUtils.openUrlExternally(activity, url);
    }

    @Override
    public final void toast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void screenShot() {
    }

    @Override
    public void saveMigrateCode(String code) {
    }

    @Override
    public void onVerify(String type) {

    }

    @Override
    public void onPNLogin(String type) {

    }

    @Override
    public void onUserLogin(String type) {

    }

    @Override
    public void onSetSpwd(String type) {

    }

    @Override
    public final void onReady() {
        Logger2.log("enter");
    }

    private void closeAndFinish() {
        // Code 2003 is reported only when webData and its callback both exist; the activity
        // finishes in every case.
        if (webData != null) {
            PaymentCallback callback = webData.getCallback();
            if (callback != null) {
                callback.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }
}
