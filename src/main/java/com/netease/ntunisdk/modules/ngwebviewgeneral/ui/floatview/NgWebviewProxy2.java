package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.NgwebviewProxy2Callback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallbackAdapter;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallbackOfUniSDK;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api.AbstractWebViewFallbackAgent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyDragAnimator;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyKeyboardListener;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyLoadingView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyNavigationBar;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyRotationController;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxySensorRotator;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate.ProxyWindowManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.CloseButtonStyler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.NavbarButtonVisibilityHelper;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCacheCleaner;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCallbackHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedCloseHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedExtendFuncRouter;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedImageSaver;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedJSBridgeHandler;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedJSCallbackSender;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedNativeCall;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedNavigationCore;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedPdfViewer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedSensorCore;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.SharedVideoSaver;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared.WebViewHost;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.OutJumpDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LanguageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetWorkUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.PermissionUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResourcePreloadingUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UIUtils;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.device.DeviceUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview 单例浅封装
 */
public class NgWebviewProxy2 implements WebViewHost, ProxyNavigationBar.Host, ProxyRotationController.Callback {
    private static final String TAG = "UniSDK NgWebviewProxy2";
    // 自身对象
    private static NgWebviewProxy2 mProxy;
    // 启动 WebView 的 SDK 宿主上下文
    private Activity mNgWebviewContext;
    // 是否已经关闭 WebView
    private boolean isDestroyed = false;
    // 全屏视频容器
    private FrameLayout flVideoContainer;
    // 主界面
    private FrameLayout mUniWvRootView;
    // 主界面布局
    private RelativeLayout mContentView;
    // 全屏视频 View
    private View webFullScreenView;
    // webview容器
    private FrameLayout mUniWvContainer;
    // PDF view
    private View mPdfViewRoot;
    /**
     * Set only in initLayout, when the config asks for a PDF view and the constructor found the
     * PDF library class; it stays null otherwise.
     */
    public PDFView mPdfView;
    /**
     * Created together with mPdfViewRoot in initLayout; while it is null, PDF URL interception in
     * mWebViewCallbackOfUniSDK returns false.
     */
    private SharedPdfViewer mPdfViewer;
    // web界面
    private UniWebView uniWv;
    // 返回、刷新页面、关闭按钮容器
    private RelativeLayout mTopNavigationBar;
    // 前进、返回、刷新、关闭、还原按钮容器
    private RelativeLayout mRightNavigationBar;
    // 黑边
    private LinearLayout mBlackBorderRight;
    /**
     * Both borders get their color and thickness once in initBlackBorder and are then handed to
     * mRotationController, which decides when each one is visible.
     */
    private LinearLayout mBlackBorderTop;
    // 放大、拖拽、前进、返回、刷新、关闭按钮
    private ImageView tMaxSize, tDrag, tBack, tForward, tRefresh, tClose;
    // 关闭,返回,前进,刷新,还原按钮
    private ImageView rClose, rBack, rForward, rRefresh, rRestore;
    // 窗口参数
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
    /**
     * These five right-bar layout params are captured only when getNavigationBarLayoutOption() is
     * 1, so they stay null in every other layout.
     */
    RelativeLayout.LayoutParams rBackLayoutParams = null;
    RelativeLayout.LayoutParams rForwardLayoutParams = null;
    RelativeLayout.LayoutParams rRefreshLayoutParams = null;
    RelativeLayout.LayoutParams rCloseLayoutParams = null;
    RelativeLayout.LayoutParams rRestoreLayoutParams = null;
    // 屏幕旋转刷新
    private int rotation;
    // 屏幕高度
    private int mScreenHeight;
    // 屏幕宽度
    private int mScreenWidth;
    // 横屏是否为默认尺寸
    private boolean isLandscapeDefaultSize = true;
    // 竖屏是否为默认尺寸
    private boolean isPortraitDefaultSize = true;
    // ui数据
    private WebViewConfig wvParams;
    // UNISDK 对象
    private ModulesManager modulesManager;
    // UNISDK 对象
    private SdkBase sdkBase;
    // 品牌
    private final String brand = Build.BRAND;
    // 悬浮关闭按钮
    private ImageView mNgwebviewClose;
    // 悬浮关闭按钮各状态图片
    private CloseButtonStyler.StateImages mCloseButtonImages = CloseButtonStyler.emptyState();
    // 是否集成 UNISDK
    private boolean isHasUnisdk = true;
    // 检测包是否含有pdf解析库
    private boolean isHasPdfViewClass = true;
    // 首次打开WebView
    private boolean isFistOpen = true;
    // 上个打开Url地址
    private String oldUrl = "";
    // 临时退出按钮回调参数(主动调close关闭时保存更新的callback_data 适配关闭回调data参数需求)
    private String callbackData;
    // callback声明
    private WebViewCallback mWebViewCallbackOfIndependent;
    /**
     * Set by the two-argument openWebView; the close completion calls its close() once and then
     * clears it, so a second close does not notify again.
     */
    private NgwebviewProxy2Callback mNgwebviewProxy2Callback;
    // 缓存清理
    private SharedCacheCleaner mCacheCleaner;
    // 关闭流程编排
    private SharedCloseHandler mCloseHandler;
    // 脚本回执 JS
    private SharedJSCallbackSender mJsCallbackSender;
    // 图片保存
    private SharedImageSaver mImageSaver;
    // 视频保存
    private SharedVideoSaver mVideoSaver;
    // 待保存的图片、视频信息
    private String mIdentifier;
    /**
     * Together with mIdentifier, these hold the pending save while the storage permission request
     * is in flight. The permission callback registered in openWebView reads them back, so a newer
     * request replaces an older one that is still waiting.
     */
    private String mImageURL;
    private String mVideoURL;
    /**
     * Selects which saver resumes after the permission result: "video" goes to saveWebVideo and
     * any other value goes to saveWebImg. Each request method sets it before asking for
     * permission.
     */
    private String mPendingSaveType = "image";
    // WebViewCallback 回调处理协调器：把回调格式解析、事件分发收口到一处
    private SharedCallbackHandler mCallbackHandler;
    // 后退前进按钮启用态由 SharedNavigationCore 计算
    private SharedNavigationCore mNavigationCore;
    // 传感器
    private ProxySensorRotator mSensorRotator;
    // 拓展接口路由
    private SharedExtendFuncRouter mExtendFuncRouter;
    // JS 调用 Native
    private SharedNativeCall mNativeCall;
    // Web → Native 通道
    private SharedJSBridgeHandler mJsBridgeHandler;
    // 键盘弹出/收起监听
    private KeyboardListener mKeyboardListener = new KeyboardListener() {
        // Called by ProxyKeyboardListener when the keyboard appears; it only notifies the page,
        // and any exception is logged rather than thrown back into the listener.
        @Override
        public void up() {
            NgWebviewLog.d(TAG, "up()...");
            try {
                webviewKeyboardStateChangeCallBack(true);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "mKeyboardListener up() Exception: " + e.getMessage());
            }
        }

