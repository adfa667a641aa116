/*
 * Exposes nativeCall to page JavaScript: on the UI thread it passes the current view tag and
 * action joined directly to content, for example "open" and "x" give "openx".
 */
package com.netease.messiah;

import android.util.Log;
import android.webkit.JavascriptInterface;

class JsObject {
	 @JavascriptInterface
     public void nativeCall(final String action,final String content) {
		 Log.d("JsObject", "nativeCall: " + action + ", " + content);
         MessiahWebView.m_activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
            	 MessiahWebView._onJsCallback(MessiahWebView.instance.mViewTag, action + content);
             }
         });
     }
}
