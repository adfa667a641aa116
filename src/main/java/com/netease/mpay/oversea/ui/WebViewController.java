/*
 * Hosts an SDK web page inside an Activity. createView inflates the layout, wires the title-bar
 * buttons and registers the WebViewEx with this object as its listener. showWebView then clears
 * cookies and loads the URL set earlier by setStartUrl. Page events drive the progress bar, the
 * title and whether back and close are visible. JavaScript-bridge calls are either answered by
 * loading a javascript: URL back into the page or forwarded to the WebViewCallback2. release or
 * destroyWebView tears down the web view, the content view and the loader once the host is done.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.ActionException;
import com.netease.mpay.oversea.AlertType;
import com.netease.mpay.oversea.ServerErrorException;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.TransferCodeSaver;
import com.netease.mpay.oversea.LoginInfo;
import com.netease.mpay.oversea.LoginInfo2;
import com.netease.mpay.oversea.LoginQuest;
import com.netease.mpay.oversea.ApiRequest2;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.PosterRenderer;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SdkUtils;
import com.netease.mpay.oversea.ClipboardUtils;
import com.netease.mpay.oversea.ImageSaver;
import com.netease.mpay.oversea.UiUtils;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class WebViewController implements WebViewExListener {

    private Activity activity;
    protected WebViewCallback2 callback;
    /**
     * Current login, read from the login store in createView; it supplies the uid and token handed
     * to the page and the minor-check flag that blocks saving the transfer code.
     */
    protected LoginInfo accountInfo;

    /**
     * When true, the back button stays visible on the first page; when false, it appears only
     * after the page has navigated away from firstPage.
     */
    private boolean showBackButton;
    protected WebViewEx webView;
    protected View contentView;
    protected ProgressBar progressBar;
    private ImageView backButton, closeButton;
    protected TextView titleView;
    private View titleBar;
    public boolean enableDebug;

    private String startUrl;
    /**
     * URL of the first page that finished loading; goBackIfPossible never goes back past it, and
     * the back button clears it when it closes the window.
     */
    private String firstPage;
    private String pageTitle;
    /**
     * Released and cleared by release and destroyWebView; nothing in this class assigns it.
     */
    protected SecurityGuard loader;

    /**
     * Last progress value acted on; it is reset to 0 at each page start so the first report for a
     * new page is not skipped as a repeat.
     */
    private int progress = 0;

    //webview禁用硬件加速
    private void disableHardwareLayer() {
        // The layer type is switched only on API 27 and above; older devices keep whatever layer
        // type the view already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (null != webView) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    //webview启用硬件加速
    private void enableHardwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (null != webView) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    /**
     * Hides the content behind the spinner and reports code 10001 with the generic login-error
     * text as a toast; bridge handlers use it when the web view is already gone.
     */
    private void notifyLoginError() {
        showLoadingState();
        if (callback != null) {
            callback.onError2(10001, new ErrorInfo(10001,
                    PluginHelper.getString(activity, R.string.netease_mpay_oversea__user_center_login_error),
                    AlertType.TOAST, null, null));
        }
    }

    public interface WebViewCallback2 {
        void onLogin(String extraJson, LoginInfo2 loginInfo);

        void onVerify(String extraJson);

        void onPNLogin(String extraJson);

        void onSetSpwd(String extraJson);

        void onClose();

        void onError2(int code, ErrorInfo errorInfo);

        void postMsgToNative(String json);
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public WebViewController(Activity activity) {
        this(activity, true, true);
    }

    public WebViewController(Activity activity, boolean enableDebug) {
        this(activity, true, enableDebug);
    }

    public WebViewController(Activity activity, boolean showBackButton, boolean enableDebug) {
        this.activity = activity;
        this.showBackButton = showBackButton;
        this.enableDebug = enableDebug;

    }

    public WebViewController setCallback(WebViewCallback2 callback) {
        this.callback = callback;
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Must run before showWebView and before any listener callback, since those use the views it
     * looks up. Title-bar views are optional in the layout, but the web view is not: a layout
     * without it throws at setFocusable. The content view starts GONE and appears only in
     * showWebView.
     */
    public View createView(int layoutID, ViewGroup root) {

        AccountInfoRequest request = new AccountInfoRequest(activity,
                SdkContext.getInstance().getGameId());
        accountInfo = request.getLoginStore().getCurrentLogin();

        contentView = activity.getLayoutInflater().inflate(layoutID, root, false);
        // Mirrors the whole page layout when the SDK settings ask for right-to-left.
        if (SdkContext.getSettings().isRtl()) {
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        progressBar = (ProgressBar) contentView.findViewById(R.id.netease_mpay_oversea__loading);
        titleBar = contentView.findViewById(R.id.netease_mpay_oversea__web_title_bar);

        titleView = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__title_bar_title);

        if (titleView != null) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setText("");
        }

        backButton = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        if (backButton != null) {
            backButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // With no history beyond firstPage, back closes the window instead; firstPage
                    // is cleared so the next finished page becomes the new first page.
                    if (!goBackIfPossible()) {
                        v.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
                        firstPage = null;
                        notifyClose();
                    }
                }
            });
            backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        }

        ImageView reloadButton = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__title_bar_refresh);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    reload();
                }
            });
        }

        closeButton = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__title_bar_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    notifyClose();
                }
            });
        }

        webView = ((WebViewEx) contentView.findViewById(R.id.netease_mpay_oversea__webview));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        boolean landscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        // Registers the JS bridge with the whitelist from the user store and this object as
        // listener, so calls from the page arrive in the WebViewExListener methods below.
        webView.registered(activity, PluginHelper.getAssets2(), new Config(landscape, "a3.19.1",
                        SdkContext.getInstance().isDebug(), enableDebug),
                SdkContext.getUserStore().getJsBridgeWhitelist(), this);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        contentView.setVisibility(View.GONE);
        return contentView;
    }

    /**
     * Removes all cookies, including session cookies, and flushes the store; failures are only
     * logged, so loading still goes ahead.
     */
    protected void clearCookies() {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            Logger2.log(e);
        }
    }

    @Override
    public void closeWindow() {
        notifyClose();
    }

    public void notifyClose() {
        if (callback != null) {
            callback.onClose();
        }
    }

    @Override
    public void openLinkInNativeBrowser(String url) {
        UiUtils.openUrlExternally(activity, url);
    }

    @Override
    public final void onReady() {
        Logger2.debug("onReady");

    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Software rendering is used while the page loads and is switched back to hardware in
        // onPageFinished.
        progress = 0;
        disableHardwareLayer();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        enableHardwareLayer();
        // Example: page A finishes first, so firstPage becomes A and close is hidden; after moving
        // to B, close (and back, if hidden by default) become visible; on returning to A they are
        // hidden again.
        if (TextUtils.isEmpty(firstPage) || firstPage.equals(url)) {
            firstPage = url;
            if (null != closeButton) {
                closeButton.setVisibility(View.GONE);
            }
            if (null != backButton && !showBackButton) {
                backButton.setVisibility(View.GONE);
            }
        } else {
            if (null != backButton && !showBackButton) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (null != closeButton) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProgress(int newProgress) {
        Logger2.debug("onProgress " + newProgress);

        if (null == progressBar || newProgress == progress) {
            return;
        }

        // A value of 80 or more hides the spinner before loading completes; a later lower value,
        // such as a new page starting at 10, shows it again.
        if (newProgress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        progress = newProgress;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        WebViewCallback2 callback;

        // QUIC protocol errors and cleartext-not-permitted errors are ignored; every other error
        // is reported with the WebView error code and an ErrorInfo code of 10003.
        if (description.equals("net::ERR_QUIC_PROTOCOL_ERROR") ||
                description.equalsIgnoreCase("net::ERR_CLEARTEXT_NOT_PERMITTED")) {

        } else if ((callback = this.callback) != null) {
            callback.onError2(errorCode, new ErrorInfo(10003, description));
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logger2.debug("onReceivedTitle:" + title);
        // Empty titles and titles longer than 32 characters are ignored, so the previous title
        // stays in place.
        if (!TextUtils.isEmpty(title) && title.length() <= 32) {
            pageTitle = title;
            if (null != titleView) {
                titleView.setText(UiUtils.sanitizeUrl(title));
            }
            if (null != titleBar) {
                titleBar.postInvalidate();
            }
        }
    }

    /**
     * The content is made INVISIBLE rather than GONE, so it keeps its layout space while the
     * spinner shows.
     */
    public void showLoadingState() {
        if (null != contentView) {
            contentView.setVisibility(View.INVISIBLE);
        }

        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPNLogin(String extraJson) {
        WebViewCallback2 callback;
        if (null != (callback = this.callback)) {
            callback.onPNLogin(extraJson);
        }
    }

    @Override
    public void onUserLogin(String extraJson) {
        Logger2.debug("onUserLogin:" + extraJson);
        // A payload that parses as login info is passed on directly. Otherwise it is treated as an
        // API result: the extracted data is parsed again, and an ActionException is reported as an
        // error. An empty result leads to neither a login nor an error, but the loading state is
        // shown in every case.
        LoginInfo2 loginInfo = LoginQuest.parse(extraJson);
        showLoadingState();
        if (loginInfo == null) {

            String addition = null;
            try {
                addition = ApiRequest2.parseResult(activity, extraJson);
            } catch (ActionException e) {
                if (callback != null) {
                    callback.onError2(e.code, e.getResult());
                }
            }
            if (!TextUtils.isEmpty(addition)) {
                // The callback gets the raw JSON from the page, not the extracted addition,
                // together with the reparsed info.
                LoginInfo2 loginInfo2 = LoginQuest.parse(addition);
                if (callback != null) {
                    callback.onLogin(extraJson, loginInfo2);
                }
            }
        } else {
            if (callback != null) {
                callback.onLogin(extraJson, loginInfo);
            }
        }
    }

    @Override
    public void onSetSpwd(String extraJson) {
        WebViewCallback2 callback;
        if (null != (callback = this.callback)) {
            callback.onSetSpwd(extraJson);
        }
    }

    @Override
    public void onVerify(String extraJson) {
        WebViewCallback2 callback;
        if (null != (callback = this.callback)) {
            callback.onVerify(extraJson);
        }
    }

    @Override
    public final void alert(String message) {
        ConfirmDialog.DialogBuilder.create(activity,
                message, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure),
                null).show();
    }

    @Override
    public final void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int errorCode, String extraStr) {
        Logger2.debug("onError:\ncode:" + errorCode + "\nextraStr:" + extraStr);
        // The message comes from the msg field when extraStr is JSON. An empty extraStr uses the
        // generic login-error string. Any other non-JSON text leaves the message empty and json
        // null.
        String message = "";
        JSONObject json = null;
        try {
            json = new JSONObject(extraStr);
            message = json.optString("msg");
        } catch (Exception exception) {
        }

        if (TextUtils.isEmpty(extraStr)) {
            message = PluginHelper.getString(activity, R.string.netease_mpay_oversea__user_center_login_error);
        }

        // Code 100 also logs the current account out of the local login store before the error is
        // reported.
        if (errorCode == 100) {
            AccountInfoRequest request = new AccountInfoRequest(activity,
                    SdkContext.getInstance().getGameId());
            request.getLoginStore().logout();
        }

        // The callback receives the raw errorCode, while the ErrorInfo carries the code mapped by
        // ServerErrorException.fromCode.
        ErrorInfo result = new ErrorInfo(ServerErrorException.fromCode(errorCode), message).withJson(json);
        if (null != contentView) {
            contentView.setVisibility(View.INVISIBLE);
        }
        WebViewCallback2 callback;
        if (null != (callback = this.callback)) {

            callback.onError2(errorCode, result);
        }
    }

    /**
     * Returns true only when it actually navigated: the web view has history, its URL is known,
     * and firstPage is set and differs from that URL. The soft keyboard is hidden in every case.
     */
    public boolean goBackIfPossible() {

        UiUtils.hideSoftInput(activity);
        if (null != webView && webView.canGoBack()) {
            String pageUrl = webView.getUrl();
            Logger2.debug("url:" + pageUrl + ", mFirstPage:" + firstPage);
            if (null != pageUrl) {
                if (null != firstPage && !pageUrl.equals(firstPage)) {
                    webView.goBack();
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * The loader is cleared here first, so the loader check inside destroyWebView finds nothing
     * left to release.
     */
    public synchronized void release() {
        if (null != loader) {
            loader.release();
            loader = null;
        }
        destroyWebView();
    }

    public void reload() {
        if (null != webView) {
            webView.reload();
        }
    }

    /**
     * After this the view fields are null, so later bridge handlers that check webView fall back
     * to notifyLoginError.
     */
    protected final void destroyWebView() {
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        if (null != contentView) {
            // Detaches the content view so the host layout no longer holds it.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (null != parent) {
                parent.removeView(contentView);
            }
            contentView = null;

        }
        if (null != loader) {
            loader.release();
            loader = null;
        }
    }

    public void requestWebFocus() {
        if (null != webView) {
            if (!webView.hasFocus() && webView.hasFocusable()) {
                webView.requestFocus();
            }
        }
    }

    /**
     * Cookies are cleared before every load, so the page never sees cookies from an earlier
     * session; startUrl must have been set before this is called.
     */
    public void showWebView() {
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }

        clearCookies();

        if (null != contentView) {
            contentView.setVisibility(View.VISIBLE);
        }
        if (null != webView) {
            webView.loadUrl(startUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL that starts with a whitelisted prefix is handed to the system as a VIEW intent,
        // and true stops the web view from loading it. Only the first matching prefix is tried; if
        // no activity can open the URL, false lets the web view load it itself.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        ArrayList<String> skippingHosts = (ArrayList<String>) SdkContext.getUserStore().getUrlSchemeWhitelist();
        for (int i = 0, size = skippingHosts.size(); i < size; i++) {
            String skippingHost = skippingHosts.get(i);
            if (url.startsWith(skippingHost)) {
                Logger2.debug("jump to " + skippingHost);
                try {
                    Intent jumpIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    activity.startActivity(jumpIntent);
                    return true;
                } catch (Exception e) {
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Starts as a failure with a null path, which every early return in takeScreenshot relies on.
     */
    private static class ScreenshotResult {
        boolean success;
        String path;

        public ScreenshotResult() {

        }
    }

    @Override
    public void saveToClipboard(String copyText) {
        boolean success = ClipboardUtils.copyText(activity, copyText);
        // Reports the copy result to the page as a boolean literal inside a javascript: URL.
        String url = "javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + (success ? true : false) + ");";

        webView.loadUrl(url);
    }

    @Override
    public void screenShot() {
        ScreenshotResult result = takeScreenshot(webView);
        Logger2.debug("screenshot:" + result.success + ",path = " + result.path);
        if (null != webView) {
            // The path is null on failure, so string concatenation places the text null inside the
            // quotes sent to the page.
            webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus(" + result.success + ", \"" + result.path + "\");");
        } else {
            notifyLoginError();
        }
    }

    /**
     * Replaces slashes and spaces with underscores so the name cannot create subdirectories; for
     * example "My Game/1_123.png" becomes "My_Game_1_123.png". A null name becomes the current
     * time in milliseconds.
     */
    private String sanitizeFileName(String fileName) {
        if (null == fileName) {
            fileName = "" + System.currentTimeMillis();
        }

        if (fileName.contains("/")) {
            fileName = fileName.replace("/", "_");
        }

        if (fileName.contains(" ")) {
            fileName = fileName.replace(" ", "_");
        }
        return fileName;
    }

    private ScreenshotResult takeScreenshot(WebView webView) {
        ScreenshotResult result = new ScreenshotResult();
        // Returns the default failure when the activity is finishing, storage is not writable, or
        // the DCIM/Camera directory cannot be created.
        if (null == activity || activity.isFinishing()) {
            return result;
        }

        if (!SdkUtils.canWriteExternalStorage(activity)) {
            return result;
        }

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!directory.exists() && !directory.mkdirs()) {
            return result;
        }

        // Draws the web view's current content at its on-screen size in RGB_565; the finally block
        // recycles the bitmap whatever the outcome.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);

        try {
            String channelName = SdkContext.getInstance().getActivityHelper().getName();
            String timeStamp = SdkUtils.getTimestamp();
            String fileName = channelName + "_" + timeStamp + ".png";
            fileName = sanitizeFileName(fileName);
            File file = new File(directory, fileName);
            Logger2.debug("screenshot:" + file.getName());
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();

            fileName = file.getAbsolutePath();
            // Asks the media scanner to index the new file so it shows up in the gallery.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
            result.success = true;
            result.path = fileName;

        } catch (Exception e) {
            result.success = false;
            result.path = null;

        } finally {
            if (null != bitmap) {
                bitmap.recycle();
            }
        }
        return result;

    }

    @Override
    public void saveMigrateCode(String transferCode) {
        String channelName = SdkContext.getInstance().getActivityHelper().getName();
        String timeStamp = SdkUtils.getTimestamp();
        String fileName = channelName + "_" + timeStamp + ".png";
        String successUrl;
        if (!SdkUtils.canWriteExternalStorage(activity) || (accountInfo != null && accountInfo.hasMinorCheck())) {
            successUrl = "javascript:NMOJSBridgeCommon.prototype.setSavedStatus(false, " + "\"" + fileName + "\"" + ");";
            webView.loadUrl(successUrl);
        } else {
            String saveDirectory = ImageSaver.getCameraDirectory();
            String filePath = new File(saveDirectory, fileName).getAbsolutePath();
            String uid = "";
            LoginInfo accountInfo = this.accountInfo;
            if (accountInfo != null) {
                uid = accountInfo.uid;
            }

            String appname = channelName;
            // Localizes the app-name suffix, falling back to the channel name.
            appname = SdkUtils.getLocalizedStringWithDefault(activity, R.string.netease_mpay_oversea__login_inherit_suffix, appname);
            Logger2.debug("saveMigrateCode:" + appname);
            TransferCodeSaver saver = new TransferCodeSaver(fileName, saveDirectory,
                    new PosterRenderer(transferCode, uid, appname));
            saver.execute();
            successUrl = "javascript:NMOJSBridgeCommon.prototype.setSavedStatus(true" + ", " + "\"" + filePath + "\"" + ");";
            if (null != webView) {
                webView.loadUrl(successUrl);
            } else {
                notifyLoginError();
            }
        }
    }

    @Override
    public void getSDKToken() {
        // Sends the stored token to the page, or an empty string when there is no login or no
        // token.
        String loginToken = "";
        LoginInfo loginInfo = accountInfo;
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.token)) {
            loginToken = accountInfo.token;
        }
        String url = "javascript:NMOJSBridge.Common.setSdkToken(" + "\"" + loginToken + "\"" + ");";
        Logger2.debug("getSDKToken");
        if (null != webView) {
            webView.loadUrl(url);
        } else {
            notifyLoginError();
        }
    }

    @Override
    public void postMsgToNative(String msg) {
        // Passes the page's message through unchanged; without a callback it is dropped.
        if (null != callback) {
            callback.postMsgToNative(msg);
        }
    }

}