        // Reapplies the immersive system UI flags on the root view first, then tells the page the
        // keyboard is gone.
        @Override
        public void down() {
            NgWebviewLog.d(TAG, "down()...");
            try {
                setImmersiveLayout();
                webviewKeyboardStateChangeCallBack(false);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "mKeyboardListener down() Exception: " + e.getMessage());
            }
        }
    };

    // 监听 结果接口回调
    private WebViewCallbackOfUniSDK mWebViewCallbackOfUniSDK = new WebViewCallbackOfUniSDK() {
        // Refreshes the back and forward buttons from the new history state at once, then stops
        // the refresh icon spin; returning false leaves the event unconsumed.
        @Override
        public boolean handleOnPageFinished(WebView view, String url) {
            NgWebviewLog.d(TAG, "handleOnPageFinished...");
            refreshNavigationBar();
            // The NGWebViewLoadFinish notice and the hiding of both loading indicators run 100 ms
            // later on the UI thread. A failure there is only logged and does not change the
            // return value.
            UIUtils.runOnUiThreadDelayed(mNgWebviewContext, () -> {
                try {
                    JSONObject jsonObject3 = new JSONObject();
                    jsonObject3.put("methodId", "NGWebViewLoadFinish");
                    handleExtendFunc(jsonObject3.toString());
                    mLoadingView.hideGifLoading();
                    mLoadingView.hideProgressBar();
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "onPageFinished mUniWebView.post exception:" + e.getMessage());
                }
            }, 100);
            cancelRotateAnimation();
            return false;
        }

        @Override
        public boolean handleOnInterceptUrlOfPDF(String url) {
            // mPdfViewer exists only when a PDF view was set up in initLayout, so without it PDF
            // links are not intercepted.
            if (mPdfViewer == null) {
                NgWebviewLog.e(TAG, "handleOnInterceptUrlOfPDF: mPdfViewer is null");
                return false;
            }
            return mPdfViewer.handleOnInterceptUrlOfPDF(url);
        }

        // Resizes the content area inside the existing window from the w and h fractions of the
        // screen, with align choosing left, right or centered placement. For example, on a
        // 1920x1080 screen with w=0.5, h=0.8 and align=right, targetW is 960 and targetH is 864.
        // The top and bottom margins are then 108, the left margin 960 and the right margin 0.
        @Override
        public boolean handleOnInterceptUrlOfSetWindowSize(String url) {
            float widthPercent = 1;
            float heightPercent = 1;
            try {
                String widthStr = UriUtil.getQueryParameter(url, "w");
                String heightStr = UriUtil.getQueryParameter(url, "h");

                // An absent or empty w or h is parsed as 0. If parsing throws, any fraction not
                // yet assigned keeps its starting value of 1 and the error is logged.
                widthPercent = Float.parseFloat(TextUtils.isEmpty(widthStr) ? "0" : widthStr);
                heightPercent = Float.parseFloat(TextUtils.isEmpty(heightStr) ? "0" : heightStr);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "csa/set_window_size Exception : " + e.getMessage());
            }


            String align = UriUtil.getQueryParameter(url, "align");

            int targetW = (int) (mScreenWidth * widthPercent);
            int targetH = (int) (mScreenHeight * heightPercent);

            FrameLayout.LayoutParams receivedFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Vertical placement is always centered: the leftover height is split evenly between
            // the top and bottom margins.
            receivedFrameParams.topMargin = receivedFrameParams.bottomMargin = (mScreenHeight - targetH) / 2;

            // Any align value other than left or right, including none, centers the content
            // horizontally by splitting the leftover width.
            if ("left".equals(align)) {
                receivedFrameParams.leftMargin = 0;
                receivedFrameParams.rightMargin = mScreenWidth - targetW;
            } else if ("right".equals(align)) {
                receivedFrameParams.rightMargin = 0;
                receivedFrameParams.leftMargin = mScreenWidth - targetW;
            } else {
                receivedFrameParams.rightMargin = receivedFrameParams.leftMargin = (mScreenWidth - targetW) / 2;
            }

            // Only the margins of mContentView change; the window's own size and position stay as
            // they are, and returning true reports the URL as handled.
            mContentView.setLayoutParams(receivedFrameParams);
            return true;
        }

        @Override
        public boolean handleOnShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
            NgWebviewLog.d(TAG, "handleOnShowCustomView...");

            // The player view supplied by the WebView fills flVideoContainer. webFullScreenView
            // keeps a reference so handleOnHideCustomView can remove that same view later.
            view.setVisibility(View.VISIBLE);
            webFullScreenView = view;
            flVideoContainer.setVisibility(View.VISIBLE);
            flVideoContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            return true;
        }

        @Override
        public boolean handleOnHideCustomView() {
            NgWebviewLog.d(TAG, "handleOnHideCustomView...");
            // Hiding makes mContentView visible again and sets the video container to INVISIBLE
            // rather than GONE, removing only the view stored when it was shown.
            mContentView.setVisibility(View.VISIBLE);
            flVideoContainer.removeView(webFullScreenView);
            flVideoContainer.setVisibility(View.INVISIBLE);

            return true;
        }


    };
    // 拖动动画
    private ProxyDragAnimator mDragAnimator;
    // 可全屏可拖动弹窗相关状态
    // 是否真正全屏 默认为false
    private boolean isRealFullScreen = false;
    // 是否可拖动全屏 默认为false
    private boolean isDraggableFullScreen = false;
    // 导航栏是否可显示
    public boolean isShowNavigationBar = true;
    // 缩小动画
    private ScaleAnimation shrinkAnimation = null;
    // 变大动画
    private ScaleAnimation growAnimation = null;
    // 设置首次横屏可拖动尺寸
    private boolean isSetFirstLandscapeDragSize = true;
    // 设置首次竖屏可拖动尺寸
    private boolean isSetFistPortraitDragSize = true;
    // 可拖拽还原尺寸与坐标
    private int restoreWidth = 0;
    /**
     * Bounds used when leaving maximized drag mode. They are written through setRestoreBounds and
     * by onConfigurationChanged on problem devices, and read back through the getters of the
     * implemented host interfaces.
     */
    private int restoreHeight = 0;
    private int restoreX = 0;
    private int restoreY = 0;
    // 目标 SDK 版本
    private int mTargetSdkVersion = 0;
    // 可拖拽还原按钮
    private boolean isReadyToRestore = false;
    // 出站弹窗资源
    OutJumpDialog outJumpDialog;
    /**
     * Non-null exactly while the refresh icon is spinning. onAnimationEnd restarts the spin only
     * while this is set, and the refresh click returns early while it is set.
     */
    private RotateAnimation mRefreshRotateAnimation;
    /**
     * Hold the raw gmbridge_show_notice message plus the redirect URL and share data taken from
     * it. The dialog's confirm button reads these fields when clicked, so a later notice
     * overwrites what an earlier pending dialog will use.
     */
    private String outJumpDialogJsonStr;
    private String outJumpDialogRedirectUrl;
    private JSONObject outJumpDialogReqShareData;
    /**
     * Kept so the close completion can clear the Glide request for the notice background image and
     * drop the target.
     */
    private RequestManager mGameActivityRequestManager;
    private CustomTarget<Drawable> mCustomTarget;
    /**
     * Delayed task that shows the notice dialog. It is only scheduled while isUiActive is true,
     * and the close completion removes it from the queue.
     */
    private Runnable loadOutJumpDialogRunnable;
    // 是否展现状态
    private boolean isUiActive = false;
    // web背景颜色设置
    private String webviewBackgroundColor;
    /**
     * Second part of the "color,alpha" background setting, read in openWebView; handleViewDisplay
     * parses it as a float fraction of 255.
     */
    private String webviewBackgroundAlpha;
    // 是否在游戏Activity中展示
    private boolean isDisplayedOnGameActivity = true;
    /**
     * These delegates are built in the constructor with the host Activity, which is null when the
     * constructor received a non-Activity context.
     */
    private ProxyKeyboardListener mKeyboardDelegate;
    private ProxyLoadingView mLoadingView;
    private ProxyWindowManager mWindowManager;
    // 分屏状态移除黑边
    private boolean isCloseBlackBorderOfMultiWindow = false;
    // WebView更新状态
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    // 导航栏操作
    private ProxyNavigationBar mNavigationBar;
    // 旋转、尺寸与导航栏布局控制
    private ProxyRotationController mRotationController;

    /**
     * Main constructor: records whether the SDK base class and the PDF library are on the
     * classpath, keeps the callback and the Activity, then wires the shared helpers back to this
     * instance. Nothing is shown until openWebView runs.
     */
    public NgWebviewProxy2(Context context, WebViewCallback webViewCallback) {
        // Class.forName only checks that the class is present. When SdkBase is missing,
        // handleExtendFunc never asks SdkMgr for an instance, and the NGWEBVIEW_STATUS property is
        // never written.
        try {
            // 检测是否集成 UNISDK
            Class.forName("com.netease.ntunisdk.base.SdkBase");
            isHasUnisdk = true;
        } catch (ClassNotFoundException e) {
            NgWebviewLog.e(TAG, "Didn't find unisdkClass , check the name again !");
            isHasUnisdk = false;
        }

        // Throwable is caught rather than only ClassNotFoundException, so linkage errors while
        // loading the PDF library class also count as the library being missing.
        try {
            // 检测包是否含有pdf解析类库
            Class.forName("com.github.barteksc.pdfviewer.PDFView");
            isHasPdfViewClass = true;
        } catch (Throwable e) {
            isHasPdfViewClass = false;
        }


        // A null callback is allowed, because every use of mWebViewCallbackOfIndependent checks
        // for null first.
        if (webViewCallback != null) {
            mWebViewCallbackOfIndependent = webViewCallback;
        } else {
            NgWebviewLog.d(TAG, "webViewCallback is null");
        }

        if (context != null && context instanceof Activity) {
            mNgWebviewContext = (Activity) context;
        } else {
            NgWebviewLog.d(TAG, "context is null or not Activity");
        }

        // The shared helpers take this instance as their WebViewHost and read state through its
        // getters, so they always see this object's current fields.
        mCacheCleaner = new SharedCacheCleaner(this);
        mCloseHandler = new SharedCloseHandler(this);
        mJsCallbackSender = new SharedJSCallbackSender(this);
        mImageSaver = new SharedImageSaver();
        mVideoSaver = new SharedVideoSaver();
        // Native calls found by SharedCallbackHandler come back into nativeCall, which hands them
        // on to SharedNativeCall.
        mCallbackHandler = new SharedCallbackHandler(this, new SharedCallbackHandler.NativeCallHandler() {
            public void onNativeCall(String identifier, String json) {
                NgWebviewProxy2.this.nativeCall(identifier, json);
            }
        });
        mNavigationCore = new SharedNavigationCore(this);
        // Sensor rotation changes go through onRotationChanged to mRotationController; the rotator
        // receives the Activity, which may be null here.
        mSensorRotator = new ProxySensorRotator(mNgWebviewContext, new SharedSensorCore.OnRotationChanged() {
            public void onRotationChanged(int newRotation, boolean isScreenOnListener) {
                NgWebviewProxy2.this.onRotationChanged(newRotation, isScreenOnListener);
            }
        });
        mExtendFuncRouter = new SharedExtendFuncRouter(this);
        // SharedNativeCall closes with reason "js", hides loading through hideQstLoading, and
        // dispatches other requests through handleExtendFunc.
        mNativeCall = new SharedNativeCall(this, new SharedNativeCall.Actions() {
            public void onClose() {
                NgWebviewProxy2.this.closeWebview("js");
            }

            public void onHideLoading() {
                NgWebviewProxy2.this.mLoadingView.hideQstLoading();
            }
        }, new SharedNativeCall.Dispatcher() {
            public void dispatch(String json) {
                NgWebviewProxy2.this.handleExtendFunc(json);
            }
        });
        // When the page asks to close, a non-null jsMethod replaces callbackData before
        // closeWebview runs, so closeWebview passes that value to SharedCloseHandler.
        mJsBridgeHandler = new SharedJSBridgeHandler(this, new SharedJSBridgeHandler.Actions() {
            public void onCloseWebView(String jsMethod) {
                if (jsMethod != null) {
                    NgWebviewProxy2.this.callbackData = jsMethod;
                }
                NgWebviewProxy2.this.closeWebview("js");
            }

            public void onJsCallback(String identifier, String respData) {
                NgWebviewProxy2.this.onJsCallback(identifier, respData);
            }

            public void onSaveWebImage(String identifier, String imageUrl) {
                NgWebviewProxy2.this.requestSaveWebImage(identifier, imageUrl);
            }

            public void onSaveWebVideo(String identifier, String videoUrl) {
                NgWebviewProxy2.this.requestSaveWebVideo(identifier, videoUrl);
            }

            public void onNativeHttpRequest(JSONObject reqData, String identifier) {
                NgWebviewProxy2.this.handleNativeHttpRequest(reqData, identifier);
            }

            public void onNativeCall(String identifier, String json) {
                NgWebviewProxy2.this.nativeCall(identifier, json);
            }

            public void onSetFloatingCloseImage(JSONObject reqData) {
                NgWebviewProxy2.this.handleSetFloatingCloseImage(reqData);
            }
        }, new SharedJSBridgeHandler.Dispatcher() {
            public void dispatch(String json) {
                NgWebviewProxy2.this.handleExtendFunc(json);
            }
        });
        // The rotation controller is built last because it needs mWindowManager and
        // mKeyboardDelegate, and it takes this instance as its Callback.
        mLoadingView = new ProxyLoadingView(mNgWebviewContext);
        mWindowManager = new ProxyWindowManager(mNgWebviewContext);
        mKeyboardDelegate = new ProxyKeyboardListener();
        mDragAnimator = new ProxyDragAnimator();
        mNavigationBar = new ProxyNavigationBar(this);
        mRotationController = new ProxyRotationController(mNgWebviewContext, mWindowManager, mKeyboardDelegate, this);
    }

    // 是否在游戏Activity中展示
    public NgWebviewProxy2(Context context, boolean isDisplayedOnGameActivity) {
        // Second constructor, for callers without a WebViewCallback. mWebViewCallbackOfIndependent
        // stays null, and isDisplayedOnGameActivity decides whether open and close reinitialize
        // ModulesManager. Detection and wiring otherwise match the main constructor.
        try {
            // 检测是否集成 UNISDK
            Class.forName("com.netease.ntunisdk.base.SdkBase");
        } catch (ClassNotFoundException e) {
            NgWebviewLog.e(TAG, "Didn't find unisdkClass , check the name again !");
            isHasUnisdk = false;
        }

        try {
            // 检测包是否含有pdf解析类库
            Class.forName("com.github.barteksc.pdfviewer.PDFView");
        } catch (Throwable e) {
            isHasPdfViewClass = false;
        }
        // When false, openWebView calls ModulesManager.reInit with this Activity, and closeWebview
        // sends a ModuleBaseReInit request through handleExtendFunc.
        this.isDisplayedOnGameActivity = isDisplayedOnGameActivity;

        if (context != null && context instanceof Activity) {
            mNgWebviewContext = (Activity) context;
        } else {
            NgWebviewLog.d(TAG, "context is null or not Activity");
        }

        // Same helper wiring as the main constructor; the two blocks have to change together.
        mCacheCleaner = new SharedCacheCleaner(this);
        mCloseHandler = new SharedCloseHandler(this);
        mJsCallbackSender = new SharedJSCallbackSender(this);
        mImageSaver = new SharedImageSaver();
        mVideoSaver = new SharedVideoSaver();
        mCallbackHandler = new SharedCallbackHandler(this, new SharedCallbackHandler.NativeCallHandler() {
            public void onNativeCall(String identifier, String json) {
                NgWebviewProxy2.this.nativeCall(identifier, json);
            }
        });
        mNavigationCore = new SharedNavigationCore(this);
        mSensorRotator = new ProxySensorRotator(mNgWebviewContext, new SharedSensorCore.OnRotationChanged() {
            public void onRotationChanged(int newRotation, boolean isScreenOnListener) {
                NgWebviewProxy2.this.onRotationChanged(newRotation, isScreenOnListener);
            }
        });
        mExtendFuncRouter = new SharedExtendFuncRouter(this);
        mNativeCall = new SharedNativeCall(this, new SharedNativeCall.Actions() {
            public void onClose() {
                NgWebviewProxy2.this.closeWebview("js");
            }

            public void onHideLoading() {
                NgWebviewProxy2.this.mLoadingView.hideQstLoading();
            }
        }, new SharedNativeCall.Dispatcher() {
            public void dispatch(String json) {
                NgWebviewProxy2.this.handleExtendFunc(json);
            }
        });
        mJsBridgeHandler = new SharedJSBridgeHandler(this, new SharedJSBridgeHandler.Actions() {
            public void onCloseWebView(String jsMethod) {
                if (jsMethod != null) {
                    NgWebviewProxy2.this.callbackData = jsMethod;
                }
                NgWebviewProxy2.this.closeWebview("js");
            }

            public void onJsCallback(String identifier, String respData) {
                NgWebviewProxy2.this.onJsCallback(identifier, respData);
            }

            public void onSaveWebImage(String identifier, String imageUrl) {
                NgWebviewProxy2.this.requestSaveWebImage(identifier, imageUrl);
            }

            public void onSaveWebVideo(String identifier, String videoUrl) {
                NgWebviewProxy2.this.requestSaveWebVideo(identifier, videoUrl);
            }

            public void onNativeHttpRequest(JSONObject reqData, String identifier) {
                NgWebviewProxy2.this.handleNativeHttpRequest(reqData, identifier);
            }

            public void onNativeCall(String identifier, String json) {
                NgWebviewProxy2.this.nativeCall(identifier, json);
            }

            public void onSetFloatingCloseImage(JSONObject reqData) {
                NgWebviewProxy2.this.handleSetFloatingCloseImage(reqData);
            }
        }, new SharedJSBridgeHandler.Dispatcher() {
            public void dispatch(String json) {
                NgWebviewProxy2.this.handleExtendFunc(json);
            }
        });
        mLoadingView = new ProxyLoadingView(mNgWebviewContext);
        mWindowManager = new ProxyWindowManager(mNgWebviewContext);
        mKeyboardDelegate = new ProxyKeyboardListener();
        mDragAnimator = new ProxyDragAnimator();
        mNavigationBar = new ProxyNavigationBar(this);
        mRotationController = new ProxyRotationController(mNgWebviewContext, mWindowManager, mKeyboardDelegate, this);
    }

    /**
     * @return 给外部提供的访问入口，短时储存当前实例
     */
    public static NgWebviewProxy2 getInstance() {
        // Returns the instance recorded by the first openWebView. It is null before any open and
        // again after onDestroy.
        NgWebviewLog.d(TAG, "getInstance...");
        return mProxy;
    }

    @Override
    public void runOnUiThreadSafe(Runnable runnable) {
        // UIUtils.runOnUiThreadSafely receives the host Activity, which becomes null after
        // onDestroy.
        UIUtils.runOnUiThreadSafely(mNgWebviewContext, runnable);
    }

    /**
     * Updates the floating close button from a page request. Presence flags and possibly-null
     * values tell CloseButtonStyler which images and bounds were supplied; an empty reqData is
     * ignored.
     */
    private void handleSetFloatingCloseImage(JSONObject reqData) {
        if (reqData == null) {
            return;
        }
        // Runs on the UI thread because the request can arrive from the JavaScript bridge thread.
        runOnUiThreadSafe(() -> {
            try {
                if (mNgwebviewClose == null) {
                    NgWebviewLog.e(TAG, "setFloatingCloseImage mNgwebviewClose is null");
                    return;
                }
                // The merged result is stored in mCloseButtonImages so later requests merge onto
                // it; clearCloseButtonImages resets it on close.
                mCloseButtonImages = CloseButtonStyler.mergeDynamicImages(mNgwebviewClose, mCloseButtonImages, reqData.has("normalBase64"), reqData.optString("normalBase64", null), reqData.has("hoverBase64"), reqData.optString("hoverBase64", null), reqData.has("pressedBase64"), reqData.optString("pressedBase64", null));
                CloseButtonStyler.applyStateImages(mNgwebviewClose, mCloseButtonImages);
                CloseButtonStyler.applyBounds(mNgwebviewClose, reqData.has("x") ? reqData.optInt("x") : null, reqData.has("y") ? reqData.optInt("y") : null, reqData.has("width") ? reqData.optInt("width") : null, reqData.has("height") ? reqData.optInt("height") : null);
                // A visible value of 0 hides the button with GONE. Any other value shows it,
                // including a non-numeric one, which optInt reads as the default 1.
                if (reqData.has("visible")) {
                    int visible = reqData.optInt("visible", 1);
                    mNgwebviewClose.setVisibility(visible == 0 ? View.GONE : View.VISIBLE);
                }
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "setFloatingCloseImage Exception: " + e.getMessage());
            }
        });
    }

    @Override
    public void dispatchToSdk(String json) {
        // Host-interface entry that the shared helpers use to send a JSON request out through the
        // same routing as this class.
        handleExtendFunc(json);
    }

    @Override
    public Activity getHostActivity() {
        return mNgWebviewContext;
    }

    @Override
    public UniWebView getWebView() {
        return uniWv;
    }

    @Override
    public WebViewConfig getConfig() {
        return wvParams;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public boolean isFloatViewVisible() {
        // Visible here means attached to the window manager, not merely set to VISIBLE.
        return !isNoDisplayedScreen();
    }

    @Override
    public WebViewCallback getIndependentCallback() {
        return mWebViewCallbackOfIndependent;
    }

    @Override
    public SdkBase getSdkBase() {
        return sdkBase;
    }

    @Override
    public ModulesManager getModulesManager() {
        return modulesManager;
    }

    public void onClearCache() {
        mCacheCleaner.onClearCache();
    }

    public FrameLayout getGifLoadingLayout() {
        return mLoadingView.getGifLoadingLayout();
    }

    @Override
    public WindowManager.LayoutParams getRootLayoutParams() {
        // The cast holds because the root view is only ever added through mWindowManager with
        // WindowManager.LayoutParams; before the root is inflated the method returns null.
        if (mUniWvRootView == null) {
            NgWebviewLog.w(TAG, "mUniWvRootView is null , getRootLayoutParams returns null...");
            return null;
        }
        return (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
    }

    @Override
    public boolean isReadyToRestore() {
        return isReadyToRestore;
    }

    @Override
    public void setReadyToRestore(boolean readyToRestore) {
        isReadyToRestore = readyToRestore;
    }

    @Override
    public void setDraggableFullScreen(boolean draggableFullScreen) {
        isDraggableFullScreen = draggableFullScreen;
    }

    @Override
    public int getRestoreX() {
        return restoreX;
    }

    @Override
    public int getRestoreY() {
        return restoreY;
    }

    @Override
    public int getRestoreWidth() {
        return restoreWidth;
    }

    @Override
    public int getRestoreHeight() {
        return restoreHeight;
    }

    @Override
    public void setRestoreBounds(int x, int y, int width, int height) {
        restoreX = x;
        restoreY = y;
        restoreWidth = width;
        restoreHeight = height;
    }

    @Override
    public int getScreenWidth() {
        return mScreenWidth;
    }

    @Override
    public int getScreenHeight() {
        return mScreenHeight;
    }

    @Override
    public boolean isRealFullScreen() {
        return isRealFullScreen;
    }

    @Override
    public boolean isShowNavigationBar() {
        return isShowNavigationBar;
    }

    @Override
    public boolean isDraggableFullScreen() {
        return isDraggableFullScreen;
    }

    @Override
    public boolean isInMultiWindowMode() {
        // Multi-window mode exists from Android N onward; earlier versions report false without
        // querying the Activity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mNgWebviewContext.isInMultiWindowMode();
    }

    @Override
    public ScaleAnimation getShrinkAnimation() {
        return shrinkAnimation;
    }

    @Override
    public ScaleAnimation getGrowAnimation() {
        return growAnimation;
    }

    @Override
    public boolean isCloseBlackBorderOfMultiWindow() {
        return isCloseBlackBorderOfMultiWindow;
    }

    @Override
    public boolean isSetFirstLandscapeDragSize() {
        return isSetFirstLandscapeDragSize;
    }

    @Override
    public void setSetFirstLandscapeDragSize(boolean firstLandscapeDragSize) {
        isSetFirstLandscapeDragSize = firstLandscapeDragSize;
    }

    @Override
    public boolean isSetFistPortraitDragSize() {
        return isSetFistPortraitDragSize;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public void setScreenSize(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    @Override
    public void setRealFullScreen(boolean realFullScreen) {
        isRealFullScreen = realFullScreen;
    }

    @Override
    public void setWebviewUpdateState(WebviewUpdateState state) {
        mWebviewUpdateState = state;
    }

    @Override
    public boolean isWebViewNull() {
        return uniWv == null;
    }

    @Override
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setCloseBlackBorderOfMultiWindow(boolean closeBlackBorder) {
        isCloseBlackBorderOfMultiWindow = closeBlackBorder;
    }

    @Override
    public WebviewUpdateState getWebviewUpdateState() {
        return mWebviewUpdateState;
    }

    @Override
    public void setSetFistPortraitDragSize(boolean firstPortraitDragSize) {
        isSetFistPortraitDragSize = firstPortraitDragSize;
    }

    @Override
    public void onResizeEnd() {
        // Posted to the WebView's queue so the page callback runs after the work already pending
        // there. uniWv is checked again inside because the WebView may be destroyed before the
        // task runs.
        if (uniWv != null) {
            UIUtils.postSafely(uniWv, () -> {
                if (uniWv != null) {
                    ngwebviewResizeEndCallBack();
                }
            });
        }
    }

    /**
     * 取消刷新图标旋转动画
     */
    public void cancelRotateAnimation() {
        // Cancelling and clearing the field together stop the spin, because onAnimationEnd
        // restarts the animation only while the field is non-null.
        if (mRefreshRotateAnimation != null) {
            mRefreshRotateAnimation.cancel();
            mRefreshRotateAnimation = null;
        }
    }

    /**
     * @return 是否未显示在桌面窗口上
     */
    public boolean isNoDisplayedScreen() {
        // True when mWindowManager does not report the root view as attached; showFloatView and
        // hideFloatView use it so they never add or remove the view twice.
        return !mWindowManager.isAttached(mUniWvRootView);
    }

    /**
     * ngwebview和游戏窗口交替焦点:
     * ngwebview点击事件配合此方法使用
     *
     * @param focusOnNgWebView 是否切换 ngwebview 窗口
     * @return 是否切换成功
     */
    public boolean changeFocus(boolean focusOnNgWebView) {
        // Switches input focus between this window and the game window by rewriting the window
        // flags. Returns false with no layout update when the root view or config is missing, or
        // when applyFocusFlags reports the flags already match.
        NgWebviewLog.d(TAG, "changeFocus...");
        if (mUniWvRootView == null) {
            NgWebviewLog.e(TAG, "mUniWvRootView is null , changeFocus failed...");
            return false;
        }
        if (wvParams == null) {
            NgWebviewLog.e(TAG, "wvParams is null , changeFocus failed...");
            return false;
        }

        // Reads the live params from the view, so a position changed by dragging or resizing is
        // kept when the flags are rewritten.
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
        NgWebviewLog.d(TAG, focusOnNgWebView ? "Focus on the ngwebview window" : "Focus on the game window");

        if (!mWindowManager.applyFocusFlags(mUniWvRootViewLayoutParams, focusOnNgWebView)) {
            NgWebviewLog.d(TAG, "ngwebview window dont need to repeat set Flags");
            return false;
        }

        // Only a real flag change reaches updateViewLayout, so repeated touches do not relayout
        // the window each time.
        mWindowManager.updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
        return true;
    }

    /**
     * 显示窗口
     */
    public void showFloatView() {
        NgWebviewLog.d(TAG, "showFloatView...");
        // Re-adds the root view with mUniWvRootViewLayoutParams, which hideFloatView saved from
        // the view just before removing it, so the window comes back where it was.
        if (mUniWvRootView != null && isNoDisplayedScreen()) {
            mWindowManager.addView(mUniWvRootView, mUniWvRootViewLayoutParams);
            JSONObject resultJO = new JSONObject();
            try {
                resultJO.put("methodId", "NGWebViewControl");
                resultJO.put("action", "show");
                resultJO.put("respCode", 0);
                resultJO.put("respMsg", "success");
                handleExtendFunc(resultJO.toString());
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "showFloatView JSONException: " + e.getMessage());
            }
            // NGWEBVIEW_STATUS is 1 while the window is shown and 0 while it is hidden.
            // handleExtendFunc just above refreshes sdkBase, and the property is written only when
            // the SDK base class exists.
            if (isHasUnisdk && sdkBase != null) {
                sdkBase.setPropInt("NGWEBVIEW_STATUS", 1);
            }
            // 结果接口回调 show
            if (mWebViewCallbackOfIndependent != null) {
                mWebViewCallbackOfIndependent.control("show");
            }
        }
    }

    /**
     * 隐藏窗口
     */
    public void hideFloatView() {
        NgWebviewLog.d(TAG, "hideFloatView...");
        if (mUniWvRootView != null && !isNoDisplayedScreen()) {
            // Saving the current params before removal lets showFloatView restore the same
            // position and size.
            mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
            mWindowManager.removeView(mUniWvRootView);
            JSONObject resultJO = new JSONObject();
            try {
                resultJO.put("methodId", "NGWebViewControl");
                resultJO.put("action", "hidden");
                resultJO.put("respCode", 0);
                resultJO.put("respMsg", "success");
                handleExtendFunc(resultJO.toString());
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "hideFloatView JSONException: " + e.getMessage());
            }
            if (isHasUnisdk && sdkBase != null) {
                sdkBase.setPropInt("NGWEBVIEW_STATUS", 0);
            }
            // 结果接口回调 hide
            if (mWebViewCallbackOfIndependent != null) {
                mWebViewCallbackOfIndependent.control("hidden");
            }
        }
    }

    /**
     * wvParams装载 / 销毁重装 入口
     *
     * @param wvParams 服务配置参数
     */
    public void openWebView(WebViewConfig wvParams, NgwebviewProxy2Callback ngwebviewProxy2Callback) {
        // The close callback is stored even when the inner call returns early because a window is
        // already open.
        this.mNgwebviewProxy2Callback = ngwebviewProxy2Callback;
        openWebView(wvParams);
    }

    /**
     * wvParams装载 / 销毁重装 入口
     *
     * @param wvParams 服务配置参数
     */
    public void openWebView(WebViewConfig wvParams) {
        // Only the first call after construction or close builds the window. Later calls load the
        // new URL when it differs from the previous one and otherwise do nothing; the rest of a
        // new config is not applied.
        if (wvParams == null) {
            NgWebviewLog.e(TAG, "WebViewConfig is null");
            return;
        }
        if (!isFistOpen) {
            // oldUrl is empty only before the first open or after onDestroy, so the URL swap needs
            // a prior open. For example, reopening with the same URL changes nothing.
            if (!TextUtils.isEmpty(oldUrl) && !oldUrl.equals(wvParams.getUrl())) {
                this.oldUrl = wvParams.getUrl();
                //重新打开URL地址
                onLoadNewUrl(wvParams.getUrl());
            }
            return;
        }
        oldUrl = wvParams.getUrl();
        this.wvParams = wvParams;
        // Publishes this instance for getInstance and marks the UI active, which the notice dialog
        // needs before it can be scheduled.
        mProxy = this;
        isUiActive = true;
        // Hardware acceleration is turned on for the host Activity's window before the WebView is
        // created.
        mNgWebviewContext.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        isFistOpen = false;
        NgWebviewLog.d(TAG, "wvParams: " + this.wvParams);
        // 999 is a sentinel meaning no rotation is known yet; updateScreenSize then uses the raw
        // display metrics instead of ordering width and height by rotation.
        rotation = 999;
        // 设置全局语言拼接权限提示字段
        if (this.wvParams.isEnablePermissionTip()) {
            // LanguageUtil.enablePermissionTip is static and this class only ever sets it to
            // "true", so after one open with the tip enabled, later permission requests keep it.
            LanguageUtil.enablePermissionTip = "true";
        }
        // Full 浮动模式默认为可拖拽全屏
        if ("Full".equals(this.wvParams.getFloating())) {
            // A floating value of "Full" starts drag mode maximized; onDestroy resets this flag.
            isDraggableFullScreen = true;
        }
        if (!isDisplayedOnGameActivity) {
            // When shown outside the game Activity, ModulesManager is reinitialized with this
            // Activity before any module callback is registered.
            ModulesManager.getInst().reInit(mNgWebviewContext);
        }
        /** 注册申请权限回调*/
        ModulesManager.getInst().addModuleCallback("NgWebViewProxy2",
                "permission",
                new ModulesCallback() {
                    // Permission results come back asynchronously under the same source name that
                    // requestSaveWebImage and requestSaveWebVideo send with. Only
                    // WRITE_EXTERNAL_STORAGE results tagged "webSave" resume a save.
                    @Override
                    public void extendFuncCallback(String event, String source, String data) {
                        NgWebviewLog.d(TAG, "Source: " + event);
                        NgWebviewLog.d(TAG, "Target: " + source);
                        NgWebviewLog.d(TAG, "permission extendFuncCallback: " + data);
                        try {
                            JSONObject jsonObj = new JSONObject(data);
                            String result = jsonObj.optString("result");
                            String permissionEvent = jsonObj.optString("extra");
                            String permissionAction = jsonObj.optString("permissionName");
                            // result is a comma-separated list of codes. The save counts as
                            // allowed only when the list holds exactly one code equal to "0": "0"
                            // allows it, while any other value, such as "0,0", denies it.
                            String[] permissionResults = result.split(",");
                            if (permissionAction.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if ("webSave".equals(permissionEvent)) {
                                    boolean isHasPermission = (permissionResults.length == 1 && "0".equals(permissionResults[0]));
                                    // Video saves receive the permission flag directly; image
                                    // saves pass true or false through separate branches that
                                    // differ only in their log lines.
                                    if ("video".equals(mPendingSaveType)) {
                                        NgWebviewLog.d(TAG, "request storage Permission for video " + (isHasPermission ? "success" : "fail"));
                                        saveWebVideo(mIdentifier, mVideoURL, isHasPermission);
                                    } else if (isHasPermission) {
                                        NgWebviewLog.d(TAG, "request storage Permission success...");
                                        saveWebImg(mIdentifier, mImageURL, true);
                                    } else {
                                        NgWebviewLog.d(TAG, "request storage Permission fail...");
                                        saveWebImg(mIdentifier, mImageURL, false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            NgWebviewLog.d(TAG, "request permission JSONException:" + e.getMessage());
                        }
                        // Immersive flags are reapplied after every permission callback, including
                        // one whose data fails to parse.
                        setImmersiveLayout();
                    }
                });

        NgWebviewLog.d(TAG, "wvParams.isTurnOffSensor: " + this.wvParams.isTurnOffSensor());
        // Sensor rotation listening starts here. The turn-off flag goes to the rotator, and
        // onResume, onStop and onDestroy pass the same flag back.
        mSensorRotator.start(this.wvParams.isTurnOffSensor());
        // 设置背景颜色
        String webviewBackgroundSetting = this.wvParams.getWebviewBackgroundColor();
        if (!TextUtils.isEmpty(webviewBackgroundSetting)) {
            // The setting has the form "color,alpha". For example, "#000000,0.5" gives color
            // #000000 and alpha 0.5, while a value without a comma is logged and both fields stay
            // null.
            String[] webviewBackgroundSettings = webviewBackgroundSetting.split(",");
            if (webviewBackgroundSettings.length < 2) {
                NgWebviewLog.e(TAG, "webviewBackgroundColorSetting Format error, failed to set webview background color");
            } else {
                this.webviewBackgroundColor = webviewBackgroundSettings[0];
                this.webviewBackgroundAlpha = webviewBackgroundSettings[1];
                NgWebviewLog.d(TAG, "webviewBackgroundColor: " + this.webviewBackgroundColor);
                NgWebviewLog.d(TAG, "webviewBackgroundAlpha: " + this.webviewBackgroundAlpha);
            }
        }

        mTargetSdkVersion = DeviceUtil.getTargetSdkVersion(mNgWebviewContext);
        handleOnPreLoadingResPaths();
        ModelAdapterUtil.init(wvParams);
        LanguageUtil.init(mNgWebviewContext, wvParams);
        // Build order matters. initLayout inflates the root and measures the screen, then the
        // loading view and the WebView go into it, and then the buttons and navigation bars are
        // looked up. Finally, handleViewDisplay adds the finished root to the window before the
        // drag animations and immersive flags are set.
        initLayout();
        initLoadingView();
        initWebview();
        initNgwebviewCloseBtn();
        initNavigationView();
        // The keyboard delegate needs the inflated root, the WebView and the screen height
        // measured in initLayout. The last argument is true when neither width nor height was
        // configured.
        mKeyboardDelegate.init(mNgWebviewContext, mUniWvRootView, uniWv, mKeyboardListener, wvParams, mScreenHeight, wvParams.getWidth() == 0 && wvParams.getHeight() == 0);
        initBlackBorder();
        handleViewDisplay();
        initDraggableAnimation();
        setImmersiveLayout();

        // Problem devices and emulators get the controller's layout adjustment right after the
        // window has been added.
        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            handleProblemDeviceOrMulator();
        }
    }

    /**
     * An empty preload setting is skipped, and parse errors are logged so they never stop the
     * open.
     */
    private void handleOnPreLoadingResPaths() {
        try {
            NgWebviewLog.d(TAG, "handleOnPreLoadingResPaths...");
            if (TextUtils.isEmpty(wvParams.getPreLoadingResPaths())) {
                NgWebviewLog.d(TAG, "preLoadingResPaths is null...");
                return;
            }
            ResourcePreloadingUtil.parseConfig(wvParams.getPreLoadingResPaths());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "handleOnPreLoadingResPaths Exception: " + e.getMessage());
        }
    }

    /**
     * Builds the WindowManager params for the root view from the config, adds the root view to the
     * window, then reports the open. Any exception is logged, and in that case the window may not
     * have been added.
     */
    private void handleViewDisplay() {
        if (wvParams == null) {
            NgWebviewLog.w(TAG, "handleViewDisplay wvParams is null, skip");
            return;
        }
        try {
            NgWebviewLog.d(TAG, "handleViewDisplay...");
            // 窗口参数视图层
            mUniWvRootViewLayoutParams = new WindowManager.LayoutParams();
            mUniWvRootView.setPadding(0, 0, 0, 0);
            // A zero width or height means full-screen: the params keep the MATCH_PARENT size of a
            // new WindowManager.LayoutParams, and only the cutout mode is adjusted.
            if (wvParams.getWidth() == 0 || wvParams.getHeight() == 0) {
                if (wvParams.isFullScreenNoAdaptive()) {
                    // 全屏非自适应
                    try {
                        // Reflection sets layoutInDisplayCutoutMode to 1 without a version check;
                        // where the field does not exist, the exception is logged and the default
                        // is kept.
                        mUniWvRootViewLayoutParams.getClass().getField("layoutInDisplayCutoutMode").setInt(mUniWvRootViewLayoutParams, 1);
                    } catch (Exception e) {
                        NgWebviewLog.e(TAG, "handleViewDisplay Exception: " + e.getMessage());
                    }
                } else if (wvParams.isFullScreen()) {
                    // 全屏
                    NgWebviewLog.d(TAG, "isHasCutout=" + wvParams.isHasCutout());
                    // With a cutout the content may extend into it: Android R and later use
                    // ALWAYS, while Android P and Q use SHORT_EDGES.
                    if (wvParams.isHasCutout() && Build.VERSION.SDK_INT >= 28) {
                        NgWebviewLog.d(TAG, "brand: " + brand);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                        } else {
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && wvParams.isHasCutout()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    } else {
                        mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                }
                // 设置宽高（方向是中间还是左上）
                if ((wvParams.isSurvey() && !wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == (mScreenHeight / 10) && wvParams.getOriginX() == (mScreenWidth / 10))) {
                    // Centering applies to surveys without their own coordinates, or when the
                    // origin equals one tenth of the screen on both axes. For example, on a
                    // 2400x1080 screen an origin of (240, 108) centers the window, while (240,
                    // 100) places it at that point from the top-left.
                    NgWebviewLog.d(TAG, "Centered by default");
                    mUniWvRootViewLayoutParams.gravity = Gravity.CENTER;
                } else {
                    NgWebviewLog.d(TAG, "Centered by game");
                    mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                    mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                    mUniWvRootViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
                }
                // The configured width and height become the window size in pixels, whichever
                // placement was chosen.
                mUniWvRootViewLayoutParams.width = wvParams.getWidth();
                mUniWvRootViewLayoutParams.height = wvParams.getHeight();
            }
            NgWebviewLog.d(TAG, "wvParams.getIsFloatView(): " + wvParams.isFloatView());

            // initFlags
            if (wvParams.isFloatView()) {
                // Float views let touches outside the window reach the game and receive
                // ACTION_OUTSIDE, which the root touch listener turns into a focus switch.
                mUniWvRootViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH /* 监听窗口外点击 */;
            }

            // 设置webview背景透明度
            if (!TextUtils.isEmpty(webviewBackgroundAlpha)) {
                // The window format becomes transparent, and the alpha fraction is scaled to 0-255
                // for the three backgrounds; for example "0.6" gives 153. A malformed value is
                // logged.
                mUniWvRootViewLayoutParams.format = PixelFormat.TRANSPARENT;
                try {
                    mUniWvRootView.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
                    mContentView.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
                    mUniWvContainer.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
                } catch (RuntimeException e) {
                    NgWebviewLog.e(TAG, "webviewBackgroundAlpha Format error: " + e.getMessage());
                }
            }

            // Resize mode lets the window shrink when the keyboard shows.
            mUniWvRootViewLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // 向Window的ViewManager添加View
            mWindowManager.addView(mUniWvRootView, mUniWvRootViewLayoutParams);
            // 结果接口回调 open
            if (mWebViewCallbackOfIndependent != null) {
                // The open callback and the NGWebViewOpenURL notice fire only after the window was
                // added, because a failed add jumps to the outer catch.
                mWebViewCallbackOfIndependent.open(wvParams.getUrl(), wvParams.getWebviewCtx());
            }
            JSONObject respJO = new JSONObject();
            try {
                respJO.put("methodId", "NGWebViewOpenURL");
                respJO.put("inputURL", wvParams.getUrl());
                respJO.put("webviewCtx", wvParams.getWebviewCtx());
                // 通知sdk 打开链接状态
                handleExtendFunc(respJO.toString());
                // 同步写入prop值
                if (isHasUnisdk && sdkBase != null) {
                    sdkBase.setPropInt("NGWEBVIEW_STATUS", 1);
                }
            } catch (JSONException e) {
                // A JSON failure is rethrown as RuntimeException and ends in the outer catch,
                // which only logs it.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "handleViewDisplay Exception: " + e.getMessage());
        }
    }

    // 拖拽动画目标：更新根视图窗口位置
    private ProxyDragAnimator.Target rootViewDragTarget() {
        // Each call wraps the field mUniWvRootViewLayoutParams, so the animator writes to
        // whichever params object the field holds at that moment, and commit pushes it to the
        // window.
        return new ProxyDragAnimator.Target() {
            @Override
            public void setX(int x) {
                mUniWvRootViewLayoutParams.x = x;
            }

            @Override
            public void setY(int y) {
                mUniWvRootViewLayoutParams.y = y;
            }

            @Override
            public void commit() {
                mWindowManager.updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
            }
        };
    }


    private void initDraggableAnimation() {
        NgWebviewLog.d(TAG, "initDraggableAnimation....");
        // Without draggable mode both animations stay null.
        if (!wvParams.isDraggable()) {
            NgWebviewLog.d(TAG, "initDraggableAnimation failed");
            return;
        }
        // Shrinks only the horizontal scale to 0.8 around the center over 100 ms, and
        // growAnimation reverses it. Neither keeps its end state, so the button always ends at
        // normal size.
        shrinkAnimation = new ScaleAnimation(
                1.0f, 0.8f, //开始和结束时的scale
                1.0f, 1.0f, //开始和结束时的scale
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // 动画执行时间
        shrinkAnimation.setDuration(100);
        //是否在动画结束后保持最后的状态
        shrinkAnimation.setFillAfter(false);

        growAnimation = new ScaleAnimation(
                0.8f, 1.0f, //开始和结束时的scale
                1.0f, 1.0f, //开始和结束时的scale
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        //动画执行时间
        growAnimation.setDuration(100);
        //是否在动画结束后保持最后的状态
        growAnimation.setFillAfter(false);
    }


    /**
     * 初始化layout
     */
    private void initLayout() {
        // 打印 targetSdkVersion
        int targetSdkVersionTest = mNgWebviewContext.getApplicationInfo().targetSdkVersion;
        // Measures the screen and inflates the root layout without a parent, because the root is
        // attached later as a window of its own.
        NgWebviewLog.d(TAG, "sdk_init=" + Build.VERSION.SDK_INT + ", targetSdkVersion=" + targetSdkVersionTest);

        // 更新屏幕尺寸
        updateScreenSize();

        mUniWvRootView = (FrameLayout) LayoutInflater.from(mNgWebviewContext).inflate(R.layout.ng_wv_main_act, null);
        // 主界面布局
        mContentView = (RelativeLayout) mUniWvRootView.findViewById(R.id.content_view);
        // webview容器
        mUniWvContainer = (FrameLayout) mUniWvRootView.findViewById(R.id.webview_Container);
        // 返回、刷新页面、关闭按钮容器
        mTopNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.top_navigation_bar);
        // 前进、返回、刷新、关闭、还原按钮容器
        mRightNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.right_navigation_bar);
        //html5全屏视频播放容器
        flVideoContainer = (FrameLayout) mUniWvRootView.findViewById(R.id.flVideoContainer);
        // The rotation controller gets the root, both navigation bars and the WebView container
        // now; buttons and black borders are bound later.
        mRotationController.bindCoreViews(mUniWvRootView, mTopNavigationBar, mRightNavigationBar, mUniWvContainer);
        // 存在pdf阅读界面
        if (wvParams.isHasPdfView() && isHasPdfViewClass && mPdfViewRoot == null) {
            // The PDF root is added to the container at most once per instance, before the WebView
            // exists. initWebview then inserts the WebView at index 0, so the PDF root sits above
            // it.
            mPdfViewRoot = LayoutInflater.from(mNgWebviewContext).inflate(ResIdReader.getLayoutId(mNgWebviewContext, "unisdk_webview_pdf"), null);
            mPdfView = (PDFView) mPdfViewRoot.findViewById(ResIdReader.getId(mNgWebviewContext, "pdfView"));
            mUniWvContainer.addView(mPdfViewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPdfViewer = new SharedPdfViewer(this, mPdfViewRoot, mPdfView, mUniWvContainer);
        }
        //设置触摸事件
        mUniWvRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "v: " + v);
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "event: " + event);

                // ACTION_OUTSIDE arrives only because float views set FLAG_WATCH_OUTSIDE_TOUCH; a
                // tap outside the window hands focus back to the game window.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        // 点击窗口外面，使游戏界面可以获取焦点
                        changeFocus(false);
                        break;
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    /**
     * 获取屏幕高宽
     */
    @Override
    public void updateScreenSize() {
        // Stores the screen size in mScreenWidth and mScreenHeight. Once a rotation is known,
        // width and height follow the rotation rather than the metrics order; for example, metrics
        // of 1080x2400 with ROTATION_90 give width 2400 and height 1080.
        NgWebviewLog.d(TAG, "updateScreenSize...");
        if (mNgWebviewContext == null) {
            return;
        }

        DisplayMetrics realDisplayMetricsNew = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(realDisplayMetricsNew);

        // A rotation other than the four Surface values and the 999 sentinel leaves the stored
        // size unchanged.
        if (rotation != 999) { // 初次进入按实际尺寸
            switch (rotation) { // 设置屏幕判断
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    mScreenWidth = Math.min(realDisplayMetricsNew.widthPixels, realDisplayMetricsNew.heightPixels);
                    mScreenHeight = Math.max(realDisplayMetricsNew.widthPixels, realDisplayMetricsNew.heightPixels);
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    mScreenWidth = Math.max(realDisplayMetricsNew.widthPixels, realDisplayMetricsNew.heightPixels);
                    mScreenHeight = Math.min(realDisplayMetricsNew.widthPixels, realDisplayMetricsNew.heightPixels);
                    break;
            }
        } else {
            // On first open (rotation 999), the raw metrics are used as reported.
            mScreenWidth = realDisplayMetricsNew.widthPixels;
            mScreenHeight = realDisplayMetricsNew.heightPixels;
        }

        NgWebviewLog.d(TAG, "mScreenWidth=" + mScreenWidth + ", mScreenHeight=" + mScreenHeight);
    }

    /**
     * 初始化加载模块
     */
    private void initLoadingView() {
        // The loading view needs the root and content views from initLayout as well as the config.
        mLoadingView.init(mUniWvRootView, mContentView, wvParams);
    }

    /**
     * 初始化web
     */
    private void initWebview() {
        // 布局参数
        FrameLayout.LayoutParams mUniWvLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Builds the UniWebView and attaches the key, touch, bridge, callback and renderer-crash
        // handlers, then applies the background color. The configured URL is loaded last so every
        // handler is in place before the first page event.
        NgWebviewLog.d(TAG, "mGameContext is activity :  " + (mNgWebviewContext == null ? null : (mNgWebviewContext instanceof Activity)));

        // Trace events reported by the WebView are passed on to mCallbackHandler.
        WVTraceEventManager wvTraceEventManager = new WVTraceEventManager() {
            @Override
            protected void report(String json) {
                mCallbackHandler.report(json);
            }
        };
        uniWv = new UniWebView(mNgWebviewContext, wvParams, wvTraceEventManager);
        uniWv.setInitialScale(10);
        // Index 0 puts the WebView beneath any PDF root already in the container.
        mUniWvContainer.addView(uniWv, 0, mUniWvLayoutParams);
        mUniWvContainer.requestLayout();
        uniWv.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv keyCode: " + keyCode);
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv event: " + event);
                // Key handling lives in handleUniWvKey, where only float views take over the back
                // key.
                return handleUniWvKey(keyCode, event);
            }
        });
        uniWv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                NgWebviewLog.d("uniWv OnFocusChangeListener", "View: " + v + " hasFocus: " + hasFocus);
            }
        });
        NgWebviewLog.d(TAG, "wvParams.isCallBackWhenClickWebview(): " + wvParams.isCallBackWhenClickWebview());
        //设置Web视图的View OnTouch监听
        uniWv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NgWebviewLog.d("uniWv onTouch", "v: " + v);
                NgWebviewLog.d("uniWv onTouch", "event: " + event);
                NgWebviewLog.d("uniWv onTouchEvent", "uniWv event: " + event);
                // Touching the WebView gives this window focus, and a finger lift may send a click
                // notice. The touch is never consumed, so the page still receives it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 点击webview
                        changeFocus(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        return handleUniWvActionUp();
                }


                return false;
            }
        });

        // A configured background color makes the WebView transparent and paints the three
        // containers instead; Color.parseColor throws on an unknown format, which is logged.
        if (!TextUtils.isEmpty(webviewBackgroundColor)) {
            try {
                uniWv.setBackgroundColor(Color.TRANSPARENT);
                mUniWvRootView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                mContentView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                mUniWvContainer.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
            } catch (RuntimeException e) {
                NgWebviewLog.e(TAG, "webviewBackgroundColor Format error: " + e.getMessage());
            }
        }
        // Pages reach the bridge as window.AndroidJSBridge, which has the methods nativeCall and
        // postMsgToNative.
        uniWv.addJavascriptInterface(new JsBridgeApi(this), "AndroidJSBridge");
        uniWv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
            @Override
            public void callback(String jsonRes, String jsMethod) {
                NgWebviewLog.d(TAG, "UniWebview callback, json=" + jsonRes + ", jsMethod=" + jsMethod);
                if (wvParams == null) {
                    NgWebviewLog.e(TAG, "UniWebview callback, wvParams is null");
                    return;
                }
                // Callbacks that arrive after close, when wvParams is null, are dropped before
                // they reach mCallbackHandler.
                mCallbackHandler.handleWebViewCallback(jsonRes, jsMethod);
            }
        });
        // uniWebView设置回调
        uniWv.setWebViewCallbackOfUniSDK(mWebViewCallbackOfUniSDK);

        // 渲染进程崩溃时关闭
        uniWv.setRenderProcessGoneListener(new UniWebView.RenderProcessGoneListener() {
            @Override
            public void onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
                if (mNgWebviewContext == null) {
                    return;
                }
                // A renderer crash closes the window with reason "render_crash", unless the
                // instance has already been torn down.
                closeWebview("render_crash");
            }
        });

        // 调用loadUrl加载WebView
        NgWebviewLog.d(TAG, "webview begin loadUrl...");
        // Loading starts only after all listeners and callbacks are attached.
        uniWv.loadUrl(wvParams.getUrl());
    }

    /**
     * Sends the click notice only when the config asks for it: first the independent callback's
     * clickTips, then an ngwebviewClickTips request through handleExtendFunc. Always returns
     * false, so the WebView handles the tap too.
     */
    boolean handleUniWvActionUp() {
        if (wvParams == null) {
            NgWebviewLog.w(TAG, "wvParams is null , skip onTouch click callback...");
            return false;
        }

        if (!wvParams.isCallBackWhenClickWebview()) {
            return false;
        }

        JSONObject clickTipsJson = new JSONObject();
        try {
            clickTipsJson.put("methodId", "ngwebviewClickTips");
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "ngwebviewClickTips JSONException: " + e.getMessage());
        }
        if (mWebViewCallbackOfIndependent != null) {
            // 点击事件回调
            mWebViewCallbackOfIndependent.clickTips();
        } else {
            NgWebviewLog.d(TAG, "webview_callback clickTips is null");
        }
        handleExtendFunc(clickTipsJson.toString());
        return false;
    }

    /**
     * Consumes only the back key's ACTION_UP in float views and routes it to onBackPressed;
     * ACTION_DOWN and all other keys pass through to the WebView.
     */
    boolean handleUniWvKey(int keyCode, KeyEvent event) {
        if (wvParams == null) {
            NgWebviewLog.w(TAG, "wvParams is null , skip onKey...");
            return false;
        }

        if (wvParams.isFloatView()) {
            //接管BACK键
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { //按返回键
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an outbound request. It refreshes the ModulesManager and SdkBase handles and lets
     * SharedExtendFuncRouter claim the request; otherwise it handles only execute_extend_func and
     * ignores every other methodId.
     */
    private void handleExtendFunc(String json) {
        NgWebviewLog.d(TAG, "handleExtendFunc...");
        NgWebviewLog.d(TAG, "json: " + json);
        try {
            // 获取 UNISDK 的 ModulesManager 实例
            modulesManager = ModulesManager.getInst();
            // sdkBase is fetched only when SdkBase is on the classpath, so without it the field
            // stays null.
            if (isHasUnisdk) {
                // 获取base版本的ext拓展接口
                sdkBase = (SdkBase) SdkMgr.getInst();
            }
            // With neither handle available, the request is dropped.
            if (modulesManager == null && sdkBase == null) {
                return;
            }
            if (mExtendFuncRouter.route(json)) {
                return;
            }
            // Malformed JSON throws JSONException here, which the catch below logs.
            JSONObject jObj = new JSONObject(json);
            JSONObject reqDataObj = jObj.optJSONObject("reqData");
            String methodId = jObj.optString("methodId");
            // 源/目标模块(无 reqData 时为空字符串)
            String source = "";
            String target = "";
            if (reqDataObj != null) {
                source = reqDataObj.optString("source");
                target = reqDataObj.optString("module");
            }
            switch (methodId) {
                case "execute_extend_func":
                    if (reqDataObj == null) {
                        NgWebviewLog.e(TAG, "execute_extend_func reqData is null");
                        return;
                    }
                    if (wvParams == null) {
                        NgWebviewLog.e(TAG, "execute_extend_func wvParams is null");
                        return;
                    }
                    String methodIdLocal = reqDataObj.optString("methodId");
                    String channel = reqDataObj.optString("channel");
                    // The outer identifier is copied in as callback_id so the receiver can answer
                    // the right page request.
                    reqDataObj.put("callback_id", jObj.optString("identifier"));
                    // 结果接口回调 callback
                    if (mWebViewCallbackOfIndependent instanceof WebViewCallbackAdapter) {
                        ((WebViewCallbackAdapter) mWebViewCallbackOfIndependent).executeExtendFunc(reqDataObj.toString());
                    }
                    // An empty inner methodId skips dispatch, although the adapter callback above
                    // has already run.
                    if (!TextUtils.isEmpty(methodIdLocal)) {
                        // Because && binds tighter than ||, ModulesManager is used when both
                        // source and module are given, or whenever sdkBase is null; otherwise
                        // SdkBase handles the request, with the Activity passed for the "ngshare"
                        // channel. For example, source "a" with module "b" always goes to
                        // ModulesManager, while an empty source with sdkBase present goes to
                        // SdkBase.
                        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(target) || sdkBase == null) {
                            modulesManager.extendFunc(source, target, reqDataObj.toString());
                        } else {
                            if ("ngshare".equals(channel)) {
                                sdkBase.ntExtendFunc(reqDataObj.toString(), mNgWebviewContext);
                            } else if (modulesManager != null) {
                                sdkBase.ntExtendFunc(reqDataObj.toString());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "handleExtendFunc JSONException: " + e.getMessage());
        }
    }

    /**
     * 初始化导航栏
     */
    private void initNavigationView() {

        // 右侧导航栏按钮
        rClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "r_close"));
        // Looks up the right-bar buttons by resource name. Their handlers are attached before the
        // top-bar buttons are found, which is why initNavigationItem checks tMaxSize and tDrag for
        // null.
        rBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "r_back"));
        rForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "r_forward"));
        rRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "r_refresh"));
        rRestore = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "r_restore"));
        initNavigationItem(rClose, rBack, rForward, rRefresh);

        // 上方导航栏按钮
        tClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_close"));
        tBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_back"));
        tForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_forward"));
        tRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_refresh"));
        tMaxSize = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_maxSize"));
        tDrag = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "t_drag"));
        // Buttons go to the rotation controller before the top-bar handlers are wired; the second
        // initNavigationItem call is the one that sets the maximize and drag handlers.
        mRotationController.bindDragButtons(tMaxSize, tDrag, rRestore);
        mRotationController.bindNavButtons(rBack, rForward, rRefresh, rClose, tBack, tForward, tRefresh, tClose);
        initNavigationItem(tClose, tBack, tForward, tRefresh);
        // The maximize and restore buttons appear only when the config enables them; otherwise
        // they keep the visibility from the layout.
        if (wvParams.isMaxButtonEffective()) {
            tMaxSize.setVisibility(View.VISIBLE);
            rRestore.setVisibility(View.VISIBLE);
        }
        // 导航栏按钮显隐
        applyNavigationBarButtonsVisible();

        // Layout option 1 reorders the right bar: close at the top with restore below it, refresh
        // at the bottom with forward and back stacked above it. Passing 0 clears a rule set by the
        // inflated layout.
        if (1 == wvParams.getNavigationBarLayoutOption()) {
            rBackLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
            rForwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
            rRefreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
            rCloseLayoutParams = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
            rRestoreLayoutParams = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();
            // 后退按钮，不与任何容器对齐，在前进按钮上面
            rBackLayoutParams.addRule(RelativeLayout.BELOW, 0);
            rBackLayoutParams.addRule(RelativeLayout.ABOVE, rForward.getId());
            rBackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // 前进按钮，不与任何容器对齐，在刷新按钮上面
            rForwardLayoutParams.addRule(RelativeLayout.BELOW, 0);
            rForwardLayoutParams.addRule(RelativeLayout.ABOVE, rRefresh.getId());
            rForwardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // 刷新按钮，对齐底部
            rRefreshLayoutParams.addRule(RelativeLayout.BELOW, 0);
            rRefreshLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // 关闭按钮，对齐顶部
            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // 还原按钮，在关闭按钮下面
            rRestoreLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            rRestoreLayoutParams.addRule(RelativeLayout.BELOW, rClose.getId());
            rRestoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }
    }

    @Override
    public void updateNavigationSizeAndLocation(int navigationWidth, int navigationHeight) {
        // Host callback; the navigation bar geometry is kept by the controller.
        mRotationController.updateNavigationSizeAndLocation(navigationWidth, navigationHeight);
    }

    /**
     * 初始化黑边
     */
    private void initBlackBorder() {
        // Colors the top and right black borders and sizes both from the smaller cutout dimension,
        // using a fixed 90 when a cutout is flagged but no size is given. The same value goes to
        // the keyboard delegate.
        mBlackBorderRight = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "black_border_right"));
        mBlackBorderTop = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "black_border_top"));
        mRotationController.bindBlackBorders(mBlackBorderTop, mBlackBorderRight);
        NgWebviewLog.d(TAG, "wvParams.getCutoutWidth(): " + wvParams.getCutoutWidth());
        NgWebviewLog.d(TAG, "wvParams.getCutoutHeight(): " + wvParams.getCutoutHeight());
        // For example, cutout sizes 0 and 80 give 0, so with isHasCutout the thickness becomes 90;
        // sizes 60 and 80 give 60 regardless of the flag. The value is used unchanged as the view
        // thickness.
        int blackBorderDP = Math.min(wvParams.getCutoutWidth(), wvParams.getCutoutHeight());
        boolean isCutout = blackBorderDP == 0 && wvParams.isHasCutout();
        // 设置黑边颜色
        if (!TextUtils.isEmpty(wvParams.getBlackBorderColor())) {
            try {
                mBlackBorderRight.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
                mBlackBorderTop.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "Failed to set color for BlackBorder：" + e.getMessage());
                NgWebviewLog.e(TAG, "Failed to set color for BlackBorder, params: " + wvParams.getBlackBorderColor());
            }
        }
        // 设置黑边高度
        mKeyboardDelegate.setBlackBorderHeight(isCutout ? 90 : blackBorderDP);
        mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(isCutout ? 90 : blackBorderDP, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, isCutout ? 90 : blackBorderDP));
    }

    /**
     * 导航栏按钮显隐：按分组交给 NavbarButtonVisibilityHelper 计算显隐与排布；
     * 最大化按钮生效时关闭按钮与最大化/还原按钮同组，否则关闭按钮单独成组
     */
    private void applyNavigationBarButtonsVisible() {
        // Does nothing when the navigation bar is disabled in the config, so the inflated
        // visibility stays as it is.
        if (wvParams == null || !wvParams.isNavigationBarVisible()) {
            return;
        }
        int navWidth = SizeUtil.dpToPx(mNgWebviewContext, 20);
        int buttonPadding = SizeUtil.dpToPx(mNgWebviewContext, 40);
        boolean closeVisible = wvParams.isNavBtnCloseVisible();
        boolean maxVisible = wvParams.isMaxButtonEffective();
        // Each group pairs its buttons with their configured visibility in order. Top-bar groups
        // run horizontally and right-bar groups vertically, with back, forward and refresh at the
        // start, and close plus maximize or restore at the end.
        NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(tBack, tForward, tRefresh),
                new boolean[]{wvParams.isNavBtnBackVisible(), wvParams.isNavBtnForwardVisible(), wvParams.isNavBtnRefreshVisible()},
                NavbarButtonVisibilityHelper.GroupLayout.HORIZONTAL_START, navWidth, buttonPadding);
        if (wvParams.isMaxButtonEffective()) {
            NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(tClose, tMaxSize),
                    new boolean[]{closeVisible, maxVisible}, NavbarButtonVisibilityHelper.GroupLayout.HORIZONTAL_END, navWidth, buttonPadding);
        } else {
            // 只有关闭按钮
            NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(tClose),
                    new boolean[]{closeVisible}, NavbarButtonVisibilityHelper.GroupLayout.HORIZONTAL_END, navWidth, buttonPadding);
        }
        NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(rBack, rForward, rRefresh),
                new boolean[]{wvParams.isNavBtnBackVisible(), wvParams.isNavBtnForwardVisible(), wvParams.isNavBtnRefreshVisible()},
                NavbarButtonVisibilityHelper.GroupLayout.VERTICAL_START, navWidth, buttonPadding);
        if (wvParams.isMaxButtonEffective()) {
            NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(rClose, rRestore),
                    new boolean[]{closeVisible, maxVisible}, NavbarButtonVisibilityHelper.GroupLayout.VERTICAL_END, navWidth, buttonPadding);
        } else {
            // 只有关闭按钮
            NavbarButtonVisibilityHelper.applyGroup(Arrays.asList(rClose),
                    new boolean[]{closeVisible}, NavbarButtonVisibilityHelper.GroupLayout.VERTICAL_END, navWidth, buttonPadding);
        }
    }

    /**
     * 初始化导航栏点击事件
     */
    private void initNavigationItem(ImageView iClose, ImageView iBack, ImageView iForward, ImageView iRefresh) {
        //关闭按钮的响应点击事件
        iClose.setOnClickListener(new View.OnClickListener() {
            // Both close buttons first call the page's gmbridge_close hook, then close with reason
            // "button".
            @Override
            public void onClick(View v) {
                // 执行JS
                jsCallbackOfGmbridge("", "gmbridge_close");
                closeWebview("button");
            }
        });
        //可拖拽还原
        if (rRestore != null) {
            // rRestore is found before either initNavigationItem call, so this listener is set
            // twice with the same action.
            rRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNavigationBar.restore();
                }
            });
        }

        // Null on the first call, which runs before the top-bar buttons are looked up.
        if (tMaxSize != null) {
            tMaxSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNavigationBar.enterMaximize();
                }
            });
        }

        if (tDrag != null) {
            // Dragging the handle moves the whole window; raw screen coordinates are used because
            // the handle moves along with the window.
            tDrag.setOnTouchListener(new View.OnTouchListener() {
                //记录是触摸时的坐标
                private float startX;
                private float tempX;
                private float tempY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    NgWebviewLog.d("mTopNavigationBar onTouchEvent", "mTopNavigationBar event: " + event);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // startX keeps the press position for the snap decision, while tempX
                            // and tempY track the last point for per-move deltas.
                            // FLAG_LAYOUT_NO_LIMITS lets the window go past the screen edge during
                            // the drag.
                            startX = event.getRawX();
                            tempX = event.getRawX();
                            tempY = event.getRawY();
                            tDrag.startAnimation(shrinkAnimation);
                            mUniWvRootViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                            mWindowManager.updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //getRawX是触摸位置相对于屏幕的坐标
                            //getX是相对于按钮的坐标
                            float moveX;
                            float moveY;
                            // Each move adds the change since the previous event; for example,
                            // tempX 500 and raw X 530 move a window at x 200 to 230.
                            int xPreX = (int) event.getRawX();
                            int xPreY = (int) event.getRawY();
                            float deltaX = xPreX - tempX;
                            float deltaY = xPreY - tempY;
                            tempX = xPreX;
                            tempY = xPreY;
                            moveX = mUniWvRootViewLayoutParams.x + deltaX;
                            moveY = mUniWvRootViewLayoutParams.y + deltaY;
                            mUniWvRootViewLayoutParams.x = (int) moveX;
                            mUniWvRootViewLayoutParams.y = (int) moveY;
                            NgWebviewLog.d(TAG, "move X: " + moveX);
                            NgWebviewLog.d(TAG, "move Y: " + moveY);
                            mWindowManager.updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Lifting the finger drops FLAG_LAYOUT_NO_LIMITS again, then either
                            // snaps the window to an edge or pulls it back on screen.
                            if (wvParams != null && mUniWvRootViewLayoutParams != null) {
                                mUniWvRootViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH /* 监听窗口外点击 */;

                                tDrag.startAnimation(growAnimation);
                                // The gap kept from each screen edge is 50, raised to 100 on the
                                // cutout side: the left edge in ROTATION_90 and the right edge in
                                // ROTATION_270.
                                int aimLeftDistance = 50;
                                int aimRightDistance = 50;
                                // 恢复到全屏需要考虑到刘海屏
                                if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
                                    aimLeftDistance = 100;
                                } else if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
                                    aimRightDistance = 100;
                                    aimLeftDistance = 50;
                                }
                                // Adsorbable windows animate x to the edge chosen by
                                // ProxyDragAnimator.adsorbTargetX from the total horizontal travel
                                // since the press. Otherwise, a window found out of bounds
                                // animates back to the clamped x and y, and an in-bounds window
                                // stays where it is.
                                if (wvParams.isAdsorbable()) {
                                    // 需要吸附:手指抬起时,窗口停靠到最近的一边
                                    float x = event.getRawX();
                                    deltaX = x - startX;
                                    NgWebviewLog.d(TAG, "deltaX: " + deltaX);
                                    int targetX = ProxyDragAnimator.adsorbTargetX(
                                            deltaX, mUniWvRootViewLayoutParams.x,
                                            mUniWvRootViewLayoutParams.width, mScreenWidth,
                                            aimLeftDistance, aimRightDistance);
                                    mDragAnimator.animateAdsorb(mUniWvRootViewLayoutParams.x, targetX, rootViewDragTarget());
                                } else if (ProxyDragAnimator.isOutOfBounds(mUniWvRootViewLayoutParams.x, mUniWvRootViewLayoutParams.y, mUniWvRootView.getWidth(), mUniWvRootView.getHeight(), mScreenWidth, mScreenHeight)) {
                                    // 不需要吸附:手指抬起时,如果窗口超出屏幕范围,弹回去
                                    int newX = ProxyDragAnimator.clampX(mUniWvRootViewLayoutParams.x, mUniWvRootView.getWidth(), mScreenWidth, aimLeftDistance, aimRightDistance);
                                    int newY = ProxyDragAnimator.clampY(mUniWvRootViewLayoutParams.y, mUniWvRootView.getHeight(), mScreenHeight);
                                    mDragAnimator.animateBounceBack(mUniWvRootViewLayoutParams.x, newX, mUniWvRootViewLayoutParams.y, newY, rootViewDragTarget());
                                }
                                // This update applies the restored flags at once; the animations
                                // then move the window through rootViewDragTarget.
                                mWindowManager.updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                            } else {
                                NgWebviewLog.w(TAG, "wvParams or layoutParams is null , skip tDrag ACTION_UP...");
                            }
                            break;
                    }
                    // Every event is consumed, so the WebView never sees the drag.
                    return true;
                }
            });
        }

        iBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wvParams == null) {
                    NgWebviewLog.d(TAG, "backIv onClick() wvParams is null...");
                    return;
                }
                // 判断是否开启RTL模式
                if (wvParams.isEnableRtl()) {
                    // With RTL enabled, the back button steps forward in history and the forward
                    // button steps back. Navigation is skipped while the PDF view is showing.
                    if (uniWv != null && uniWv.canGoForward()
                            && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                        uniWv.goForward();
                        // 执行JS
                        jsCallbackOfGmbridge("", "gmbridge_forward");
                        refreshNavigationBar();
                    }
                } else {
                    if (uniWv != null && uniWv.canGoBack()
                            && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                        uniWv.goBack();
                        // 执行JS
                        jsCallbackOfGmbridge("", "gmbridge_back");
                        refreshNavigationBar();
                    }
                }
                // Whenever a PDF view is configured, back and forward return to the WebView and
                // hide the PDF root, even when no history step was taken.
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    if (mPdfViewRoot != null) {
                        mPdfViewRoot.setVisibility(View.GONE);
                    }
                }
            }
        });
        iForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wvParams == null) {
                    NgWebviewLog.d(TAG, "forwardIv onClick() wvParams is null...");
                    return;
                }
                // 判断是否开启RTL模式
                if (wvParams.isEnableRtl()) {
                    if (uniWv != null && uniWv.canGoBack()
                            && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                        uniWv.goBack();
                        // 执行JS
                        jsCallbackOfGmbridge("", "gmbridge_back");
                        refreshNavigationBar();
                    }
                } else {
                    if (uniWv != null && uniWv.canGoForward()
                            && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                        uniWv.goForward();
                        // 执行JS
                        jsCallbackOfGmbridge("", "gmbridge_forward");
                        refreshNavigationBar();
                    }
                }
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    if (mPdfViewRoot != null) {
                        mPdfViewRoot.setVisibility(View.GONE);
                    }
                }
            }
        });
        iRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload is skipped while a PDF is showing or a spin is already running. The spin
                // repeats in 1000 ms turns until cancelRotateAnimation clears the field when the
                // page finishes.
                NgWebviewLog.d(TAG, "networkType: " + NetWorkUtil.getNetworkType());
                if (wvParams == null) {
                    NgWebviewLog.d(TAG, "refreshIv onClick() wvParams is null...");
                    return;
                }
                if (uniWv != null
                        && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                    if (mRefreshRotateAnimation != null) {
                        //正在执行刷新动画
                        return;
                    }
                    // 执行JS
                    jsCallbackOfGmbridge("", "gmbridge_refresh");
                    // 刷新图标旋转动画
                    mRefreshRotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    mRefreshRotateAnimation.setDuration(1000);
                    mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Restarting from onAnimationEnd is what makes the spin loop; clearing
                            // the field ends it.
                            if (mRefreshRotateAnimation != null)
                                iRefresh.startAnimation(mRefreshRotateAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    iRefresh.setAnimation(mRefreshRotateAnimation);
                    iRefresh.startAnimation(mRefreshRotateAnimation);
                    // The gmbridge_refresh hook has already been called before the reload starts.
                    uniWv.reload();
                }
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    if (mPdfViewRoot != null) {
                        mPdfViewRoot.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 销毁Webview
     *
     * @param callBackFlag 关闭原因
     *                     button --> 点击按钮关闭
     *                     js --> js调用关闭webview
     *                     onBackPressed --> 返回键触发的关闭
     *                     render_crash --> 渲染进程崩溃触发关闭
     */
    public void closeWebview(String callBackFlag) {
        // Works out the floating position from the current window params, and asks for a module
        // reinit when not shown on the game Activity. It then hands state reset, window removal
        // and callbacks to SharedCloseHandler; the completion below finishes local cleanup and
        // ends in onDestroy.
        try {
            // After onDestroy the Activity is null, so a repeated close returns here.
            if (mNgWebviewContext == null) {
                return;
            }
            // The params are read fresh from the view so the position computed next matches what
            // is on screen; with no root view they stay null and the position is null.
            mUniWvRootViewLayoutParams = null;
            if (mUniWvRootView != null) {
                mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
            }
            // 关闭前先计算悬浮位置
            String floatPosition = computeFloatingPosition();

            if (!isDisplayedOnGameActivity) {
                try {
                    JSONObject jObject = new JSONObject();
                    jObject.put("methodId", "ModuleBaseReInit");
                    handleExtendFunc(jObject.toString());
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "ModuleBaseReInit exception: " + e.getMessage());
                }
            }
            // 重置状态、移除窗体、清理回调等统一交给关闭流程编排器（SharedCloseHandler）
            mCloseHandler.closeWebview(callBackFlag, floatPosition, callbackData, new SharedCloseHandler.OnCloseComplete() {
                // Completion order: reopening is allowed again, close button images are cleared,
                // the root is removed if still attached, and the Glide request is cleared. Then
                // the loading views are destroyed, the pending notice task is removed, the outer
                // close callback fires once, and onDestroy runs last.
                public void onCloseComplete(String floatPosition) {
                    isFistOpen = true;
                    clearCloseButtonImages();
                    if (mNgWebviewContext != null && mUniWvRootView != null && mUniWvRootView.isAttachedToWindow() && !isNoDisplayedScreen()) {
                        NgWebviewLog.i(TAG, "floatView remove()");
                        mWindowManager.removeView(mUniWvRootView);
                    }
                    if (mGameActivityRequestManager != null) {
                        if (mCustomTarget != null) {
                            mGameActivityRequestManager.clear(mCustomTarget);
                        }
                        mGameActivityRequestManager = null;
                        mCustomTarget = null;
                    }
                    mLoadingView.destroy();

                    // The pending dialog task is removed only while isUiActive is true; removing
                    // it also turns isUiActive off, so a late image load cannot schedule the
                    // dialog again.
                    if (isUiActive && loadOutJumpDialogRunnable != null) {
                        UIUtils.removeCallbacks(loadOutJumpDialogRunnable);
                        isUiActive = false;
                        loadOutJumpDialogRunnable = null;
                    }
                    if (mNgwebviewProxy2Callback != null) {
                        mNgwebviewProxy2Callback.close();
                        mNgwebviewProxy2Callback = null;
                    }
                    onDestroy();
                }
            });
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "closeWebview Exception: " + e.getMessage());
        }
    }

    /**
     * Clears both the drawable and the merged state, so images set by the page do not carry into
     * the next open.
     */
    private void clearCloseButtonImages() {
        if (mNgwebviewClose != null) {
            mNgwebviewClose.setImageDrawable(null);
        }
        mCloseButtonImages = CloseButtonStyler.emptyState();
    }

    /**
     * Returns null unless the window is draggable and has params. Portrait rotations, a width
     * reaching the screen width, or MATCH_PARENT give Full; otherwise the right edge decides. For
     * example, on a 2400-wide screen, x 1000 with width 800 ends at 1800, which is at least 1200,
     * giving Right; x 100 ends at 900, giving Left.
     */
    private String computeFloatingPosition() {
        if (wvParams == null || !wvParams.isDraggable() || mUniWvRootViewLayoutParams == null) {
            return null;
        }
        if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0 || mUniWvRootViewLayoutParams.width >= mScreenWidth || mUniWvRootViewLayoutParams.width == -1) {
            return "Full";
        }
        if ((mUniWvRootViewLayoutParams.x + mUniWvRootViewLayoutParams.width) >= (mScreenWidth / 2)) {
            return "Right";
        }
        return "Left";
    }


    //=================================================================================================================
    //================================================ 页面切换、隐藏显示 ==================================================
    //=================================================================================================================

    /**
     * 显示上方导航栏(退出按钮、回退和刷新按钮)
     */
    @Override
    public void showTopNavigationBar() {
        // These wrappers leave the bar and border logic to mRotationController; this class only
        // forwards the calls.
        mRotationController.showTopNavigationBar();
    }

    /**
     * 显示下方导航栏
     */
    private void showBottomNavigationBar() {
        mRotationController.showBottomNavigationBar();
    }

    /**
     * 显示右侧导航栏
     */
    private void showRightNavigationBar() {
        mRotationController.showRightNavigationBar();
    }

    /**
     * 隐藏导航栏
     */
    private void hideNavigationBar() {
        mRotationController.hideNavigationBar();
    }

    /**
     * 显示右边的黑边
     */
    private void showRightBlackBorder() {
        mRotationController.showRightBlackBorder();
    }

    /**
     * 显示上方黑边
     */
    private void showTopBlackBorder() {
        mRotationController.showTopBlackBorder();
    }

    /**
     * 隐藏所有黑边
     */
    @Override
    public void hideAllBlackBorder() {
        mRotationController.hideAllBlackBorder();
    }

    /**
     * 以当前是否处于分屏模式作为参数，进行黑边判断
     *
     * @param isParentStack 是否进入分屏模式
     */
    public void handleOnBlackBorderOfMultiWindow(boolean isParentStack) {
        // Called with true on entering split screen and false on leaving it. Borders change only
        // for cutout configs, and isCloseBlackBorderOfMultiWindow records the state for the
        // controller.
        NgWebviewLog.d(TAG, "handleOnBlackBorderOfMultiWindow...");
        if (wvParams == null) {
            NgWebviewLog.d(TAG, "ngwebview has closed...");
            return;
        }
        if (!isParentStack) {
            // 从分屏模式退出出来，加载黑边
            NgWebviewLog.d(TAG, "out MultiWindow...");
            if (wvParams.isHasCutout()) {
                // On leaving split screen a border returns only for real full-screen, non-survey
                // windows: the right border in landscape and the top border in portrait.
                if (isRealFullScreen && wvParams.isHasCutout() && !wvParams.isSurvey() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90)) {
                    showRightBlackBorder();

                }
                if (isRealFullScreen && wvParams.isHasCutout() && !wvParams.isSurvey() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0)) {
                    showTopBlackBorder();
                }
            }
            isCloseBlackBorderOfMultiWindow = false;
        } else {
            NgWebviewLog.d(TAG, "enter MultiWindow...");
            // 进入分屏模式，取消加载
            if (wvParams.isHasCutout()) {
                //隐藏所有黑边
                hideAllBlackBorder();
            }
            isCloseBlackBorderOfMultiWindow = true;
        }
    }

    /**
     * 设置沉浸式界面(无导航栏、全屏)
     */
    @Override
    public void setImmersiveLayout() {
        // Hides the status and navigation bars on the root view with sticky immersion and a stable
        // layout; it does nothing before the root view exists.
        NgWebviewLog.d(TAG, "setImmersiveLayout...");
        if (mUniWvRootView == null) {
            NgWebviewLog.d(TAG, "setImmersiveLayout mUniWvRootView is null");
            return;
        }
        mUniWvRootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    //=================================================================================================================
    //==================================================== 生命周期 ==================================================
    //=================================================================================================================

    /**
     * 配置改变时调用，如横竖屏、语言等
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes rotation and screen size and resizes a showing notice dialog. For draggable
        // windows it then forces full-screen on a portrait turn or hands a changed rotation to the
        // controller; problem devices and emulators get default restore bounds and the
        // controller's adjustment instead.
        NgWebviewLog.d(TAG, "onConfigurationChanged...");
        if (wvParams == null) {
            return;
        }
        int oldRotation = rotation;
        int initRotation;
        // 优先使用屏幕实际方向，取不到时按 Configuration 推断
        Display display = mWindowManager.getDefaultDisplay();
        // The display rotation takes priority. Only without a display does the configuration
        // orientation map to ROTATION_0 or ROTATION_90, and an undefined orientation keeps the old
        // value.
        if (display != null) {
            initRotation = display.getRotation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initRotation = Surface.ROTATION_0;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initRotation = Surface.ROTATION_90;
        } else {
            initRotation = oldRotation;
        }
        NgWebviewLog.d(TAG, "onConfigurationChanged resolved rotation: old=" + oldRotation
                + ", new=" + initRotation + ", orientation=" + newConfig.orientation);
        // The new rotation must be stored before updateScreenSize, which orders width and height
        // by it.
        setRotation(initRotation);
        updateScreenSize();

        // A showing notice dialog switches to the sizes for the new orientation.
        updateDialogSize();
        if (!ModelAdapterUtil.isProblemDeviceOrMulator() && wvParams.isDraggable()) {
            WindowManager.LayoutParams currentLayoutParams = null;
            if (mUniWvRootView != null && mUniWvRootView.getLayoutParams() instanceof WindowManager.LayoutParams) {
                currentLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
            }
            // Full-screen here means position 0,0 with MATCH_PARENT in both directions; any other
            // layout in portrait gets replaced below.
            boolean isFullscreenLayout = currentLayoutParams != null
                    && currentLayoutParams.x == 0
                    && currentLayoutParams.y == 0
                    && currentLayoutParams.width == WindowManager.LayoutParams.MATCH_PARENT
                    && currentLayoutParams.height == WindowManager.LayoutParams.MATCH_PARENT;
            boolean isPortraitRotation = initRotation == Surface.ROTATION_0 || initRotation == Surface.ROTATION_180;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && isPortraitRotation && !isFullscreenLayout) {
                // 竖屏且当前不是全屏布局时，直接按竖屏全屏布局
                NgWebviewLog.d(TAG, "onConfigurationChanged force portrait fullscreen: rotation=" + initRotation
                        + ", lp=" + (currentLayoutParams == null
                        ? "null"
                        : currentLayoutParams.x + "," + currentLayoutParams.y + "," + currentLayoutParams.width + "," + currentLayoutParams.height)
                        + ", isRealFullScreen=" + isRealFullScreen
                        + ", isDraggableFullScreen=" + isDraggableFullScreen);
                // Position "0,0" and size "9999,9999" are passed to the controller as the portrait
                // full-screen request.
                updateSizeAndLocation("0,0", "9999,9999");
            } else if (initRotation != oldRotation) {
                NgWebviewLog.d(TAG, "onConfigurationChanged fallback rotation: " + initRotation
                        + ", isRealFullScreen=" + isRealFullScreen
                        + ", isDraggableFullScreen=" + isDraggableFullScreen);
                // Landscape turns, and portrait windows that are already full-screen, reach the
                // controller only when the rotation actually changed, with isScreenOnListener set
                // to false.
                onRotationChanged(initRotation, false);
            }
        }
        // 问题机型或模拟器：恢复可拖拽默认值并重绘布局
        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            if (wvParams.isDraggable()) {
                NgWebviewLog.d(TAG, "set Drag mode default restore size...");
                if (wvParams.isDraggable()) {
                    // Defaults for unset values are a third of the screen width, the screen height
                    // less 20, x 50 and y 20. For example, a 2400x1080 screen gives 792 by 1060 at
                    // (50, 20); configured non-zero values are used as given.
                    if (wvParams.getWidth() == 0) {
                        NgWebviewLog.d(TAG, "mScreenWidth: " + mScreenWidth);
                        // 设置可拖拽窗口尺寸
                        restoreWidth = (int) (mScreenWidth * 0.33);
                    } else {
                        restoreWidth = wvParams.getWidth();
                    }
                    if (wvParams.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "mScreenHeight: " + mScreenHeight);
                        restoreHeight = mScreenHeight - (10 * 2);
                    } else {
                        restoreHeight = wvParams.getHeight();
                    }
                    // 设置可拖拽窗口坐标
                    if (wvParams.getOriginX() == 0) {
                        restoreX = 10 * 5;
                    } else {
                        restoreX = wvParams.getOriginX();
                    }
                    if (wvParams.getOriginY() == 0) {
                        restoreY = 10 * 2;
                    } else {
                        restoreY = wvParams.getOriginY();
                    }
                    NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                    NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                    NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                    NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);
                    // isReadyToRestore marks that restore bounds are now available to the restore
                    // action.
                    isReadyToRestore = true;
                }
            }
            handleProblemDeviceOrMulator();
        }

    }

    /**
     * onResume生命周期
     */
    public void onResume() {
        // Reapplies the immersive flags only while a window is open, then re-registers the
        // rotation sensor and resumes the WebView; errors are logged.
        try {
            NgWebviewLog.d(TAG, "onResume...");
            NgWebviewLog.d(TAG, "sensor registered: " + mSensorRotator.isRegistered());
            NgWebviewLog.d(TAG, "rotation: " + rotation);
            if (!isFistOpen) {
                setImmersiveLayout();
            }
            // 屏幕监听注册
            mSensorRotator.restart(wvParams.isTurnOffSensor());
            if (uniWv != null) {
                uniWv.onResume();
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "onResume error: ", e);
        }
    }

    /**
     * onStop生命周期
     */
    public void onStop() {
        // Stops the rotation sensor and calls the WebView's onStop; without a config, the sensor
        // call is skipped.
        NgWebviewLog.d(TAG, "onStop...");
        NgWebviewLog.d(TAG, "sensor registered: " + mSensorRotator.isRegistered());
        NgWebviewLog.d(TAG, "rotation: " + rotation);
        // 屏幕监听取消
        if (wvParams != null) {
            mSensorRotator.stop(wvParams.isTurnOffSensor());
        } else {
            NgWebviewLog.w(TAG, "wvParams is null , skip sensor stop in onStop...");
        }
        if (uniWv != null) {
            uniWv.onStop();
        }

    }

    /**
     * @return webview 是否可以后退
     */
    public boolean canGoBack() {
        // False when no WebView exists, for example after onDestroy.
        if (uniWv != null) {
            return uniWv.canGoBack();
        }
        return false;
    }

    /**
     * onBackPressed
     */
    public void onBackPressed() {
        // For non-survey pages that allow the back key and are not secure verification, the press
        // steps back in history when possible and otherwise closes the window. In every case the
        // page's onClickDeviceBackKey hook is then offered the press while the WebView exists.
        NgWebviewLog.d(TAG, "onBackPressed...");
        if (uniWv == null) {
            NgWebviewLog.d(TAG, "onBackPressed() uniWv is null...");
        }
        if (wvParams == null) {
            NgWebviewLog.d(TAG, "onBackPressed() wvParams is null...");
        }
        if (uniWv != null && wvParams != null && !wvParams.isSurvey() && wvParams.isSupportBackKey() && !wvParams.isSecureVerify()) {
            NgWebviewLog.d(TAG, "uniWv.canGoBack(): " + uniWv.canGoBack());
            NgWebviewLog.d(TAG, "wvParams.isSurvey(): " + wvParams.isSurvey());
            NgWebviewLog.d(TAG, "wvParams.isSupportBackKey(): " + wvParams.isSupportBackKey());
            // While a PDF is showing, the press hides it and returns to the WebView without
            // stepping back in history.
            if (uniWv.canGoBack()) {
                if (uniWv != null && uniWv.canGoBack()
                        && (!wvParams.isHasPdfView() || mPdfViewRoot == null || mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                    uniWv.goBack();
                }
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    if (mPdfViewRoot != null) {
                        mPdfViewRoot.setVisibility(View.GONE);
                    }
                }
            } else {
                // With no history left, the press closes the window with reason "onBackPressed".
                closeWebview("onBackPressed");
            }
        }
        if (uniWv != null) {
            // 执行JS
            onClickDeviceBackKeyCallBack();
        }
    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        // Releases the sensor, keyboard and WebView resources and resets shared state; isDestroyed
        // turns a second call into a no-op.
        NgWebviewLog.d(TAG, "onDestroy...");
        if (isDestroyed) {
            NgWebviewLog.w(TAG, "already destroyed , skip duplicate onDestroy...");
            return;
        }
        isDestroyed = true;

        clearCloseButtonImages();
        // 注销监听
        if (wvParams != null) {
            mSensorRotator.release(wvParams.isTurnOffSensor());
        } else {
            NgWebviewLog.w(TAG, "wvParams is null , skip sensor release in onDestroy...");
        }
        mKeyboardDelegate.release();
        NgWebviewLog.d(TAG, "uniWv: " + uniWv);
        // The WebView is torn down only while attached: its history is cleared, it is detached
        // from its parent, blanked with an empty document, then destroyed and dropped.
        if (uniWv != null && uniWv.isAttachedToWindow()) {
            uniWv.clearHistory();
            ((ViewGroup) uniWv.getParent()).removeView(uniWv);
            uniWv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            uniWv.onDestroy();
            uniWv = null;
        }
        // The WebView update state goes back to NO_UPDATE for the next open.
        mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
        // 清空弹窗数据
        if (outJumpDialog != null) {
            outJumpDialog.destroy();
            outJumpDialog = null;
        }

        // With the Activity null, later calls to closeWebview, refreshNavigationBar, onJsCallback,
        // onExecuteJsText and onLoadNewUrl return early.
        mNgWebviewContext = null;
        webviewBackgroundColor = null;
        webviewBackgroundAlpha = null;
        isSetFirstLandscapeDragSize = true;
        isDraggableFullScreen = false;
        isReadyToRestore = false;
        // Clearing wvParams and mProxy ends getInstance access and makes config-dependent handlers
        // skip their work.
        wvParams = null;
        mProxy = null;
        oldUrl = "";
        shrinkAnimation = null;
        growAnimation = null;
        mNgwebviewClose = null;
    }

    /**
     * onActivityResult生命周期
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards Activity results to the WebView; nothing happens once the WebView is gone.
        NgWebviewLog.d(TAG, "onActivityResult...");
        if (uniWv != null) {
            uniWv.onActivityResult(requestCode, resultCode, data);
        }
    }





    //=================================================================================================================
    //===================================================================================================================
    //==================================================== JS <--> Native  相关 ====================================================
    //===================================================================================================================
    //=================================================================================================================


    public static class JsBridgeApi {
        /**
         * Object exposed to pages as AndroidJSBridge. It only forwards to the proxy, so the two
         * annotated methods are all that JavaScript can call.
         */
        private final NgWebviewProxy2 host;

        JsBridgeApi(NgWebviewProxy2 host) {
            this.host = host;
        }

        /**
         * JavaScript interface methods run on a WebView background thread, not the UI thread, so
         * the handlers behind them post UI work to the UI thread.
         */
        @JavascriptInterface //API 17以上供js访问，添加此注释
        public void nativeCall(String appId, String paramJsonArray) {
            host.nativeCall(appId, paramJsonArray);
        }

        @JavascriptInterface//API 17以上供js访问，添加此注释
        public void postMsgToNative(String paramJsonObject) {
            host.postMsgToNative(paramJsonObject);
        }
    }

    // JS 调用 Native，交给 SharedNativeCall 处理
    public void nativeCall(String appId, String paramJsonArray) {
        // Forwards to SharedNativeCall, which may close the window, hide loading, or dispatch
        // through handleExtendFunc using the actions given in the constructor.
        mNativeCall.nativeCall(appId, paramJsonArray);
    }

    /**
     * 执行JS
     *
     * @param paramJsonObject 消息内容(包含标识)
     */
    public void postMsgToNative(String paramJsonObject) {
        // Handles a page message. SharedJSBridgeHandler gets the first chance; unclaimed messages
        // are matched on methodId for navigation bar actions, the exit notice dialog, SDK channel
        // versions, edge snapping and back key takeover. Any error is logged.
        NgWebviewLog.d(TAG, "postMsgToNative, json=" + paramJsonObject);
        try {
            boolean handled = mJsBridgeHandler.handle(paramJsonObject).handled;
            NgWebviewLog.d(TAG, "postMsgToNative SharedJSBridgeHandler.handle handled=" + handled);
            if (handled) {
                return;
            }

            // Parse errors throw and end in the outer catch; identifier is empty when missing.
            JSONObject dataJO = new JSONObject(paramJsonObject);
            String methodId = dataJO.optString("methodId");
            JSONObject reqDataObj = dataJO.optJSONObject("reqData");
            String identifier = dataJO.optString("identifier");
            // resultJO is a second copy of the whole incoming message, so replies echo every
            // original field plus the result or error fields.
            JSONObject resultJO = new JSONObject(paramJsonObject);
            if ("navigation_bar_func".equalsIgnoreCase(methodId)) {
                if (reqDataObj == null) {
                    NgWebviewLog.e(TAG, "navigation_bar_func reqData is null");
                    return;
                }
                if (mNgWebviewContext == null) {
                    NgWebviewLog.e(TAG, "navigation_bar_func mGameContext is null");
                    return;
                }
                // Each action is posted to the UI thread because this method runs on the bridge
                // thread; unknown actions do nothing.
                switch (reqDataObj.optString("action")) {
                    case "goBack": //回退
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 执行JS
                                    jsCallbackOfGmbridge("", "gmbridge_back");
                                    if (uniWv != null && uniWv.canGoBack()) {
                                        uniWv.goBack();
                                        refreshNavigationBar();
                                    }
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func goBack Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "goForward": //前进
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 执行JS
                                    jsCallbackOfGmbridge("", "gmbridge_forward");
                                    if (uniWv != null && uniWv.canGoForward()) {
                                        uniWv.goForward();
                                        refreshNavigationBar();
                                    }
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func goForward Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "close": //关闭
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 执行JS
                                    jsCallbackOfGmbridge("", "gmbridge_close");
                                    closeWebview("js");
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func close Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "show": //显示导航栏
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isShowNavigationBar = true;
                                    // The keyboard delegate is told whether the page itself hid
                                    // the bar.
                                    mKeyboardDelegate.setHideNavigationBarByWeb(false);

                                    // In landscape, the top bar is used for a draggable window
                                    // that is not full-screen and the right bar otherwise;
                                    // portrait always uses the bottom bar.
                                    if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                                        if (wvParams != null && wvParams.isDraggable() && !isDraggableFullScreen) {
                                            showTopNavigationBar();
                                        } else {
                                            showRightNavigationBar();
                                        }
                                    } else {
                                        showBottomNavigationBar();
                                    }
                                    mContentView.invalidate();
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func show Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "hide": //隐藏导航栏
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isShowNavigationBar = false;
                                    mKeyboardDelegate.setHideNavigationBarByWeb(true);

                                    hideNavigationBar();
                                    mContentView.invalidate();
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func hide Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "refresh": //刷新：
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 执行JS
                                    jsCallbackOfGmbridge("", "gmbridge_refresh");
                                    if (uniWv != null) {
                                        uniWv.reload();
                                    }
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func refresh Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "showCloseButton": //显示关闭按钮
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NgWebviewLog.d(TAG, "navigation_bar_func showCloseButton...");
                                    if (mNgwebviewClose != null) {
                                        mNgwebviewClose.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func showCloseButton Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "hideCloseButton": //隐藏关闭按钮
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NgWebviewLog.d(TAG, "navigation_bar_func hideCloseButton...");
                                    if (mNgwebviewClose != null) {
                                        mNgwebviewClose.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func hideCloseButton Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "restore": //可拖拽还原
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (wvParams != null && !wvParams.isDraggable()) {
                                        NgWebviewLog.e(TAG, "This is not DraggableMode. This function does not support usage.");
                                        return;
                                    }
                                    // Restore is refused in portrait as well as for non-draggable
                                    // windows.
                                    if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                                        NgWebviewLog.e(TAG, "The interface cannot be restored in the vertical screen mode.");
                                        return;
                                    }
                                    NgWebviewLog.d(TAG, "isReadyToRestore: " + isReadyToRestore);
                                    mNavigationBar.restore();
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func restore Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "max": //可拖拽最大化
                        UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (wvParams != null && !wvParams.isDraggable()) {
                                        NgWebviewLog.d(TAG, "This is not DraggableMode. This function does not support usage.");
                                        return;
                                    }
                                    mNavigationBar.enterMaximize();
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func max Exception: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    // Button states are refreshed after 100 ms rather than at once.
                    case "refreshBtnStatus": //刷新导航栏按钮状态
                        UIUtils.runOnUiThreadDelayed(mNgWebviewContext, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    refreshNavigationBar();
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "navigation_bar_func refreshBtnStatus Exception: " + e.getMessage());
                                }
                            }
                        }, 100);
                        break;
                    default:
                        break;
                }
            } else if ("gmbridge_show_notice".equalsIgnoreCase(methodId)) {
                /** 出站弹框*/
                this.outJumpDialogJsonStr = paramJsonObject;
                // The raw message is kept in outJumpDialogJsonStr and parsed again on the UI
                // thread; the dialog is shown only after its background image has loaded.
                UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NgWebviewLog.d(TAG, "outJumpDialogJsonStr: " + outJumpDialogJsonStr);
                            JSONObject showNoticeJO = null;
                            try {
                                showNoticeJO = new JSONObject(outJumpDialogJsonStr);
                            } catch (JSONException e) {
                                NgWebviewLog.e(TAG, "gmbridge_show_notice JSONException: " + e.getMessage());
                            }

                            if (showNoticeJO == null) {
                                return;
                            }
                            NgWebviewLog.d(TAG, "outJumpDialogJsonStr Obj: " + showNoticeJO);

                            JSONObject showNoticeReqData = showNoticeJO.optJSONObject("reqData");
                            if (showNoticeReqData == null) {
                                NgWebviewLog.e(TAG, ("gmbridge_show_notice showNoticeReqData is null"));
                                return;
                            }
                            String imageUrl = showNoticeReqData.optString("image_url");
                            outJumpDialogRedirectUrl = showNoticeReqData.optString("redirect_url");
                            outJumpDialogReqShareData = showNoticeReqData.optJSONObject("req_share_data");
                            // delay is in seconds and is -1 when absent; the dialog task waits
                            // that many seconds after the image loads, or 5 seconds by default.
                            int delay = showNoticeReqData.optInt("delay", -1);
                            // 尺寸优先级：指定尺寸 > 比例拉伸 > 默认
                            double sizeScale = showNoticeReqData.optDouble("size_scale");
                            // optDouble returns NaN for missing keys, which the NaN checks below
                            // use to tell whether scaling was requested; optInt returns 0, which
                            // means no specific size.
                            double adaptiveScale = showNoticeReqData.optDouble("adaptive_scale");
                            int widthHorizont = showNoticeReqData.optInt("width_h");
                            int heightHorizont = showNoticeReqData.optInt("height_h");
                            int widthVertical = showNoticeReqData.optInt("width_v");
                            int heightVertical = showNoticeReqData.optInt("height_v");

                            NgWebviewLog.d(TAG, "outJumpDialogRedirectUrl: " + outJumpDialogRedirectUrl);
                            NgWebviewLog.d(TAG, "outJumpDialogReqShareData: " + outJumpDialogReqShareData);
                            if (outJumpDialog == null) {
                                outJumpDialog = new OutJumpDialog(mNgWebviewContext);
                            }
                            /** 设置横竖屏的宽高以及关闭按钮位置*/
                            // 横屏默认尺寸
                            isLandscapeDefaultSize = true;
                            NgWebviewLog.d(TAG, "outJumpDialog --- Landscape default size...");
                            // Defaults come from SizeUtil relative to the screen, with 768 by 500
                            // passed in for landscape and 556 by 670 for portrait.
                            outJumpDialog.dialogLandscapeWidth = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 768);
                            outJumpDialog.dialogLandscapeHeight = (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 500);
                            // 竖屏默认尺寸
                            isPortraitDefaultSize = true;
                            NgWebviewLog.d(TAG, "outJumpDialog --- Portrait default size...");
                            outJumpDialog.dialogPortraitWidth = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 556);
                            outJumpDialog.dialogPortraitHeight = (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 670);

                            // 设置比例拉伸兼容适配
                            if (!Double.isNaN(sizeScale) && !Double.isNaN(adaptiveScale)) {
                                // Scaling needs both values and sets only the landscape size, from
                                // the screen height. For example, height 1080 with size_scale 0.8
                                // and adaptive_scale 1.5 gives 864 high and 1296 wide.
                                isLandscapeDefaultSize = false;
                                isPortraitDefaultSize = false;
                                NgWebviewLog.d(TAG, "outJumpDialog --- Landscape and Portrait adaptive scale size...");
                                if (mScreenHeight < mScreenWidth) {
                                    outJumpDialog.dialogLandscapeWidth = (int) (mScreenHeight * sizeScale * adaptiveScale);
                                    outJumpDialog.dialogLandscapeHeight = (int) (mScreenHeight * sizeScale);
                                } else {
                                    outJumpDialog.dialogLandscapeWidth = (int) (mScreenHeight * sizeScale * adaptiveScale);
                                    outJumpDialog.dialogLandscapeHeight = (int) (mScreenHeight * sizeScale);
                                }
                            }
                            // 设置横屏 specific 尺寸
                            if (widthHorizont != 0 && heightHorizont != 0) {
                                // Specific sizes override both the defaults and the scaling for
                                // their orientation, but only when width and height are both
                                // non-zero.
                                isLandscapeDefaultSize = false;
                                NgWebviewLog.d(TAG, "outJumpDialog --- Landscape Specific size...");
                                outJumpDialog.dialogLandscapeWidth = widthHorizont;
                                outJumpDialog.dialogLandscapeHeight = heightHorizont;
                            }
                            // 设置竖屏 specific 尺寸
                            if (widthVertical != 0 && heightVertical != 0) {
                                isPortraitDefaultSize = false;
                                NgWebviewLog.d(TAG, "outJumpDialog --- Portrait Specific size...");
                                outJumpDialog.dialogPortraitWidth = widthVertical;
                                outJumpDialog.dialogPortraitHeight = heightVertical;
                            }

                            if (isLandscapeDefaultSize) {
                                // Default-size dialogs size the close button from the larger
                                // landscape side; for example, 900 by 600 gives a 60-pixel button
                                // with 30-pixel margins. Other sizes use SizeUtil values computed
                                // from 48, 24 and 20.
                                int closeLandscapeWH = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 15;
                                int closeLandscapeMarginX = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 30;
                                outJumpDialog.setDialogCloseButtonLocationAndSizeOfLandscape(
                                        closeLandscapeWH, closeLandscapeWH, closeLandscapeMarginX, closeLandscapeMarginX);
                            } else {
                                outJumpDialog.setDialogCloseButtonLocationAndSizeOfLandscape(
                                        (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48),
                                        (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48),
                                        (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 24),
                                        (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 20));
                            }
                            if (isPortraitDefaultSize) {
                                int closePortraitWH = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 15;
                                int closePortraitMarginX = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 30;
                                outJumpDialog.setDialogCloseButtonLocationAndSizeOfPortrait(
                                        closePortraitWH, closePortraitWH, closePortraitMarginX, closePortraitMarginX);
                            } else {
                                outJumpDialog.setDialogCloseButtonLocationAndSizeOfPortrait(
                                        (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48),
                                        (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48),
                                        (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 24),
                                        (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 20));
                            }
                            // 根据屏幕方向设置弹窗横竖屏状态
                            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                                // CurrentScreenStatus is 0 in landscape and 1 in portrait, the
                                // same values updateDialogSize sets when the screen turns; the 999
                                // sentinel sets neither.
                                outJumpDialog.CurrentScreenStatus = 0;
                                NgWebviewLog.d(TAG, "dialogLandscapeWidth: " + outJumpDialog.dialogLandscapeWidth);
                                NgWebviewLog.d(TAG, "dialogLandscapeHeight: " + outJumpDialog.dialogLandscapeHeight);
                            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                                outJumpDialog.CurrentScreenStatus = 1;
                                NgWebviewLog.d(TAG, "dialogPortraitWidth: " + outJumpDialog.dialogPortraitWidth);
                                NgWebviewLog.d(TAG, "dialogPortraitHeight: " + outJumpDialog.dialogPortraitHeight);
                            }

                            // Glide delivers the image to this target, and the show task is built
                            // only then, so the dialog appears only after a successful load.
                            mCustomTarget = new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    loadOutJumpDialogRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                outJumpDialog.outJumpDialogBackground = resource;
                                                outJumpDialog.showOfConfirmAndCancelDialog(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        NgWebviewLog.d(TAG, "tempReqShareData: " + outJumpDialogReqShareData);
                                                        // Confirm forwards the whole original message
                                                        // through handleExtendFunc when share data is
                                                        // present, and otherwise loads the redirect URL in
                                                        // this WebView; both paths dismiss the dialog.
                                                        if (outJumpDialogReqShareData != null) {
                                                            NgWebviewLog.d(TAG, "dialog json2: " + outJumpDialogJsonStr);
                                                            handleExtendFunc(outJumpDialogJsonStr);
                                                            outJumpDialog.dismiss();
                                                        } else {
                                                            onLoadNewUrl(outJumpDialogRedirectUrl);
                                                            outJumpDialog.dismiss();
                                                        }
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (outJumpDialog != null) {
                                                            outJumpDialog.dismiss();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                NgWebviewLog.e(TAG, "gmbridge_show_notice Exception: " + e.getMessage());
                                            }
                                        }
                                    };
                                    // Scheduling needs isUiActive, which the close completion
                                    // turns off, so a load that finishes after close does not
                                    // queue the dialog.
                                    if (isUiActive && loadOutJumpDialogRunnable != null) {
                                        UIUtils.postDelayed(loadOutJumpDialogRunnable, delay != -1 ? (delay * 1000L) : (5 * 1000L));
                                    }
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            };
                            // Glide is bound to the host Activity; the request manager and target
                            // are kept so they can be cleared on close.
                            mGameActivityRequestManager = Glide.with(mNgWebviewContext);
                            mGameActivityRequestManager.load(imageUrl).into(mCustomTarget);

                        } catch (Exception e) {
                            NgWebviewLog.e(TAG, "gmbridge_show_notice Exception: " + e.getMessage());
                        }
                    }
                });
            } else if ("getAllUniSdkChannelVersion".equalsIgnoreCase(methodId)) {
                // 获取NG渠道信息
                JSONArray channelsJSONArray = null;
                if (reqDataObj != null) {
                    channelsJSONArray = reqDataObj.optJSONArray("channels");
                    NgWebviewLog.d(TAG, "channels: " + channelsJSONArray);
                }
                // Without the SDK base class, the page gets errorCode -1 with a message instead of
                // versions.
                if (isHasUnisdk) {
                    // getAllUNISDKVersion must be a JSON object string; a parse failure throws
                    // JSONException to the outer catch, which logs it.
                    JSONObject versionJo = new JSONObject(wvParams.getAllUNISDKVersion());

                    // No channel list, or an empty one, returns every version; otherwise only
                    // string entries with a non-empty version are kept. For example, versions
                    // {"a":"1.0","b":""} with channels ["a","b",3] give {"a":"1.0"}.
                    if (channelsJSONArray == null || channelsJSONArray.length() == 0) {
                        try {
                            resultJO.put("result", new JSONObject(wvParams.getAllUNISDKVersion()));
                            onJsCallback(identifier, resultJO.toString());
                        } catch (JSONException e) {
                            NgWebviewLog.e(TAG, "getAllUniSdkChannelVersion Exception: " + e.getMessage());
                        }
                    } else {
                        JSONObject resultJArray = new JSONObject();
                        for (int index = 0; index < channelsJSONArray.length(); index++) {
                            Object obj = channelsJSONArray.get(index);
                            if (obj instanceof String) {
                                if (!TextUtils.isEmpty(versionJo.optString((String) obj))) {
                                    resultJArray.put((String) obj, versionJo.optString((String) obj));
                                }
                            }
                        }

                        try {
                            resultJO.put("result", resultJArray);
                            onJsCallback(identifier, resultJO.toString());
                        } catch (JSONException e) {
                            NgWebviewLog.e(TAG, "getAllUniSdkChannelVersion Exception: " + e.getMessage());
                        }
                    }
                } else {
                    try {
                        resultJO.put("errorCode", -1);
                        resultJO.put("errorMessage", "The product package is not integrated with UNISDK.");
                        onJsCallback(identifier, resultJO.toString());
                    } catch (JSONException e) {
                        NgWebviewLog.e(TAG, "getAllUniSdkChannelVersion Exception: " + e.getMessage());
                    }
                }
            } else if ("NGWebViewUpdateLocation".equalsIgnoreCase(methodId)) {
                /** 手动控制左右自动吸附*/
                UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                    // Snaps a draggable window to the left or right edge on request; floating
                    // values other than Right or Left do nothing.
                    @Override
                    public void run() {
                        try {
                            if (reqDataObj == null) {
                                NgWebviewLog.e(TAG, "NGWebViewUpdateLocation reqData is null");
                                return;
                            }
                            if (wvParams == null) {
                                NgWebviewLog.e(TAG, "NGWebViewUpdateLocation wvParams is null");
                                return;
                            }
                            String floating = reqDataObj.optString("floating");
                            if (!wvParams.isDraggable() || TextUtils.isEmpty(floating)) {
                                NgWebviewLog.e(TAG, "NGWebViewUpdateLocation no support Non-dragging");
                            }
                            int leftDistance = 50;
                            int rightDistance = 50;

                            if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
                                leftDistance = 100;
                            } else if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
                                rightDistance = 100;
                            }
                            if ("Right".equals(floating)) {
                                //右边
                                int targetX = mScreenWidth - mUniWvRootViewLayoutParams.width - rightDistance;
                                // The right-edge target leaves the edge gap; for example, screen
                                // width 2400, window width 800 and gap 50 give x 1550.
                                mDragAnimator.animateAdsorb(mUniWvRootViewLayoutParams.x, targetX, rootViewDragTarget());
                            } else if ("Left".equals(floating)) {
                                //左边
                                mDragAnimator.animateAdsorb(mUniWvRootViewLayoutParams.x, leftDistance, rootViewDragTarget());
                            }
                        } catch (Exception e) {
                            NgWebviewLog.e(TAG, "NGWebViewUpdateLocation Exception: " + e.getMessage());
                        }
                    }
                });
            } else if ("updateBackKeyStatus".equalsIgnoreCase(methodId)) {
                // js调用设置是否接管Back键接口
                if (reqDataObj != null) {
                    // Status "1" takes over the back key, and any other value, including none,
                    // releases it; with no reqData, nothing changes.
                    if ("1".equals(reqDataObj.optString("status"))) {
                        wvParams.setSupportBackKey(true);
                    } else {
                        wvParams.setSupportBackKey(false);
                    }

                }
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "postMsgToNative Exception error: " + e.getMessage());
        }
    }

    // Native 代发 HTTP 请求，结果回调给 JS
    private void handleNativeHttpRequest(JSONObject reqData, final String identifier) {
        // Runs a page's HTTP request through the WebView's fallback agent and returns the JSON
        // result to the page. With no WebView or no agent, the page gets a fixed error reply with
        // code -1 at once.
        if (reqData == null) {
            NgWebviewLog.e(TAG, "nativeHttpRequest reqData is null");
            return;
        }
        AbstractWebViewFallbackAgent fallbackAgent = uniWv != null ? uniWv.getFallbackAgent() : null;
        if (fallbackAgent == null) {
            NgWebviewLog.e(TAG, "nativeHttpRequest FallbackAgent is null");
            this.onJsCallback(identifier,
                    "{\"code\":-1,\"httpCode\":-1,\"body\":\"\",\"headers\":{},\"errorMessage\":\"Agent not available\"}");
            return;
        }
        fallbackAgent.handleNativeHttpRequest(reqData, identifier,
                new AbstractWebViewFallbackAgent.NativeHttpRequestCallback() {
                    @Override
                    public void onResult(final String resultIdentifier, final String responseJson) {
                        // The result may arrive on another thread, so it is handed to the UI
                        // thread; after onDestroy it is dropped.
                        if (mNgWebviewContext != null) {
                            UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                                @Override
                                public void run() {
                                    onJsCallback(resultIdentifier, responseJson);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 刷新navigationBar
     */
    public void refreshNavigationBar() {
        // Recomputes the enabled state of back and forward for both bars through
        // SharedNavigationCore, which is told whether RTL is enabled.
        NgWebviewLog.d(TAG, "refresh navigationBar status...");

        if (mNgWebviewContext == null) {
            NgWebviewLog.d(TAG, "refreshNavigationBar——mGameContext is null");
            return;
        }

        // Any button not yet found is looked up through the host Activity's findViewById.
        if (rForward == null) {
            rForward = (ImageView) mNgWebviewContext.findViewById(ResIdReader.getId(mNgWebviewContext, "r_forward"));
        }
        if (rBack == null) {
            rBack = (ImageView) mNgWebviewContext.findViewById(ResIdReader.getId(mNgWebviewContext, "r_back"));
        }
        if (tForward == null) {
            tForward = (ImageView) mNgWebviewContext.findViewById(ResIdReader.getId(mNgWebviewContext, "t_forward"));
        }
        if (tBack == null) {
            tBack = (ImageView) mNgWebviewContext.findViewById(ResIdReader.getId(mNgWebviewContext, "t_back"));
        }

        mNavigationCore.refreshNavigationBar(rBack, rForward, tBack, tForward,
                wvParams != null && wvParams.isEnableRtl());
    }

    /**
     * 控制当前显示前进或者后退成功，js
     *
     * @param identifier     用于判断游戏方调用的哪个函数
     * @param resultCallback 结果回调名称，用户定义
     */
    public void jsCallbackOfGmbridge(String identifier, String resultCallback) {
        // Calls the page function named by resultCallback with identifier as its only string
        // argument, and only when gmbridge is enabled; the typeof test stops pages without that
        // function from throwing. For example, gmbridge_back with an empty identifier runs
        // javascript:typeof gmbridge_back !== 'undefined' && gmbridge_back('').
        if (uniWv == null || wvParams == null) {
            return;
        }
        //gmbridge是否开启
        boolean isGmbridgeEnable = wvParams.isGmbridge();

        if (!isGmbridgeEnable) return;
        String js = String.format("javascript:typeof %s !== 'undefined' && %s('%s')", resultCallback, resultCallback, identifier);
        NgWebviewLog.d(TAG, "call js  :  %s", js);
        // The evaluation result is ignored.
        uniWv.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }


    /**
     * JS回调结果
     *
     * @param identifier     identifier 用于ng标识Native调用的哪个函数
     * @param respJSONString respJSONString 为JS的返回数据字符串，需要判空处理
     */
    public void onJsCallback(String identifier, String respJSONString) {
        //客户端返回游戏的时间
        final long clientCallbackTime = System.currentTimeMillis();
        // Delivers a reply to window.UniSDKNativeCallback with the identifier, the response and
        // the time of this call. The timestamp is taken before posting, so UI queue delay is not
        // included; empty identifiers or responses are dropped.
        if (mNgWebviewContext != null) {
            UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                @Override
                public void run() {
                    if (uniWv != null && !TextUtils.isEmpty(respJSONString) && !TextUtils.isEmpty(identifier)) {
                        String safeIdentifier = escapeJsString(identifier);
                        String safeRespJSONString = escapeJsString(respJSONString);
                        // Both strings are escaped before being wrapped in single quotes, so their
                        // quotes and backslashes stay part of the string content.
                        uniWv.evaluateJavascript("window.UniSDKNativeCallback", "'" + safeIdentifier + "', '" + safeRespJSONString + "', " + clientCallbackTime);
                    }
                }
            });
        }
    }

    /**
     * Escapes backslashes and single quotes only; for example, a'b\c becomes a\'b\\c. All other
     * characters pass through unchanged.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * JS转义字符串：仅转义反斜杠
     */
    private String escapeJavaScriptString(String str) {
        // Unlike escapeJsString, this leaves single quotes as they are; for example, a'b\c becomes
        // a'b\\c.
        if (str == null) {
            return null;
        }
        return str.replace("\\", "\\\\");
    }

    /**
     * JS回调结果（仅转义反斜杠）
     *
     * @param identifier     用于ng标识Native调用的哪个函数
     * @param respJSONString JS的返回数据字符串
     */
    public void onJsCallback2(String identifier, String respJSONString) {
        //客户端返回游戏的时间
        final long clientCallbackTime = System.currentTimeMillis();
        // Same delivery as onJsCallback, but only backslashes are escaped, through
        // escapeJavaScriptString.
        if (mNgWebviewContext != null) {
            UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                @Override
                public void run() {
                    if (uniWv != null && !TextUtils.isEmpty(respJSONString) && !TextUtils.isEmpty(identifier)) {
                        String safeIdentifier = escapeJavaScriptString(identifier);
                        String safeRespJSONString = escapeJavaScriptString(respJSONString);
                        uniWv.evaluateJavascript("window.UniSDKNativeCallback", "'" + safeIdentifier + "', '" + safeRespJSONString + "', " + clientCallbackTime);
                    }
                }
            });
        }
    }

    /**
     * jssdk 注册回调接口
     *
     * @param jsText JS字符串
     */
    public void onExecuteJsText(String jsText) {
        // Runs script text in the page through SharedJSCallbackSender with no result callback;
        // empty text or a closed instance is skipped.
        NgWebviewLog.i(TAG, "onExecuteJsText JSText: " + jsText);
        if (TextUtils.isEmpty(jsText)) {
            NgWebviewLog.i(TAG, "onExecuteJsText JSText is null");
            return;
        }
        if (mNgWebviewContext == null) {
            NgWebviewLog.e(TAG, "onExecuteJsText mGameContext is null");
            return;
        }
        mJsCallbackSender.onExecuteJsText(jsText, null);
    }

    /**
     * 加载新的url地址
     *
     * @param url 新地址
     */
    public void onLoadNewUrl(String url) {
        // Loads the URL on the UI thread; it is skipped after onDestroy or when the WebView is
        // gone.
        NgWebviewLog.i(TAG, "onLoadNewUrl url: " + url);
        if (mNgWebviewContext != null) {
            UIUtils.runOnUiThreadSafely(mNgWebviewContext, new Runnable() {
                @Override
                public void run() {
                    if (uniWv != null) {
                        uniWv.loadUrl(url);
                    }
                }
            });
        }
    }


    //=================================================================================================================
    //=================================================== 图片、视频下载 ===================================================
    //=================================================================================================================

    /********需要申请权限，故保存需要接着验权**********/
    private void requestSaveWebImage(String identifier, String imageURL) {
        // Stores the pending image request, then either asks the permission module for storage
        // access or saves straight away when access is already granted. The permission reply
        // arrives in the callback that openWebView registered.
        this.mImageURL = imageURL;
        this.mIdentifier = identifier;
        this.mPendingSaveType = "image";
        if (!PermissionUtil.hasWritePermission(mNgWebviewContext)) {
            /** 设置权限申请弹框文本*/
            LanguageUtil.getPermissionText(mNgWebviewContext, 329, wvParams);
            /** 保存图片需要先申请Android Permission:android.permission.WRITE_EXTERNAL_STORAGE*/
            JSONObject json = new JSONObject();
            try {
                json.put("methodId", "requestPermission");
                json.put("permissionName", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                json.put("firstText", LanguageUtil.msg);
                json.put("retryText", LanguageUtil.msg);
                json.put("positiveText", LanguageUtil.sure);
                json.put("negativeText", LanguageUtil.cancel);
                json.put("refuseTip", LanguageUtil.refuseTip);
                json.put("firstTwoBtn", "true");
                json.put("shouldRetry", "false");
                json.put("showDialog", LanguageUtil.enablePermissionTip);
                json.put("gotoSetting", "true");
                json.put("gotoSettingReason", LanguageUtil.settingTip);
                // The extra value "webSave" is the tag the permission callback checks before
                // resuming a save.
                json.put("extra", "webSave");
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "requestPermission save image JSONException: " + e.getMessage());
            }
            // The request goes through ModulesManager to the permission module; if a put above
            // failed, the fields already put are still sent.
            ModulesManager.getInst().extendFunc("NgWebViewProxy2", "permission", json.toString());
        } else {
            NgWebviewLog.d(TAG, "no need to request storage Permission...");
            saveWebImg(this.mIdentifier, this.mImageURL, true);
        }
    }

    /**
     * 下载保存图片
     *
     * @param imageURL 图片地址
     * @param save     保存到本地 true:下载保存, false:取消保存
     */
    private void saveWebImg(String identifier, String imageURL, boolean save) {
        // Delegates the download to SharedImageSaver; the result, including the cancelled case
        // when save is false, reaches the page through onJsCallback.
        mImageSaver.saveWebImg(mNgWebviewContext, imageURL, identifier, save, new SharedImageSaver.OnSaveResult() {
            public void onJsCallback(String identifier, String respDate) {
                NgWebviewProxy2.this.onJsCallback(identifier, respDate);
            }
        });
    }

    /**
     * Same flow as requestSaveWebImage, but mPendingSaveType is "video", so the permission
     * callback resumes saveWebVideo.
     */
    private void requestSaveWebVideo(String identifier, String videoURL) {
        this.mVideoURL = videoURL;
        this.mIdentifier = identifier;
        this.mPendingSaveType = "video";
        if (!PermissionUtil.hasWritePermission(mNgWebviewContext)) {
            LanguageUtil.getPermissionText(mNgWebviewContext, 329, wvParams);
            JSONObject json = new JSONObject();
            try {
                json.put("methodId", "requestPermission");
                json.put("permissionName", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                json.put("firstText", LanguageUtil.msg);
                json.put("retryText", LanguageUtil.msg);
                json.put("positiveText", LanguageUtil.sure);
                json.put("negativeText", LanguageUtil.cancel);
                json.put("refuseTip", LanguageUtil.refuseTip);
                json.put("firstTwoBtn", "true");
                json.put("shouldRetry", "false");
                json.put("showDialog", LanguageUtil.enablePermissionTip);
                json.put("gotoSetting", "true");
                json.put("gotoSettingReason", LanguageUtil.settingTip);
                json.put("extra", "webSave");
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "requestPermission save video JSONException: " + e.getMessage());
            }
            ModulesManager.getInst().extendFunc("NgWebViewProxy2", "permission", json.toString());
        } else {
            NgWebviewLog.d(TAG, "no need to request storage Permission for video...");
            saveWebVideo(this.mIdentifier, this.mVideoURL, true);
        }
    }

    private void saveWebVideo(String identifier, String videoURL, boolean save) {
        // SharedVideoSaver reports back through onJsCallback, like the image saver.
        mVideoSaver.saveWebVideo(mNgWebviewContext, videoURL, identifier, save, new SharedVideoSaver.OnSaveResult() {
            public void onJsCallback(String identifier, String respDate) {
                NgWebviewProxy2.this.onJsCallback(identifier, respDate);
            }
        });
    }

    /**
     * 初始化NgWebviewCloseBtn按钮
     */
    private void initNgwebviewCloseBtn() {
        // Configures the floating close button. When enabled, it gets the configured size,
        // top-left margins and state images; when disabled, it is hidden and its image state is
        // empty. In both cases a click closes with reason "button".
        mNgwebviewClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mNgWebviewContext, "ngwebview_close"));
        if (wvParams.isCloseButtonVisible()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mNgwebviewClose.getLayoutParams();
            layoutParams.width = wvParams.getCloseBtnWidth();
            layoutParams.height = wvParams.getCloseBtnHeight();
            layoutParams.setMargins(wvParams.getCloseBtnOriginX(), wvParams.getCloseBtnOriginY(), 0, 0);
            mNgwebviewClose.setLayoutParams(layoutParams);
            mNgwebviewClose.setVisibility(View.VISIBLE);
            // Config images are merged over the images captured from the button, so a state
            // without a configured image keeps the drawable from the layout.
            CloseButtonStyler.StateImages mergedImages = CloseButtonStyler.mergeNonNullImages(CloseButtonStyler.captureCurrentImages(mNgwebviewClose), CloseButtonStyler.resolveConfigImages(mNgwebviewClose, wvParams.getCloseBtnNormalImg(), wvParams.getCloseBtnHoverImg(), wvParams.getCloseBtnPushedImg()));
            mCloseButtonImages = mergedImages;
            CloseButtonStyler.applyStateImages(mNgwebviewClose, mergedImages);
        } else {
            mCloseButtonImages = CloseButtonStyler.emptyState();
            mNgwebviewClose.setVisibility(View.GONE);
        }

        mNgwebviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebview("button");
            }
        });
    }

    /**
     * 传感器监听回调
     *
     * @param rotation           方向
     * @param isScreenOnListener 是否为开屏监听
     */
    private void onRotationChanged(int rotation, boolean isScreenOnListener) {
        // Rotation changes from the sensor rotator and from onConfigurationChanged all go to the
        // controller.
        mRotationController.onRotationChanged(rotation, isScreenOnListener);
    }


    /**
     * 适配问题机型或模拟器
     */
    private void handleProblemDeviceOrMulator() {
        mRotationController.handleProblemDeviceOrMulator();
    }

    /**
     * 位置、尺寸外部控制(根据参数动态控制webview的位置、尺寸)
     * location 格式为 x,y；size 格式为 w,h
     */
    @Override
    public void updateSizeAndLocation(String location, String size) {
        // location has the form "x,y" and size the form "w,h"; the controller parses them.
        mRotationController.updateSizeAndLocation(location, size);
    }

    /**
     * 横竖屏幕更新出站弹窗尺寸
     */
    private void updateDialogSize() {
        // Only a showing dialog is updated: the screen status flag is set from the rotation, then
        // the close button and window attributes are reapplied using the sizes chosen when the
        // dialog was built.
        NgWebviewLog.d(TAG, "updateDialogSize...");
        if (outJumpDialog == null) {
            return;
        }
        if (!outJumpDialog.isShowing()) {
            return;
        }
        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
            outJumpDialog.CurrentScreenStatus = 0;
            outJumpDialog.updateDialogCloseButton();
            outJumpDialog.updateDialogWindowAttributes();
            NgWebviewLog.d(TAG, "dialogLandscapeWidth: " + outJumpDialog.dialogLandscapeWidth);
            NgWebviewLog.d(TAG, "dialogLandscapeHeight: " + outJumpDialog.dialogLandscapeHeight);
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
            outJumpDialog.CurrentScreenStatus = 1;
            outJumpDialog.updateDialogCloseButton();
            outJumpDialog.updateDialogWindowAttributes();
            NgWebviewLog.d(TAG, "dialogPortraitWidth: " + outJumpDialog.dialogPortraitWidth);
            NgWebviewLog.d(TAG, "dialogPortraitHeight: " + outJumpDialog.dialogPortraitHeight);
        }
    }

    /**
     * 设置可拖拽默认还原尺寸
     */
    @Override
    public void setDefaultDraggableRestoreSize() {
        mRotationController.setDefaultDraggableRestoreSize();
    }

    /**
     * 键盘弹出事件回调
     */
    public interface KeyboardListener {
        /**
         * 上推
         */
        void up();

        /**
         * 下坠
         */
        void down();
    }

    /**
     * 键盘弹出/收起对游戏方的回调
     *
     * @param isKeyboardShow true:键盘弹出，false:键盘收起
     */
    public void webviewKeyboardStateChangeCallBack(boolean isKeyboardShow) {
        // Checks that the page defines window.webviewKeyboardStateChange before calling it with
        // webviewKeyboardShow or webviewKeyboardHide.
        NgWebviewLog.d(TAG, "webviewKeyboardStateChangeCallBack...");
        if (uniWv != null) {
            uniWv.evaluateJavascript("typeof(window.webviewKeyboardStateChange)", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    NgWebviewLog.i(TAG, "typeof(window.webviewKeyboardStateChange) " + value);
                    // evaluateJavascript reports the typeof result as a JSON string, so the
                    // comparison includes the quotes.
                    if ("\"function\"".equals(value)) {
                        if (isKeyboardShow) {
                            onExecuteJsText("window.webviewKeyboardStateChange('webviewKeyboardShow')");
                        } else {
                            onExecuteJsText("window.webviewKeyboardStateChange('webviewKeyboardHide')");
                        }
                    }
                }
            });
        }
    }

    /**
     * ngwebviewResizeEnd回调
     */
    public void ngwebviewResizeEndCallBack() {
        // Tells the page the new WebView size in pixels after a resize ends, for example
        // window.ngwebviewResizeEnd(800, 600), provided the page defines that function.
        NgWebviewLog.d(TAG, "ngwebviewResizeEndCallBack...");
        if (uniWv != null) {
            uniWv.evaluateJavascript("typeof(window.ngwebviewResizeEnd)", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    NgWebviewLog.i(TAG, "typeof(window.ngwebviewResizeEnd) " + value);
                    if ("\"function\"".equals(value)) {
                        onExecuteJsText(String.format("window.ngwebviewResizeEnd(%d, %d)", uniWv.getWidth(), uniWv.getHeight()));
                    }
                }
            });
        }
    }

    /**
     * 安卓设备返回键
     */
    public void onClickDeviceBackKeyCallBack() {
        // Offers the back press to the page together with whether history can still go back, for
        // example window.onClickDeviceBackKey(false);, reading canGoBack when the typeof reply
        // arrives.
        NgWebviewLog.d(TAG, "onClickDeviceBackKeyCallBack...");
        if (uniWv != null) {
            uniWv.evaluateJavascript("typeof(window.onClickDeviceBackKey)", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    NgWebviewLog.i(TAG, "typeof(window.onClickDeviceBackKey) " + value);
                    if ("\"function\"".equals(value)) {
                        onExecuteJsText("window.onClickDeviceBackKey(" + uniWv.canGoBack() + ");");
                    }
                }
            });
        }
    }

    @Override
    public boolean isFloatViewMode() {
        // Always true for this proxy; the shared helpers read it through WebViewHost.
        return true;
    }
}
