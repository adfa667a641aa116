/*
 * Joins the bridge requests of InjectedJsInterface with a web view's page events, each of which
 * names the WebView it came from, so one owner object handles both.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

/** A WebViewEx's owner: the bridge's requests and the page's loading events. */
public interface WebViewExListener extends InjectedJsInterface {
    void onReceivedTitle(WebView view, String title);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /** True when the owner took the URL and the page must not load it. */
    boolean shouldOverrideUrlLoading(WebView view, String url);
}
