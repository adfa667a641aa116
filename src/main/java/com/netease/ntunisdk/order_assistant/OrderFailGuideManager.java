/*
 * Turns a payment failure (channel, error code, message and optional order JSON) into a localized
 * guide that is shown as a dialog, a toast, or only a callback, all through one process-wide
 * instance. Initialization stores the application context and config and wires up the copywriting
 * manager. It then feeds the copywriting key set into the error-code mapper when init finishes, on
 * each hot update and on each successful refresh. showGuide runs a fixed pipeline: match a key,
 * fetch its text, build a GuideResult, pick the UI type from the order status, then either post UI
 * work to the main thread or call back directly. Each guide that gets past the failure checks is
 * reported to the tracking proxy when one is set.
 */
package com.netease.ntunisdk.order_assistant;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 下单失败引导SDK总管理器。
 * 对外的主类（Facade），SDK使用入口。
 */
public class OrderFailGuideManager {

    private static final String TAG = "SdkOrderAssistant";

    /** 配置项key：是否启用UI */
    public static final String PROP_ORDER_FAIL_GUIDE_ENABLE_UI = "ORDER_FAIL_GUIDE_ENABLE_UI";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile OrderFailGuideManager instance;

    /**
     * Holds the application context after init, but setActivityContext may replace it with an
     * Activity, which the dialog and toast then receive.
     */
    private Context context;
    /**
     * This is the same object the caller passed to init, so setEnableUI and setLanguage change the
     * caller's config too; it stays null until init runs.
     */
    private GuideConfig config;
    /**
     * Kept so that init can hand it to the copywriting manager even when the setter was called
     * before init.
     */
    private AsyncProxy<NetworkResponse, NetworkRequest> asyncNetworkProxy;
    /**
     * Invoked only on the no-UI path in triggerCallback, never after a toast or dialog is shown.
     */
    private Proxy<Void, GuideResult> callbackProxy;
    private Proxy<Void, TrackEvent> trackProxy;

    private final CopywritingManager copywritingManager;
    private final ErrorCodeMapper errorCodeMapper;

    /**
     * Set true once copywriting init reports back, even when loading failed. showGuide and
     * refreshCopywriting check it, and reset clears it.
     */
    private volatile boolean initialized = false;
    /**
     * Tracks at most one dialog, because showDialog dismisses the previous one before creating the
     * next.
     */
    private OrderFailGuideDialog currentDialog;
    /**
     * Bound to the main looper so UI work and the async null-context callback run on the UI thread
     * whatever thread calls in.
     */
    private final Handler mainHandler;

    // 弹窗默认标题文案key
    private static final String KEY_DEFAULT_TITLE = "order_fail_guide_title";

    //默认取消按钮文案key
    private static final String KEY_DEFAULT_CANCEL = "order_fail_guide_cancel";

    //  弹窗默认确认按钮文案key
    private static final String KEY_DEFAULT_CONFIRM = "confirm_btn";

