/*
 * WebView subclass whose registered method applies settings and connects the page bridge to a
 * listener supplied by the host. It creates a cache folder and enables JavaScript with fixed view
 * settings. If a listener is given, it then installs an InjectedWebChromeClient built from the
 * allowed hosts, together with a WebViewClient. Both clients, and the JS interface handed to the
 * chrome client, only forward their events to the listener, so registered must run before a page
 * loads for injection and callbacks to apply.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;

public class WebViewEx extends WebView {

    private InjectedWebChromeClient chromeClient;

    public WebViewEx(Context context) {
        super(context);
        init();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }


    private void init() {

    }

    /**
     * A null listener leaves the settings applied but installs neither client, so no bridge script
     * is injected and no events are reported.
     */
    public void registered(final Activity activity, AssetManager assetManager, Config config,ArrayList<String> hostList, final WebViewExListener listener) {

        // The folder is named after this class's package inside the app cache directory; mkdir
        // creates only that one level, and the folder is only logged here.
        File dir = new File(activity.getApplicationContext().getCacheDir(), this.getClass().getPackage().getName());

        if (!dir.exists()) {
            dir.mkdir();
        }

        Logger2.logWithObjects("QA", "sdkCacheDir:" + dir.toString());
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        // DOM storage follows the config; the remaining settings are the same for every caller.
        webSettings.setDomStorageEnabled(config.domStorageEnabled);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Pages loaded from file URLs may not read content from other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (listener == null) {
            return;
        }

        // The anonymous subclass is required because the chrome client class is abstract, and it
        // also routes page titles to the listener. Each interface method below passes its
        // arguments unchanged to the listener method of the same name.
        chromeClient =  new InjectedWebChromeClient(activity, assetManager, config,hostList, new InjectedJsInterface() {
            @Override
            public void alert(String message) {
                listener.alert(message);
            }

            @Override
            public void saveToClipboard(String msg) {
                listener.saveToClipboard(msg);
            }

            @Override
            public void screenShot() {
                listener.screenShot();
            }

            @Override
            public void closeWindow() {
                listener.closeWindow();
            }

            @Override
            public void openLinkInNativeBrowser(String link) {
                listener.openLinkInNativeBrowser(link);
            }
            @Override
            public void toast(String msg) {
                listener.toast(msg);
            }

            @Override
            public void saveMigrateCode(String code) {
                listener.saveMigrateCode(code);
            }

            @Override
            public void getSDKToken() {
                listener.getSDKToken();
            }

            @Override
            public void postMsgToNative(String value) {
                listener.postMsgToNative(value);
            }

            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onVerify(String token) {
                listener.onVerify(token);
            }

            @Override
            public void onUserLogin(String account) {
                listener.onUserLogin(account);
            }

            @Override
            public void onSetSpwd(String spwd) {
                listener.onSetSpwd(spwd);
            }

            @Override
            public void onPNLogin(String pnInfo) {
                listener.onPNLogin(pnInfo);
            }

            @Override
            public void onReady() {
                listener.onReady();
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onError(errorCode, message);
            }
        }) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view,title);
            }
        };
        setWebChromeClient(chromeClient);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
               // Form re-posts are always sent again without asking the user.
               resend.sendToTarget();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.onPageFinished(view,url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.onPageStarted(view,url,favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                listener.onReceivedError(view,errorCode,description,failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener gets the first say; the default loading behaviour applies only when
                // it declines.
                if(listener.shouldOverrideUrlLoading(view,url)){
                    return true;
                } else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // These defaults are used when reading the request or error throws: a null URL,
                // code -1 and an empty description. The listener is called either way.
                String failUrl = null;
                int errorCode = -1;
                String description = "";
                try {
                    failUrl = request.getUrl().toString();
                    errorCode = error.getErrorCode();
                    description = String.valueOf(error.getDescription());
                } catch (Exception e) {
                    Logger2.logException(e);
                }

                // Reported through the same four-argument listener method as the older error
                // callback above.
                listener.onReceivedError(view,errorCode,description,failUrl);
            }
        });

    }



    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }


}
