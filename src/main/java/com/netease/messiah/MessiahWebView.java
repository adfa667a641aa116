/*
 * Hosts one embedded WebView inside a dialog and exposes it to native game code through static
 * methods keyed by an integer view tag. The static methods run on the caller's thread, drop calls
 * whose tag is not the current one, and post their work to the UI thread. Page events flow back to
 * native code through the underscore-prefixed wrappers, which go silent while the release flag is
 * set. A page's file-input request opens a chooser offering the gallery and, when possible, the
 * camera, and its result comes back through onActivityResult. The constructor must run before any
 * static method, since they all dereference instance and m_activity without a null check.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

public class MessiahWebView {
    static {
        // Runs when the class is first initialized, so the native methods declared below can be
        // bound before any of them is called.
        System.loadLibrary("Game");
    }

    /**
     * Set by the constructor; every static entry point reads and writes the WebView state through
     * this single object.
     */
    public static MessiahWebView instance;
    /**
     * Host activity: used to post work to the UI thread, to start the chooser and to resolve the
     * capture file's URI.
     */
    public static Activity m_activity;

    /**
     * Handle returned by createWebView, incremented on each creation. Static calls carrying any
     * other tag return at once, so a caller holding an old handle cannot touch the new view.
     */
    public int mViewTag = 0;
    private WebView mWebView = null;
    /**
     * Window that actually displays mView; it is shown, cancelled, resized and dismissed together
     * with the WebView.
     */
    private MessiahWebViewDialog mWebViewDialog = null;
    private View mView = null;
    private ViewGroup mViewGroup = null;
    private Button mBackButton = null;
    /**
     * The back button is shown only when both this flag and mWebViewVis are true.
     */
    private boolean mBackButtonVis = false;
    private boolean mWebViewVis = false;
    /**
     * While true, the underscore wrappers stop forwarding page events to native code; set on every
     * setVisible call.
     */
    private boolean mWebViewRelease = false;
    /**
     * Scheme that marks a URL as a script-to-native callback instead of a navigation; the empty
     * default is never equal to a parsed scheme.
     */
    private String mJSScheme = "";
    private String mUAS = "";
    /**
     * Pending callback from onShowFileChooser; it is answered exactly once in onActivityResult and
     * then cleared.
     */
    private ValueCallback<Uri[]> uploadFiles=null;
    /**
     * Where a camera shot is written, built by initPath; it stays null when no storage directory
     * could be created, which removes the camera option from the chooser.
     */
    private Uri m_captureUri =null;
    private File m_captureFile =null;
    /**
     * Lets onActivityResult tell the chooser result apart from other results the activity
     * receives.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 36865;

    /**
     * Inflates the layout once; later WebViews are added into mViewGroup and the whole mView is
     * handed to the dialog by setWebViewRect.
     */
    public MessiahWebView(Activity activity) {
        m_activity = activity;
        instance = this;
        LayoutInflater inflater = LayoutInflater.from(activity);
        mView = inflater.inflate(R.layout.webview, null);
        mViewGroup = mView.findViewById(R.id.layout);
        mBackButton = mView.findViewById(R.id.button);
        // The button does not navigate itself: it reports whether the page can go back and leaves
        // the choice to native code. It calls didFinishLoading directly, so the release flag does
        // not block this report.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instance.mWebView != null) {
                    if (instance.mWebView.canGoBack()) {
                        MessiahWebView.didFinishLoading(instance.mViewTag, "WebView:canGoBack:true");
                    }
                    else {
                        MessiahWebView.didFinishLoading(instance.mViewTag, "WebView:canGoBack:false");
                    }
                }
            }
        });
        // mBackButtonVis is still false here, so the button starts hidden.
        mBackButton.setVisibility(mBackButtonVis ? View.VISIBLE : View.GONE);
    }

    /**
     * Only logs when no instance exists; callers still receive null.
     */
    public static MessiahWebView getInstance() {
        if (instance == null) {
            Log.e("MessiahWebView", "instance is null");
        }

        return instance;
    }

    /**
     * Registers this class with the native side; needs the library loaded by the static block.
     */
    public void initialize() {
        NativeRegisterClass();
    }

    /**
     * Only handles back events if mWebView is visible and available.
     * Returns false if it isn't given that Android will handle them.
     */
    public boolean handleBackPressed() {
        // Like the button, it reports the back state to native code instead of calling goBack, and
        // it consumes the key only while a visible view exists.
        if (mWebView != null && mWebViewVis) {
            MessiahWebView._didFinishLoading(mViewTag, mWebView.canGoBack() ? "WebView:canGoBack:true" : "WebView:canGoBack:false");
            return true;
        }
        return false;
    }

    /**
     * Must run after the constructor, since it writes into instance and reads m_activity. dirPath
     * is used only below Android R; from R onward the public Pictures directory is used instead.
     */
    public static void initPath(String dirPath) {
        File out = null;
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
            out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }else{
            String savePathDir = dirPath +"/LocalData/capture_img";
            out = new File(savePathDir);
        }
        // mkdirs may fail without throwing, so existence is checked again and out is cleared on
        // failure.
        if (!out.exists()) {
            out.mkdirs();
            if (!out.exists()) {
                out = null;
            }
        }

        // A cache directory that cannot be created also clears out, so no capture URI is
        // published.
        if(!m_activity.getCacheDir().exists()){
            m_activity.getCacheDir().mkdirs();
            if(!m_activity.getCacheDir().exists())
            {
                out = null;
            }
        }

        // When out is null, m_captureFile and m_captureUri keep their previous values, which are
        // null on first use.
        if (out != null) {
            instance.m_captureFile =new File(out,"messiah_capture.jpg");
            // From N onward a content URI from FileProvider, whose authority is the package name
            // plus ".provider", is handed to the camera app; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                instance.m_captureUri = FileProvider.getUriForFile(m_activity.getApplicationContext(), m_activity.getPackageName()+".provider", instance.m_captureFile);
            }else {
                instance.m_captureUri = Uri.fromFile(instance.m_captureFile);
            }
        }
    }

    /**
     * Returns false while released; otherwise returns the negation of the native answer, so native
     * true yields false here. The other wrappers below only suppress the native call while
     * released.
     */
    public static boolean _shouldStartLoading(int viewTag, String url) {
        if (instance.mWebViewRelease)
            return false;
        else
            return !shouldStartLoading(viewTag, url);
    }

    public static void _onJsCallback(int viewTag, String url) {
        if (instance.mWebViewRelease)
            return;
        else
            onJsCallback(viewTag, url);
    }

    public static void _didFinishLoading(int viewTag, String url) {
        if (instance.mWebViewRelease)
            return;
        else
            didFinishLoading(viewTag, url);
    }

    public static void _didFailLoading(int viewTag, String url) {
        if (instance.mWebViewRelease)
            return;
        else
            didFailLoading(viewTag, url);
    }

    public static void setBackgroundColor(int viewTag, int color) {
    }

    public static void setBackgroundTransparent(int viewTag) {
    }

    /**
     * Implemented in the Game library. The callbacks are reached through the underscore wrappers
     * above, except the back-state reports made by the button.
     */
    public static native void NativeRegisterClass();
    private static native void onTouch(int type, int pointerId, float x, float y);
    private static native void onJsCallback(int viewTag, String url);
    private static native boolean shouldStartLoading(int viewTag, String url);
    private static native void didFinishLoading(int viewTag, String url);
    private static native void didFailLoading(int viewTag, String url);

    /**
     * Returns the new tag at once, before the UI-thread runnable has built the view, so calls made
     * right after may find mWebView still null and do nothing. First call: tag 0 is removed (a
     * no-op), the tag becomes 1, and 1 is returned.
     */
    public static int createWebView(String userAgentString) {
        // The tag check in removeWebView runs before the increment, so it matches; its teardown is
        // queued on the UI thread ahead of the creation runnable below.
        removeWebView(instance.mViewTag);
        instance.mViewTag++;
        instance.mUAS = userAgentString;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.mWebViewDialog = new MessiahWebViewDialog(m_activity);
                instance.mWebView = new WebView(instance.mView.getContext()) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        // Only the first pointer's id and coordinates are sent. DOWN maps to 0,
                        // MOVE to 1, and both UP and CANCEL to 2; other actions send nothing.
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        float x = event.getX();
                        float y = event.getY();
                        int id = event.getPointerId(0);

                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                onTouch(0, id, x, y);
                                break;
                            case MotionEvent.ACTION_UP:
                                onTouch(2, id, x, y);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                onTouch(1, id, x, y);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                onTouch(2, id, x, y);
                                break;
                            default:
                                break;
                        }
                        // The event still goes to the WebView, so the page reacts to touches as
                        // usual after native code has seen them.
                        return super.onTouchEvent(event);
                    }
                };
                instance.mWebView.setFocusable(true);
                instance.mWebView.setFocusableInTouchMode(true);
                instance.mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                instance.mWebView.getSettings().setSupportZoom(false);
                instance.mWebView.getSettings().setDomStorageEnabled(true);
                // The given string is appended to the default agent with "; " unless it already
                // appears. With a default of "A" and "B" given, the agent becomes "A; B"; an empty
                // or null string leaves the default as it is.
                if (instance.mUAS != null && !instance.mUAS.isEmpty()) {
                    Log.d("SingleWebViewClient", "setUserAgentString: " + instance.mUAS);
                    String curUAS = instance.mWebView.getSettings().getUserAgentString();
                    if (null != curUAS) {
                        if (!curUAS.contains(instance.mUAS)) {
                            instance.mWebView.getSettings().setUserAgentString(curUAS + "; " + instance.mUAS);
                        }
                    } else {
                        instance.mWebView.getSettings().setUserAgentString(instance.mUAS);
                    }
                }
                instance.mWebView.getSettings().setJavaScriptEnabled(true);
                // Page script can call the JsObject methods under the name "$CallbackInterface".
                instance.mWebView.addJavascriptInterface(new JsObject(), "$CallbackInterface");

                instance.mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                // WebView timers are process-wide, and removeWebView pauses them, so a new view
                // must resume them or its page scripts stay frozen.
                instance.mWebView.resumeTimers();

                instance.mWebView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down half of BACK is handled, so one press is reported
                        // once.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
                            return instance.handleBackPressed();

                        return false;
                    }
                });

                instance.mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        final String urlString = request.getUrl().toString();
                        Log.d("WebView", "shouldOverrideUrlLoading: " + urlString);

                        // File and javascript: URLs always load in place without asking native
                        // code; evaluateJS relies on the javascript: pass-through.
                        if (urlString.startsWith("file://")) {
                            return false;
                        }

                        if (urlString.startsWith("javascript:")) {
                            return false;
                        }

                        URI uri = null;

                        try {
                            uri = URI.create(urlString);
                            Log.d("WebView", "shouldOverrideUrlLoading: " + uri.getScheme());
                            // A URL in the callback scheme is sent to native code and never
                            // loaded. Any exception here, including a URL with no scheme, is
                            // logged, and the URL falls through to the native check.
                            if (uri.getScheme().equals(instance.mJSScheme)) {
                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _onJsCallback(instance.mViewTag, urlString);
                                    }
                                });

                                return true;
                            }
                        } catch (Exception e) {
                            Log.e("SingleWebViewClient", "Failed to create URI from url");
                        }

                        // The worker receives the latch and the one-element array so that it can
                        // write its decision back. This callback runs on the UI thread, where
                        // runOnUiThread runs the worker immediately instead of queueing it.
                        boolean[] allowLoad = {true};
                        CountDownLatch latch = new CountDownLatch(1);
                        m_activity.runOnUiThread(new ShouldStartLoadingWorker(latch, allowLoad, 0, urlString));

                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            Log.e("SingleWebViewClient", "shouldOverrideUrlLoading is failed");
                            // return default value
                        }

                        // Stays true, meaning the WebView's own loading is cancelled, if the wait
                        // is interrupted before the worker writes a value.
                        return allowLoad[0];
                    }

                    @Override
                    public void onPageFinished(WebView view, final String url) {
                        super.onPageFinished(view, url);
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _didFinishLoading(instance.mViewTag, url);
                            }
                        });
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _didFailLoading(instance.mViewTag, failingUrl);
                            }
                        });
                    }
                });

                instance.mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,WebChromeClient.FileChooserParams fileChooserParams) {
                        instance.uploadFiles = filePathCallback;
                        instance.openCustomServiceProcess();
                        return true;
                    }
                });

                instance.mWebView.requestFocus();
                instance.mViewGroup.addView(instance.mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

        return instance.mViewTag;
    }

    /**
     * Builds a chooser whose main target is an image picker; a camera intent is added as an extra
     * choice.
     */
    private void openCustomServiceProcess() {
        Intent intentCam = new Intent("android.media.action.IMAGE_CAPTURE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentCam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A camera app with no capture URI drops the camera entry, because the result could not be
        // located afterwards.
        if (intentCam.resolveActivity(m_activity.getPackageManager()) != null) {
            if (instance.m_captureUri!=null) {
                intentCam.putExtra(MediaStore.EXTRA_OUTPUT, instance.m_captureUri);
            }else{
                intentCam = null;
            }
        }

        // OPENABLE limits the picker to content that can be opened as a stream, and the type
        // limits it to images.
        Intent intentFile = new Intent("android.intent.action.GET_CONTENT");
        intentFile.addCategory("android.intent.category.OPENABLE");
        intentFile.setType("image/*");

        Intent[] cameraIntents;

        if (intentCam != null) {
            cameraIntents = new Intent[]{intentCam};
        }else{
            cameraIntents = new Intent[]{};
        }

        // EXTRA_INITIAL_INTENTS lists the camera entry ahead of the picker targets; an empty array
        // leaves only the picker.
        Intent chooser = new Intent("android.intent.action.CHOOSER");
        chooser.putExtra(Intent.EXTRA_INTENT, intentFile);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
        m_activity.startActivityForResult(chooser, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Must be forwarded from the activity. It returns true only for the chooser's request code, so
     * the caller can stop dispatching that result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.e("MessiahWebView", String.format("onActivityResult: %d, %d", requestCode, resultCode));

        if (requestCode == INPUT_FILE_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if(uploadFiles != null)
                {
                    // A camera shot written through EXTRA_OUTPUT comes back with no data, so the
                    // capture URI is sent instead; a picked image arrives as the intent's data.
                    Uri result = (intent == null || intent.getData() == null ? m_captureUri : intent.getData());
                    Log.e("MessiahWebView", "onReceiveValue");
                    uploadFiles.onReceiveValue(new Uri[]{result});
                    uploadFiles = null;
                }
            }
            else if (uploadFiles != null)
            {
                // Cancelling still answers the page, with an empty array, which ends its pending
                // file request.
                uploadFiles.onReceiveValue(new Uri[0]);
                uploadFiles = null;
            }

            return true;
        }

        return false;
    }

    /**
     * Teardown runs only when a view exists. The view is detached from its parent before destroy,
     * and the shared timers are paused, which createWebView later undoes.
     */
    public static void removeWebView(int viewTag) {
        if (instance.mViewTag != viewTag)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mViewGroup.removeAllViews();
                    instance.mWebView.clearHistory();
                    instance.mWebView.clearCache(true);
                    instance.mWebView.onPause();
                    instance.mWebView.removeAllViews();
                    instance.mWebView.destroyDrawingCache();
                    instance.mWebView.pauseTimers();
                    instance.mWebView.destroy();

                    // The dialog is dismissed and dropped here, so the next createWebView builds a
                    // new one.
                    instance.mWebView = null;
                    instance.mWebViewVis = false;
                    ViewGroup parent = (ViewGroup) instance.mView.getParent();
                    if (parent != null) {
                        parent.removeView(instance.mView);
                    }
                    instance.mWebViewDialog.dismiss();
                    instance.mWebViewDialog = null;
                }
            }
        });
    }

    /**
     * The release flag is stored on every call, but the dialog, view and button change only when
     * visibility actually flips.
     */
    public static void setVisible(int viewTag, final boolean visible, final boolean release) {
        if (instance.mViewTag != viewTag)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.mWebViewRelease = release;

                if (instance.mWebViewVis != visible) {
                    instance.mWebViewVis = visible;

                    if ((instance.mWebView != null)) {
                        if (visible)
                            instance.mWebViewDialog.show();
                        else
                            instance.mWebViewDialog.cancel();

                        instance.mWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        if (visible) {
                            instance.mWebView.resumeTimers();
                        }
                        if (visible) {
                            // Focus is requested again after 500 ms, and only if the view still
                            // exists and is still visible by then, because it may have been
                            // removed or hidden in between.
                            instance.mWebView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (instance.mWebView != null && instance.mWebViewVis) {
                                        instance.mWebView.requestFocus();
                                    }
                                }
                            }, 500);
                        }
                        // The button follows both flags, so hiding the view always hides the
                        // button.
                        instance.mBackButton.setVisibility(instance.mBackButtonVis && instance.mWebViewVis ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Takes no tag. It restores only a view that was visible, reapplying the dialog, visibility,
     * timers, focus and button without changing any flag.
     */
    public static void leaveInactive() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null && instance.mWebViewVis) {
                    instance.mWebViewDialog.show();
                    instance.mWebView.setVisibility(View.VISIBLE);
                    instance.mWebView.resumeTimers();
                    instance.mWebView.requestFocus();
                    instance.mBackButton.setVisibility(instance.mBackButtonVis ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The flag is stored even without a view; it takes effect on the next visibility change.
     */
    public static void setBackButtonVisible(int viewTag, final boolean visible) {
        if (instance.mViewTag != viewTag)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.mBackButtonVis = visible;
                if ((instance.mWebView != null)) {
                    instance.mBackButton.setVisibility((instance.mBackButtonVis && instance.mWebViewVis) ? View.VISIBLE : View.GONE);
                }
            }
        });
    }


    public static void setOpacityWebView(int viewTag, final float opacity) {
        if (instance.mViewTag != viewTag)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView == null)
                    return;
                try {
                    // Opacity in the range 0 to 1 becomes the alpha byte over white. For example,
                    // 0.5 gives 127, so the colour is 0x7FFFFFFF; 1.0 gives 0xFFFFFFFF, which is
                    // fully opaque.
                    int alpha=(int)(opacity*255)<<24;
                    instance.mWebView.setBackgroundColor(alpha|0x00FFFFFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void setWebViewRect(int viewTag, final int left, final int top, final int maxWidth, final int maxHeight) {
        if (instance.mViewTag != viewTag)
            return;

        // A zero or negative size hides the view and stops here; a positive size makes it visible
        // before it is resized.
        setVisible(viewTag, maxWidth > 0 && maxHeight > 0, false);
        if(maxWidth <= 0 ||  maxHeight <= 0 )
        {
            return;
        }
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebViewDialog.setContentView(instance.mView, left, top, maxWidth, maxHeight);

                    int backButtonMaxWidth = 139;
                    double curMaxWidth = maxWidth;

                    // 按照设计方要求如果按钮原区域的宽高比大于这个值，那么取原区域的高度适配这个宽高比，反之取宽度适配；
                    double BUTTON_ORIG_AREA_RATIO = 1334.0 / 750.0;
                    // For a 2400x1080 area the ratio is 2.22, which is wider than 1334/750, so the
                    // width used is 1080*1334/750, about 1921.
                    double CUR_AREA_RATIO = maxWidth / (double) maxHeight;
                    if (CUR_AREA_RATIO > BUTTON_ORIG_AREA_RATIO) {
                        curMaxWidth = maxHeight * 1334.0 / 750.0;
                    }

                    // Continuing the example, 1921/1334*139 gives a width of 200, and 200/139*92
                    // gives a height of 132. A 1334x750 area gives exactly 139 by 92.
                    int backButtonWidth = (int) (curMaxWidth / 1334.0 * backButtonMaxWidth);
                    int backButtonHeight = (int) (backButtonWidth / (double) backButtonMaxWidth * 92.0);
                    instance.mBackButton.getLayoutParams().width = backButtonWidth;
                    instance.mBackButton.getLayoutParams().height = backButtonHeight;
                }
            }
        });
    }

    /**
     * Written on the UI thread, where shouldOverrideUrlLoading reads it; null becomes the empty
     * string, which matches no scheme.
     */
    public static void setJavascriptInterfaceScheme(int viewTag, final String scheme) {
        if (instance.mViewTag != viewTag)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.mJSScheme = (scheme == null ? "" : scheme);
            }
        });
    }

    public static void loadHTMLString(int viewTag, final String string, final String baseUrl) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    // Null MIME type and encoding let the WebView use its defaults, which treat
                    // the string as HTML.
                    instance.mWebView.loadDataWithBaseURL(baseUrl, string, null, null, null);
                }
            }
        });
    }

    public static void loadUrl(int viewTag, final String url, final boolean cleanCachedData) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    // The cache mode stays in the settings, so LOAD_NO_CACHE also applies to later
                    // loads until another loadUrl call resets it.
                    instance.mWebView.getSettings().setCacheMode(cleanCachedData ? WebSettings.LOAD_NO_CACHE
                            : WebSettings.LOAD_DEFAULT);
                    instance.mWebView.loadUrl(url);
                }
            }
        });
    }

    //加载本地文件
    public static void loadFile(int viewTag, final String fileUrl) {

        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.loadUrl(fileUrl);
                }
            }
        });
    }

    public static void stopLoading(int viewTag) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.stopLoading();
                }
            }
        });
    }

    public static void syncCookie(int viewTag, final String name, final String value, final String tagDomain, final String tagPath) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView == null) {
                    return;
                }
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Writes three separate cookie strings against the same URL, tagDomain; flush then
                // writes the cookie store to disk.
                cookieManager.setCookie(tagDomain, name + "=" + value);
                cookieManager.setCookie(tagDomain, "Domain=" + tagDomain);
                cookieManager.setCookie(tagDomain, "Path=" + tagPath);
                cookieManager.flush();
            }
        });
    }

    public static void reload(int viewTag) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.reload();
                }
            }
        });
    }

    public static void goBack(int viewTag) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.goBack();
                }
            }
        });
    }

    /**
     * Unlike the other methods, it reads the view directly on the calling thread instead of
     * posting to the UI thread; a stale tag or a missing view gives false.
     */
    public static boolean canGoBack(int viewTag) {
        if (instance.mViewTag != viewTag)
            return false;

        return instance.mWebView != null ? instance.mWebView.canGoBack() : false;
    }

    public static void goForward(int viewTag) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.goForward();
                }
            }
        });
    }

    public static boolean canGoForward(int viewTag) {
        if (instance.mViewTag != viewTag)
            return false;

        return instance.mWebView != null ? instance.mWebView.canGoForward() : false;
    }

    /**
     * The script runs by loading a javascript: URL, which shouldOverrideUrlLoading always lets
     * through.
     */
    public static void evaluateJS(int viewTag, final String js) {
        if (instance.mViewTag != viewTag)
            return;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    /**
     * Only zoom support is switched; no other scaling setting is changed.
     */
    public static void setScalesPageToFit(int viewTag, boolean scalesPageToFit) {
        if (instance.mViewTag != viewTag)
            return;
        final boolean scales = scalesPageToFit;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mWebView != null) {
                    instance.mWebView.getSettings().setSupportZoom(scales);
                }
            }
        });
    }

    /**
     * Reflects the last release value passed to setVisible; it is false before the first call.
     */
    public boolean isWebViewRelease() {
        return mWebViewRelease;
    }
}