    private OrderFailGuideManager() {
        this.copywritingManager = new CopywritingManager();
        this.errorCodeMapper = new ErrorCodeMapper();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The outer unsynchronized check keeps later calls lock-free, and the inner check stops two
     * racing threads from each creating an instance.
     */
    public static OrderFailGuideManager getInstance() {
        if (instance == null) {
            synchronized (OrderFailGuideManager.class) {
                if (instance == null) {
                    instance = new OrderFailGuideManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, GuideConfig config) {
        init(context, config, null);
    }

    /**
     * A null context fails at once and leaves earlier state untouched. Otherwise the callback
     * fires from copywriting init's completion, and initialized becomes true whether or not
     * loading succeeded.
     */
    public void init(Context context, GuideConfig config, InitCallback callback) {
        if (context == null) {
            LogHelper.e(TAG, "Context is null");
            if (callback != null) {
                callback.onInitComplete(false, "Context is null");
            }
            return;
        }

        this.context = context.getApplicationContext();
        this.config = config;

        LogHelper.i(TAG, "Initializing OrderFailGuideManager (sync)");

        copywritingManager.setConfig(config);
        // Re-applied here because the proxy may have been set before init; since
        // setAsyncNetworkProxy also forwards it directly, either call order works.
        copywritingManager.setAsyncNetworkProxy(asyncNetworkProxy);

        // 热更新回调：动态更新ErrorCodeMapper的可用key集合
        copywritingManager.setUpdateListener(allKeys -> {
            LogHelper.i(TAG, "Copywriting hot updated, refreshing ErrorCodeMapper with " + allKeys.size() + " keys");
            errorCodeMapper.updateAvailableKeys(allKeys);
        });

        copywritingManager.init(this.context, success -> {
            if (success) {
                // Only a successful load replaces the mapper's keys, so on failure the mapper
                // keeps whatever key set it already had.
                errorCodeMapper.updateAvailableKeys(copywritingManager.getAllKeys());
            }
            initialized = true;
            LogHelper.i(TAG, "OrderFailGuideManager initialized: " + success);
            if (callback != null) {
                callback.onInitComplete(success, success ? "Success" : "Failed");
            }
        });
    }

    public void initAsync(Context context, GuideConfig config) {
        initAsync(context, config, null);
    }

    /**
     * Follows the same flow as init but loads copywriting through initAsync. For a null context
     * the failure callback is posted to the main thread rather than called inline.
     */
    public void initAsync(Context context, GuideConfig config, InitCallback callback) {
        if (context == null) {
            LogHelper.e(TAG, "Context is null");
            if (callback != null) {
                mainHandler.post(() -> callback.onInitComplete(false, "Context is null"));
            }
            return;
        }

        this.context = context.getApplicationContext();
        this.config = config;

        LogHelper.i(TAG, "Initializing OrderFailGuideManager (async)");

        copywritingManager.setConfig(config);
        copywritingManager.setAsyncNetworkProxy(asyncNetworkProxy);

        // 热更新回调：动态更新ErrorCodeMapper的可用key集合
        copywritingManager.setUpdateListener(allKeys -> {
            LogHelper.i(TAG, "Copywriting hot updated, refreshing ErrorCodeMapper with " + allKeys.size() + " keys");
            errorCodeMapper.updateAvailableKeys(allKeys);
        });

        copywritingManager.initAsync(this.context, success -> {
            if (success) {
                errorCodeMapper.updateAvailableKeys(copywritingManager.getAllKeys());
            }
            initialized = true;
            LogHelper.i(TAG, "OrderFailGuideManager async initialized: " + success);
            if (callback != null) {
                callback.onInitComplete(success, success ? "Success" : "Failed");
            }
        });
    }

    /**
     * 设置异步网络代理（热更新文案）
     * @param asyncNetworkProxy 异步网络代理
     * @return 当前管理器（链式调用）
     */
    public OrderFailGuideManager setAsyncNetworkProxy(AsyncProxy<NetworkResponse, NetworkRequest> asyncNetworkProxy) {
        this.asyncNetworkProxy = asyncNetworkProxy;
        // 同时设置到copywritingManager
        copywritingManager.setAsyncNetworkProxy(asyncNetworkProxy);
        return this;
    }

    /**
     * 设置回调代理
     * @param callbackProxy 回调代理
     * @return 当前管理器（链式调用）
     */
    public OrderFailGuideManager setCallbackProxy(Proxy<Void, GuideResult> callbackProxy) {
        this.callbackProxy = callbackProxy;
        return this;
    }

    /**
     * 设置埋点代理
     * @param trackProxy 埋点代理
     * @return 当前管理器（链式调用）
     */
    public OrderFailGuideManager setTrackProxy(Proxy<Void, TrackEvent> trackProxy) {
        this.trackProxy = trackProxy;
        return this;
    }

    /**
     * 设置是否启用UI（运行时动态设置，仅在配置存在时生效）
     *
     * @param enableUI true启用UI（显示Toast/弹窗），false禁用UI（只回调）
     * @return 当前管理器（链式调用）
     */
    public OrderFailGuideManager setEnableUI(boolean enableUI) {
        // Before init the config is null and the call does nothing; after init it changes the
        // shared config and takes effect on the next showGuide.
        if (this.config != null) {
            this.config.setEnableUI(enableUI);
        }
        return this;
    }

    /**
     * 设置语言（运行时动态设置，仅在配置存在时生效）
     *
     * @param lang 语言码，如 zh-cn, en-us
     * @return 当前管理器（链式调用）
     */
    public OrderFailGuideManager setLanguage(String lang) {
        // Read in buildGuideResult, which maps the code through the copywriting manager into the
        // result's language; before init the call is ignored.
        if (this.config != null) {
            this.config.setLanguage(lang);
        }
        return this;
    }

    /**
     * 显示下单失败引导（无回调）
     * 行为由配置中的enableUI控制：
     * true=弹出UI，false=只回调
     */
    public void showGuide(String platform, String errCode, String errMsg) {
        showGuide(platform, errCode, errMsg, null);
    }

    public void showGuide(String platform, String errCode, String errMsg, String orderInfo) {
        showGuide(platform, errCode, errMsg, orderInfo, null);
    }

    /**
     * 显示下单失败引导（带回调）
     * @param platform 支付渠道
     * @param errCode 原始错误码
     * @param errMsg 原始错误信息
     * @param orderInfo 下单结果，格式为 JSON 字符串。若包含 orderStatus 字段为 11（已取消），则使用Toast显示而非弹窗
     * @param callback 结果回调
     */
    public void showGuide(String platform, String errCode, String errMsg, String orderInfo, ShowCallback callback) {
        LogHelper.i(TAG, "showGuide: channel=" + platform + ", code=" + errCode + ", msg=" + errMsg + ", orderInfo=" + orderInfo);

        // Checked first so that calls made before init completes, or after reset, fail fast
        // through onShowFailed without any UI or tracking.
        if (!initialized) {
            LogHelper.e(TAG, "OrderFailGuideManager not initialized");
            if (callback != null) {
                callback.onShowFailed("OrderFailGuideManager not initialized");
            }
            return;
        }

        // 1. 匹配引导key
        ErrorCodeMapper.MatchResult matchResult = errorCodeMapper.matchKey(platform, errCode, errMsg);
        if (matchResult == null) {
            LogHelper.w(TAG, "No matching guide key found");
            if (callback != null) {
                callback.onShowFailed("No matching guide key found");
            }
            return;
        }

        // 2. 获取文案
        String guideText = copywritingManager.getCopywriting(matchResult.getMatchedKey());
        // Empty text is treated like no match, so a key the mapper accepts but the copywriting
        // lacks produces no UI.
        if (TextUtils.isEmpty(guideText)) {
            String err = "Guide text is empty for key: " + matchResult.getMatchedKey();
            LogHelper.w(TAG, err);
            if (callback != null) {
                callback.onShowFailed(err);
            }
            return;
        }

        // 3. 创建引导结果
        GuideResult result = buildGuideResult(platform, errCode, errMsg, matchResult, guideText);

        // 4. 根据orderInfo中的orderStatus判断UI类型：orderStatus=11（已取消）则使用Toast
        boolean isOrderCancelled = isOrderCancelled(orderInfo);
        // Example: orderInfo {"orderStatus":11} gives TOAST, while null, unparsable JSON or any
        // other status gives DIALOG; a disabled UI or a null config then overrides either choice
        // to CALLBACK.
        result.setUiType(isOrderCancelled ? GuideResult.UIType.TOAST : GuideResult.UIType.DIALOG);

        // 5. 根据配置决定显示UI还是直接回调
        if (config != null && config.isEnableUI()) {
            // 显示UI（Toast或弹窗）
            showUI(result, callback);
        } else {
            // 不显示UI，直接回调并发送埋点（无默认弹窗）
            result.setUiType(GuideResult.UIType.CALLBACK);
            // The CALLBACK type overwrites the TOAST or DIALOG choice above, so tracking records
            // callback as the UI type.
            triggerCallback(result, callback);
        }
    }

    /**
     * Copies the inputs and the match into a fresh result. Language falls back to en-us only when
     * config is null, and the confirm label falls back to Confirm when the confirm key has no
     * text.
     */
    private GuideResult buildGuideResult(String platform, String errCode, String errMsg,
                                          ErrorCodeMapper.MatchResult matchResult, String guideText) {
        GuideResult result = new GuideResult();
        result.setPayChannel(platform);
        result.setRawCode(errCode);
        result.setRawMsg(errMsg);
        result.setGuideKey(matchResult.getMatchedKey());
        result.setGuideText(guideText);
        result.setExactMatch(matchResult.isExactMatch());

        String lang = config != null && copywritingManager != null
                ? copywritingManager.mapLanguageCode(config.getLanguage())
                : "en-us";
        result.setLanguage(lang);

        String confirmText = copywritingManager.getCopywriting(KEY_DEFAULT_CONFIRM);
        if (!TextUtils.isEmpty(confirmText)) {
            result.setConfirmText(confirmText);
        } else {
            result.setConfirmText("Confirm");
        }

        return result;
    }

    private void showUI(GuideResult result, ShowCallback callback) {
        // Runs on the main thread after showGuide has returned, so onShowComplete or onShowFailed
        // arrive asynchronously. A thrown exception skips tracking and completion and is reported
        // through onShowFailed, while a dialog that returns early for lack of a context still
        // counts as shown.
        mainHandler.post(() -> {
            try {
                if (result.getUiType() == GuideResult.UIType.TOAST) {
                    showToast(result);
                } else {
                    showDialog(result);
                }

                trackGuideShow(result);

                if (callback != null) {
                    callback.onShowComplete(result);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "Show UI error: " + e.getMessage(), e);
                if (callback != null) {
                    callback.onShowFailed(e.getMessage());
                }
            }
        });
    }

    private void showDialog(GuideResult result) {
        // Dismissing first keeps two guides in a row from leaving two dialogs open.
        dismissCurrentDialog();

        Context activityContext = getActivityContext();
        if (activityContext == null) {
            LogHelper.e(TAG, "Cannot show dialog: no activity context");
            return;
        }

        currentDialog = OrderFailGuideDialog.fromGuideResult(activityContext, result);
        // All three buttons dismiss the dialog and drop the reference, so a later
        // dismissCurrentDialog finds nothing to close.
        currentDialog.setOnConfirmClickListener(dialog -> {
            dialog.dismiss();
            currentDialog = null;
        });
        currentDialog.setOnCancelClickListener(dialog -> {
            dialog.dismiss();
            currentDialog = null;
        });
        currentDialog.setOnCloseClickListener(dialog -> {
            dialog.dismiss();
            currentDialog = null;
        });

        currentDialog.show();
        LogHelper.i(TAG, "Dialog shown for key: " + result.getGuideKey());
    }

    /**
     * Passes whatever context is stored; the toast class converts it to the application context
     * itself.
     */
    private void showToast(GuideResult result) {
        if (context == null) {
            LogHelper.e(TAG, "Cannot show toast: context is null");
            return;
        }

        OrderFailGuideToast.showFromGuideResult(context, result);
        LogHelper.i(TAG, "Toast shown for key: " + result.getGuideKey());
    }

    private void triggerCallback(GuideResult result, ShowCallback callback) {
        // Tracking runs first, so the event has already been sent if callbackProxy or the callback
        // throws.
        trackGuideShow(result);

        if (callbackProxy != null) {
            callbackProxy.exec(result);
        }

        if (callback != null) {
            callback.onShowComplete(result);
        }

        LogHelper.i(TAG, "Callback triggered for key: " + result.getGuideKey());
    }

    private void trackGuideShow(GuideResult result) {
        // Without a proxy no event is built; the JSON form is produced only for the debug log.
        if (trackProxy != null) {
            TrackEvent event = TrackEvent.orderFailGuideShow(result);
            trackProxy.exec(event);
            LogHelper.d(TAG, "Track event: " + event.toJsonString());
        }
    }

    public void dismissCurrentDialog() {
        // Only a visible dialog is dismissed and cleared; one that is no longer showing stays
        // referenced until the next dialog replaces it.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    private Context getActivityContext() {
        if (context instanceof Activity) {
            return context;
        }
        return context;
    }

    /**
     * 刷新文案（热更新）
     */
    public void refreshCopywriting(CopywritingManager.UpdateCallback callback) {
        // Requires a completed init; otherwise it reports failure without calling the copywriting
        // manager.
        if (!initialized) {
            if (callback != null) {
                callback.onUpdateComplete(false, "Not initialized");
            }
            return;
        }

        copywritingManager.checkAndUpdate((success, message) -> {
            if (success) {
                // Same rule as init: the mapper's keys are replaced only on success.
                errorCodeMapper.updateAvailableKeys(copywritingManager.getAllKeys());
            }
            if (callback != null) {
                callback.onUpdateComplete(success, message);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public GuideConfig getConfig() {
        return config;
    }

    public CopywritingManager getCopywritingManager() {
        return copywritingManager;
    }

    public ErrorCodeMapper getErrorCodeMapper() {
        return errorCodeMapper;
    }

    /**
     * 重置管理器（清除缓存和可用key，需重新初始化）
     */
    public void reset() {
        // Clears copywriting and key state but keeps context, config and proxies, so a later init
        // or initAsync reuses the proxies already set.
        copywritingManager.clearCache();
        errorCodeMapper.clearAvailableKeys();
        initialized = false;
        LogHelper.i(TAG, "OrderFailGuideManager reset");
    }

    /**
     * 设置 Activity 上下文（用于显示弹窗）
     */
    public void setActivityContext(Activity activity) {
        // Replaces the application context stored by init, and a later init call puts the
        // application context back.
        this.context = activity;
    }

    /**
     * 初始化回调接口
     */
    public interface InitCallback {
        /**
         * 初始化完成
         * @param success 是否成功
         * @param message 结果消息
         */
        void onInitComplete(boolean success, String message);
    }

    /**
     * 显示结果回调接口
     */
    public interface ShowCallback {
        /**
         * 显示完成（UI已显示或已触发回调）
         * @param result 引导结果
         */
        void onShowComplete(GuideResult result);

        /**
         * 显示失败
         * @param error 错误信息
         */
        void onShowFailed(String error);
    }

    /**
     * 判断订单是否已取消
     * @param orderInfo 下单结果 JSON 字符串，如包含 orderStatus 字段
     * @return true表示已取消
     */
    private boolean isOrderCancelled(String orderInfo) {
        // Empty or null input, invalid JSON and a missing orderStatus (read as -1) all count as
        // not cancelled; only the value 11 returns true.
        if (TextUtils.isEmpty(orderInfo)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(orderInfo);
            int orderStatus = json.optInt("orderStatus", -1);
            return orderStatus == 11;
        } catch (Exception e) {
            LogHelper.w(TAG, "Failed to parse orderInfo: " + e.getMessage());
            return false;
        }
    }
}
