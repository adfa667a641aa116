/*
 * Runs a payment page in a zero-size WebView and hands control to external apps. onCreate loads
 * the "url" extra. The WebViewClient injects a bridge script from getJS at page start, and again
 * after load when window.postMsgToNative is not yet a function. The page calls back through
 * JsBridgeApi into postMsgToNative. interceptUrl sends the payment scheme and other non-http URLs
 * to external activities, and onWindowFocusChanged finishes the activity when focus comes back
 * after leaving.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LanguageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>说明：微信支付H5支付</p>
 */
public class UniWeChatPayActivity extends Activity {
    private static final String TAG = "UniWeChatPayActivity";
    private static final String NTWKJSBridgeJS = "NTWKJSBridge.js";
    /**
     * True until the first window focus gain; any later gain closes the activity.
     */
    private boolean isFirst = true;
    /**
     * Bridge script text; null when reading failed, in which case each page callback tries to read
     * it again.
     */
    private String localJS;

    public UniWeChatPayActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
        }

        // finish() does not end onCreate, so the layout is still built; the guard before loadUrl
        // keeps an empty URL from being loaded.
        if (TextUtils.isEmpty(url)) {
            this.finish();
        }

        this.setContentView(R.layout.activity_uni_we_chat_pay);
        Window window = this.getWindow();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        FrameLayout mainLayout = (FrameLayout) this.findViewById(R.id.main);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // The -1 values (MATCH_PARENT) are overridden with 0 at once, so the WebView takes no
        // visible space while the page still loads and runs script.
        params.width = 0;
        params.height = 0;
        final WebView webView = new WebView(this);
        webView.setLayoutParams(params);
        WebSettings webSettings = webView.getSettings();
        // 开启 JavaScript 支持
        webSettings.setJavaScriptEnabled(true);

        // Exposes JsBridgeApi to page script as window.AndroidJSBridge; only its
        // @JavascriptInterface method can be called from JavaScript.
        webView.addJavascriptInterface(new JsBridgeApi(this), "AndroidJSBridge");

        localJS = getJS(this, NTWKJSBridgeJS);
        WebViewClient argClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading url:" + url);
                return interceptUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (localJS == null) {
                    localJS = getJS(UniWeChatPayActivity.this, NTWKJSBridgeJS);
                }

                if (!TextUtils.isEmpty(localJS)) {
                    Log.i(TAG, "onPageStarted getJS success");
                }

                // Injected on every page start; onPageFinished then checks whether the bridge
                // exists and injects again if it does not.
                webView.evaluateJavascript(localJS, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i(TAG, "onPageStarted onReceiveValue finish: " + s);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (localJS == null) {
                    localJS = getJS(UniWeChatPayActivity.this, NTWKJSBridgeJS);
                }

                // evaluateJavascript delivers the result JSON-encoded, so a function type arrives
                // as "function" with its quote characters, which is why the comparison includes
                // them.
                webView.evaluateJavascript("typeof(window.postMsgToNative)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i(TAG, "typeof(window.postMsgToNative) " + s);
                        if ("\"function\"".equals(s)) {
                            return;
                        }
                        if (!TextUtils.isEmpty(localJS)) {
                            Log.i(TAG, "onPageFinished getJS success");
                        }
                        webView.evaluateJavascript(localJS, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.i(TAG, "onPageFinished onReceiveValue second: " + s);
                            }
                        });
                    }
                });
            }
        };
        webView.setWebViewClient(argClient);
        mainLayout.addView(webView);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private boolean interceptUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // URLs starting with this prefix are handed to an external app only when isWxInstall
        // reports its package present.
        String scheme = String.valueOf(new char[]{'w', 'e', 'i', 'x', 'i', 'n', ':', '/', '/', 'w', 'a', 'p', '/', 'p',
                'a', 'y', '?'});

        if (url.startsWith(scheme)) {
            if (this.isWxInstall()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                this.startActivity(intent);
                return true;
            }

            String payForWXNotInstalledLocalString = LanguageUtil.getStringForLanguageCode(this, R.string.ng_wv_wechat_not_installed);
            if (!TextUtils.isEmpty(payForWXNotInstalledLocalString)) {
                // Duration 0 is Toast.LENGTH_SHORT; after finishing, this branch falls through to
                // return false.
                Toast.makeText(this, payForWXNotInstalledLocalString, 0).show();
            }

            this.finish();
        } else if (!url.startsWith("http")) {
            // Any URL not starting with "http" (https included) opens as a browsable VIEW intent
            // in a new task; clearing component and selector leaves the target to scheme-based
            // intent resolution.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                this.startActivity(intent);
            } catch (Exception ex) {
                // A failed launch, such as no app handling the scheme, is only logged; true is
                // still returned so the WebView does not try to load the scheme.
                Log.d(TAG, "startActivity failed with url=" + url);
            }
            return true;
        }
        return false;
    }

    /**
     * Reached from JsBridgeApi on the WebView's JavaScript bridge thread, not the UI thread. Only
     * closeWebView is handled: when reqData is present, it is passed to the current
     * NgWebviewActivity as callback data before that activity closes with source "js". This
     * activity finishes whether or not that instance exists.
     */
    public void postMsgToNative(String json) {
        Log.d(TAG, "postMsgToNative, json=" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String methodId = jsonObject.optString("methodId");
            JSONObject reqData;
            reqData = jsonObject.optJSONObject("reqData");
            if ("closeWebView".equalsIgnoreCase(methodId)) {
                NgWebviewActivity ngWebviewActivity = NgWebviewActivity.getInstance();
                if (null != ngWebviewActivity) {
                    if (null != reqData) {
                        ngWebviewActivity.setCallbackData(reqData.toString());
                        ngWebviewActivity.closeWebview("js");
                    } else {
                        NgWebviewLog.e(TAG, "postMsgToNative closeWebView reqData is null");
                    }
                }
                finish();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; nothing closes.
            NgWebviewLog.e(TAG, "postMsgToNative closeWebView JSONException: " + e.getMessage());
        }
    }

    /**
     * Reads the whole script in 2048-byte chunks: from the file system when UriUtil.isLocalFile
     * accepts the name, from the app's assets otherwise. Returns null on any IOException.
     */
    private String getJS(Context context, String file) {
        NgWebviewLog.d(TAG, "getJS, fileName=" + file);
        String ret = null;
        InputStream in = null;
        ByteArrayOutputStream byteOut = null;

        try {
            if (UriUtil.isLocalFile(file)) {
                in = new FileInputStream(file);
            } else {
                in = context.getAssets().open(file);
            }
            byteOut = new ByteArrayOutputStream();
            byte[] byteArray = new byte[2048];
            int len = 0;

            while ((len = in.read(byteArray)) != -1) {
                byteOut.write(byteArray, 0, len);
            }
            ret = byteOut.toString();
        } catch (IOException e) {
            NgWebviewLog.d(TAG, "getJS catch IOException: " + e.getMessage());
        } finally {
            // Each stream is closed on its own, so a failure closing one still lets the other
            // close.
            if (null != byteOut) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    NgWebviewLog.d(TAG, "getJS outputStream.close() finally IOException: " + e.getMessage());
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    NgWebviewLog.d(TAG, "getJS inputStream.close() finally IOException: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NgWebviewLog.d(TAG, "看这里 " + hasFocus);
        // The first gain is the initial display; a later one, such as returning from the payment
        // app or a browser, ends the activity.
        if (hasFocus) {
            if (isFirst) {
                isFirst = false;
            } else {
                this.finish();
            }
        }
    }

    private boolean isWxInstall() {
        return this.hasPackageInstalled(this, "com.tencent.mm");
    }

    /**
     * getPackageInfo throws for a package the manager does not know, which maps to false; a
     * non-null info means installed.
     */
    private boolean hasPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.i(TAG, "hasPackageInstalled, info=" + info);
            return info != null;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "hasPackageInstalled Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Static nested bridge holding an explicit host reference, so the script-facing object exposes
     * only postMsgToNative.
     */
    public static class JsBridgeApi {
        private final UniWeChatPayActivity host;

        JsBridgeApi(UniWeChatPayActivity host) {
            this.host = host;
        }

        @JavascriptInterface
        public void postMsgToNative(String json) {
            this.host.postMsgToNative(json);
        }
    }
}
