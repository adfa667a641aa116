/*
 * Injects a JavaScript bridge, read from an app asset, into the WebView each time a page finishes
 * loading, and hands the page's alert() messages to a bridge dispatcher before any default
 * handling. The constructor turns the allowed-host list into one regex. That regex decides whether
 * the token-getter script is spliced into the injected code and whether dispatched alerts are
 * flagged as coming from an allowed page. Progress updates pass through a tracker, so the script
 * is evaluated once per load that reaches 100. Window-close requests are forwarded to the supplied
 * JS interface.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

abstract public class InjectedWebChromeClient extends WebChromeClient {

    private InjectedBridgeApi bridgeApi;
    private InjectedJsInterface jsInterface;
    private AssetManager assetManager;
    /**
     * One tracker serves every page this client shows, so its state carries over from one load to
     * the next.
     */
    private ProgressTracker progressTracker = new ProgressTracker();
    /**
     * Stays null when no allowed URLs are given; isAllowedUrl then returns false for every URL.
     */
    private String urlPattern;

    protected InjectedWebChromeClient(Activity activity, AssetManager assetManager, Config config, ArrayList<String> allowedUrls, InjectedJsInterface jsInterface) {
        this.assetManager = assetManager;
        bridgeApi = new InjectedBridgeApi(activity, config, jsInterface);
        this.jsInterface = jsInterface;
        StringBuilder stringBuilder;
        if (allowedUrls != null && !allowedUrls.isEmpty()) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("^(http|https):\\/\\/(");

            for (int i = 0; i < allowedUrls.size(); i++) {
                // Entries are appended as given, with no escaping, so each one is read as regex
                // syntax.
                stringBuilder.append(allowedUrls.get(i));

                if (i < allowedUrls.size() - 1) {
                    stringBuilder.append("|");
                }
            }
            stringBuilder.append("){1}(?:(?<=/)|(?=[:/?#]|$))");
            urlPattern = stringBuilder.toString();
            Logger2.log("regex:" + urlPattern);
        } else {
            urlPattern = null;
        }
    }

    /**
     * Parses each asset line containing "version_code" as JSON, and the last such line decides the
     * result. Returns true only for "2.2.0". A missing asset, or a parse error that jumps to the
     * catch, leaves the result as it stood at that point.
     */
    protected static boolean hasMatchingBridgeVersion(AssetManager assetManager) {
        boolean result = false;
        InputStream jsStream = null;
        try {
            jsStream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
            InputStreamReader reader = new InputStreamReader(jsStream);
            BufferedReader lineReader = new BufferedReader(reader);
            String line;
            while ((line = lineReader.readLine()) != null) {
                if (line.contains("version_code")) {
                    String versionCode = new JSONObject(line.trim()).optString("version_code");
                    if (!TextUtils.isEmpty(versionCode) && TextUtils.equals(versionCode, "2.2.0")) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            jsStream.close();
        } catch (Exception e) {
            Logger2.logException(e);
        } finally {
            if (jsStream != null) {
                try {
                    jsStream.close();
                } catch (IOException ioException) {
                }
            }
        }
        return result;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Logger2.log("onCloseWindow:");
        jsInterface.closeWindow();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Logger2.log("onCreateWindow:" + view.getUrl());
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    /** Whether the page is on the allowed list, which alone gets the token script and the token. */
    private boolean isAllowedUrl(String url) {
        // The pattern is compiled on every call; because it starts with ^, find() only ever
        // matches at the start of the URL.
        return !TextUtils.isEmpty(urlPattern) && !TextUtils.isEmpty(url) && Pattern.compile(urlPattern).matcher(url).find();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger2.log("onJsAlert : \nurl:" + url + "\nmessage :" + message);
        // A true result from dispatch confirms and consumes the alert. Otherwise the alert result
        // is cancelled and false is returned to the WebView.
        if (bridgeApi.dispatch(message, isAllowedUrl(url))) {
            result.confirm();
            return true;
        } else {
            result.cancel();
            return false;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // A null view returns early, so super.onProgressChanged is skipped as well.
        if (view == null) {
            return;
        }
        jsInterface.onProgress(newProgress);
        if (progressTracker.reachedThreshold(newProgress)) {
            String currentUrl = view.getUrl();
            // Decided from the view's URL at the moment loading completes.
            boolean shouldInjection = isAllowedUrl(currentUrl);
            StringBuilder jsBuilder = new StringBuilder();
            InputStream jsStream;
            InputStreamReader reader;
            BufferedReader lineReader;
            String line = null;
            try {
                jsStream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
                reader = new InputStreamReader(jsStream);
                lineReader = new BufferedReader(reader);
                while ((line = lineReader.readLine()) != null) {
                    if (line.contains("sdk_config_template")) {
                        // The placeholder is replaced with the bridge's SDK config string before
                        // the line is added.
                        line = line.replace("sdk_config_template", bridgeApi.getSdkConfig());
                        jsBuilder.append(line).append("\n");
                        continue;
                    }
                    // The marker line itself is never copied. On allowed pages the token functions
                    // take its place; on all other pages it is dropped, so getSDKToken is not
                    // defined there.
                    if (line.contains("//getSDKToken")) {
                        if (shouldInjection) {
                            String jsToken = "NMOJSBridgeCommon.prototype.getSDKTokenCallback = null;\n" +
                                    "        \n" +
                                    "        NMOJSBridgeCommon.prototype.setSdkToken = function (token) {\n" +
                                    "            NMOJSBridgeCommon.prototype.getSDKTokenCallback.success(token);\n" +
                                    "        };\n" +
                                    "        \n" +
                                    "        NMOJSBridgeCommon.prototype.getSDKToken = function (callback) {\n" +
                                    "            NMOJSBridgeCommon.prototype.getSDKTokenCallback = callback;\n" +
                                    "            alert(JSON.stringify({\n" +
                                    "                        \"method\": \"getSDKToken\"\n" +
                                    "                    }));\n" +
                                    "        };\n";
                            jsBuilder.append(jsToken);
                        }
                    } else {
                        jsBuilder.append(line).append("\n");
                    }
                }
                jsStream.close();
            } catch (Exception e) {
                Logger2.logException(e);
            }
            view.evaluateJavascript(jsBuilder.toString(), null);
            Logger2.log(view.getUrl() + "\nload javascript:" + jsBuilder.toString());
        }
        super.onProgressChanged(view, newProgress);
    }

    /**
     * Returns true only on the first progress value at or above 100 after a value below it. For
     * example, the sequence 10, 100, 100, 30, 100 gives false, true, false, false, true.
     */
    private class ProgressTracker {
        final int threshold;
        boolean reported;

        ProgressTracker() {
            threshold = 100;
            reported = false;
        }

        boolean reachedThreshold(int progress) {
            if (progress < threshold) {
                // A progress value below the threshold re-arms the tracker for the next completed
                // load.
                reported = false;
                return false;
            }

            if (reported) {
                return false;
            }

            reported = true;
            return true;
        }

    }
}
