/*
 * Lists optional hooks for WebView client and chrome events, URL interception and Alipay pay
 * results, each with a default so an implementer overrides only what it needs. The boolean hooks
 * default to false and the two request interceptors default to null; what a true result or a
 * non-null response changes is decided by whoever calls these hooks. Parameters mirror the
 * matching Android WebViewClient and WebChromeClient callbacks.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alipay.sdk.util.H5PayResultModel;

public interface WebViewCallbackOfUniSDK {
    default boolean handleOnCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {return false;}

    default boolean handleOnShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {return false;}

    /**
     * Receives the Alipay SDK H5PayResultModel rather than any WebView argument.
     */
    default boolean handleOnPayResult(H5PayResultModel payResultModel) {return false;}

    default boolean handleOnFormResubmission(WebView view, Message dontResend, Message resend) {return false;}

    default boolean handleOnEvaluateJavascript(String url, String value) {return false;}

    default boolean handleOnShowCustomView(View view, WebChromeClient.CustomViewCallback callback){return false;}

    default boolean handleOnHideCustomView(){return false;}

    default boolean handleOnPermissionRequest(PermissionRequest request){return false;}

    default boolean handleOnJsAlert(WebView view, String url, String message, JsResult result) {return false;}

    default boolean handleOnReceivedTitle(WebView view, String title) {return false;}

    default boolean handleOnProgressChanged(WebView view, int newProgress){return false;}

    default boolean handleOnGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){return false;}

    default boolean handleOnPageStarted(WebView view, String url, Bitmap favicon){return false;}

    default boolean handleOnPageFinished(WebView view, String url){return false;}

    /**
     * Pairs with the WebResourceRequest overload below, matching the two forms of
     * WebViewClient.shouldOverrideUrlLoading; override both if behaviour must not depend on which
     * form the caller uses.
     */
    default boolean handleOnShouldOverrideUrlLoading(WebView view, String url) {return false;}

    default boolean handleOnShouldOverrideUrlLoading(WebView view, WebResourceRequest request) {return false;}

    default boolean handleOnReceivedError(WebView view, WebResourceRequest request, WebResourceError error){return false;}

    /**
     * Takes the older integer-code form of onReceivedError, alongside the WebResourceRequest form
     * above.
     */
    default boolean handleOnReceivedError(WebView view, int errorCode, String description, String failingUrl) {return false;}

    /**
     * These URL-interception hooks get only the URL string, or nothing for screen orientation,
     * never the WebView.
     */
    default boolean handleOnInterceptUrlOfIPC(String url){return false;}

    default boolean handleOnInterceptUrlOfSetWindowSize(String uri) {return false;}

    default boolean handleOnInterceptUrlOfSetScreenOrientation(){return false;}

    default boolean handleOnInterceptUrlOfPDF(String url){return false;}

    /**
     * In Android's shouldInterceptRequest, a null response lets the WebView load the resource
     * itself, which is what this default returns.
     */
    default WebResourceResponse handleOnShouldInterceptRequest(WebView view, String url) {return null;}

    default WebResourceResponse handleOnShouldInterceptRequest(WebView view, WebResourceRequest request) {return null;}
}
