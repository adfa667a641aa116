/*
 * Detects blank pages in a WebView and reports timing and error context when one is found. On each
 * page start it resets per-page state, bumps a page version and, for whitelisted URLs with the
 * feature enabled, schedules a slow-load report and a timeout fallback on the main looper.
 * Commit-visible and finished callbacks schedule a delayed check that runs an async chain of pixel
 * and JS checkers, with the worker handler for the pixel checkers. The chain delivers a single
 * result to onCheckResult, which builds a wv_whiteScreen event from the tracked main-frame,
 * resource and console errors. Renderer death reports directly, and destroy tears everything down.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.PerformanceMonitorConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker.JsContentChecker;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker.ScreenPixelAboveAPI26Checker;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker.ScreenPixelChecker;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor.AsyncInterceptor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor.AsyncInterceptorChain;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.WebResourceUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebChromeClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as a WebView client contract and a Chrome client contract, so the page-lifecycle,
 * error, console and prompt callbacks all update the same per-page state.
 */
public class PerformanceWhiteScreenClient extends AbstractPerformanceClient
        implements UniWebViewClient.UniWebViewClientContract,
                   UniWebChromeClient.UniWebChromeClientContract {

    private static final String TAG = "PerformanceWhiteScreenClient";
    /**
     * Used twice: as the slow-load report deadline after page start, and as the check delay after
     * onPageFinished.
     */
    private static final long PAGE_FINISHED_CHECK_DELAY_MS = 3000L;
    /**
     * Fallback deadline: if neither onPageFinished nor onPageCommitVisible has fired 6000 ms after
     * page start, a check runs immediately.
     */
    private static final long PAGE_TIMEOUT_CHECK_DELAY_MS = 6000L;
    /**
     * Short settle delay after the first visible commit before checking pixels, giving the frame
     * time to paint.
     */
    private static final long COMMIT_VISIBLE_CHECK_DELAY_MS = 500L;

    private final long checkDelayMillis;
    private Runnable slowLoadCheck;
    private Runnable timeoutCheck;
    protected Runnable pendingCheck;
    /**
     * Keeps every scheduled check Runnable, because pendingCheck is overwritten by each
     * scheduleCheck call and alone could not cancel the earlier ones.
     */
    private final List<Runnable> scheduledChecks = new ArrayList<>();
    /**
     * Records which schedule started the running check; onCheckResult reads it back, or reports
     * "unknown" if it is null.
     */
    private String pendingTrigger;

    /**
     * Set once by destroy; the page lifecycle callbacks and onRenderProcessGone return early after
     * that.
     */
    private boolean destroyed;
    /**
     * Holds at most three distinct subresource failures per page, cleared on each page start.
     */
    private final List<JSONObject> resourceErrors = new ArrayList<>();
    private int jsErrorCount;
    private JSONObject lastJsError;

    // 主框架错误追踪
    private boolean mainFrameError;
    /**
     * -1 means no main-frame HTTP error was seen; getWhiteScreenReason treats any value of 400 or
     * more as a main-frame error.
     */
    private int mainHttpStatusCode = -1;
    private int mainErrorCode = -1;
    private String mainErrorUrl = "";

    // 主线程Handler（用于调度检测
    protected final Handler mainHandler;
    /**
     * Background looper owned by this client; it starts in the constructor and only destroy quits
     * it.
     */
    protected final HandlerThread workerThread;
    protected final Handler workerHandler;

    // 页面版本号（用于防止快速切页导致的误检测
    protected final AtomicLong pageVersion = new AtomicLong(0);

    /**
     * Non-null while a check chain is running; doCheck refuses to start a second chain until
     * onCheckResult or a reset clears it.
     */
    protected AsyncInterceptorChain<CheckRequest, CheckResult> currentChain;
    protected JsContentChecker jsContentChecker;
    protected boolean pageCommitVisible;
    protected boolean pageFinished;
    protected long pageStartTime;
    protected boolean loadSlowReported;
    /**
     * Once true, no further white-screen event is sent for this page, whether it came from the
     * chain or from renderer death.
     */
    protected boolean finalResultReported;
    protected boolean hasChecked;
    // 当前页面是否命中白名单（每次 onPageStarted 时更新）
    private boolean mIsCurrentPageWhitelisted = true;

    /**
     * Passes the 3000 ms default as the check delay.
     */
    public PerformanceWhiteScreenClient(WVTraceEventManager eventManager) {
        this(eventManager, PAGE_FINISHED_CHECK_DELAY_MS);
    }

    /**
     * 带延迟参数的构造函数
     *
     * @param eventManager     事件管理器
     */
    public PerformanceWhiteScreenClient(WVTraceEventManager eventManager, long checkDelayMillis) {
        super(eventManager);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.checkDelayMillis = checkDelayMillis;

        // The worker thread must be started before getLooper is called, otherwise the Handler
        // would have no looper to bind to.
        this.workerThread = new HandlerThread("WhiteScreenWorker");
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        if (destroyed) {
            return;
        }
        // The version is bumped before the reset so that any Runnable still queued from the
        // previous page sees a stale captured version and does nothing.
        pageStartTime = System.currentTimeMillis();
        // 页面版本号递增（防止快速切页）
        pageVersion.incrementAndGet();
        // 重置所有状态
        resetOnNewPage();

        // 在页面开始时就判断是否命中白名单，并缓存结果
        final PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // Cached here so later callbacks for the same page reuse one whitelist decision instead of
        // re-reading config with a possibly changed URL.
        mIsCurrentPageWhitelisted = config.isUrlMatchWhitelist(url);
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "onPageStarted url=" + url + ", whitelisted=" + mIsCurrentPageWhitelisted);
        }

        // Slow-load and timeout timers need both the whitelist and the feature switch, while the
        // commit and finish checks below need only the whitelist; the switch is tested again
        // before reporting.
        if (mIsCurrentPageWhitelisted && config.getWvWhiteScreen().isEnable()) {
            scheduleSlowLoad(view, url);
            scheduleTimeoutCheck(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (destroyed) {
            return;
        }
        // Also read by the timeout timer and by getWhiteScreenReason to tell a load timeout from a
        // rendered but empty page.
        pageCommitVisible = true;
        if (mIsCurrentPageWhitelisted) {
            // 延迟执行检测
            scheduleCheck(view, url, COMMIT_VISIBLE_CHECK_DELAY_MS, "page_commit_visible_delay");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (destroyed) {
            return;
        }
        // Marking the page finished stops the slow-load and timeout timers from firing even if
        // their removal races with dispatch.
        pageFinished = true;
        cancelSlowLoad();
        if (mIsCurrentPageWhitelisted) {
            // 延迟执行检测
            scheduleCheck(view, url, PAGE_FINISHED_CHECK_DELAY_MS, "page_finished_delay");
        }
    }

    private void scheduleSlowLoad(final WebView view, final String url) {
        // Captured so the Runnable can tell whether it still belongs to the page that scheduled
        // it.
        final long pageVer = pageVersion.get();
        slowLoadCheck = () -> {
            // Reports at most once per page and only if the page is still loading 3000 ms after
            // start; onPageFinished cancels this Runnable.
            if (pageVer == pageVersion.get() && !pageFinished && !loadSlowReported) {
                loadSlowReported = true;
                WVTraceEvent event = createEvent("wv_load_slow");
                if (event != null) {
                    event.put("elapsedMs", System.currentTimeMillis() - pageStartTime)
                            .put("pageFinished", false)
                            .put("pageCommitVisible", pageCommitVisible);
                    report(event);
                }
            }
        };
        // Posted with the fixed 3000 ms constant; the constructor's delay argument has no effect
        // on this timer.
        mainHandler.postDelayed(slowLoadCheck, PAGE_FINISHED_CHECK_DELAY_MS);
    }

    private void scheduleTimeoutCheck(final WebView view, final String url) {
        final long pageVer = pageVersion.get();
        timeoutCheck = () -> {
            // Example: page starts at t=0 and nothing has committed by t=6000, so a check runs at
            // once with trigger page_started_timeout; if a commit arrived at t=800 this does
            // nothing.
            if (pageVer == pageVersion.get() && !pageFinished && !pageCommitVisible) {
                scheduleCheck(view, url, 0L, "page_started_timeout");
            }
        };
        mainHandler.postDelayed(timeoutCheck, PAGE_TIMEOUT_CHECK_DELAY_MS);
    }

    /**
     * Several checks can be queued per page (commit at +500 ms, finish at +3000 ms, timeout); the
     * first one to run starts the chain, and later ones are dropped by doCheck's guards.
     */
    private void scheduleCheck(final WebView view, final String url, long delayMillis, final String trigger) {
        final long pageVer = pageVersion.get();
        pendingCheck = () -> {
            // 检查页面是否仍然有效
            if (pageVer == pageVersion.get()) {
                this.pendingTrigger = trigger;
                doCheck(view, url, trigger);
            } else if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "白屏检测跳过: 页面已切换");
            }
        };
        // Tracked so that cancelPendingCheck can remove every queued check, not only the latest.
        scheduledChecks.add(pendingCheck);
        mainHandler.postDelayed(pendingCheck, delayMillis);
    }

    private void cancelSlowLoad() {
        if (slowLoadCheck != null) {
            mainHandler.removeCallbacks(slowLoadCheck);
            slowLoadCheck = null;
        }
    }

    private void cancelTimeoutCheck() {
        if (timeoutCheck != null) {
            mainHandler.removeCallbacks(timeoutCheck);
            timeoutCheck = null;
        }
    }

    private void doCheck(WebView view, String url, String trigger) {
        // Skips if the page already has a result, the view is gone, or a chain is still running.
        // This keeps at most one chain per page in flight.
        if (finalResultReported || view == null || currentChain != null) {
            return;
        }
        this.pendingTrigger = trigger;
        // The request carries the current page version and start time so the checkers work against
        // this page's timeline.
        CheckRequest request = new CheckRequest(view, url, pageVersion.get(), pageStartTime);
        CheckResult failResult = CheckResult.whiteScreen("fallback", "all_interceptors_skipped", "detection_failed");

        // 注册拦截器链
        // 1. ScreenPixelChecker - 截图分析
        // 2. ScreenPixelAboveAPI26Checker - API >= 26 额外处理
        // 3. JsContentChecker - JS 内容检测
        List<AsyncInterceptor<CheckRequest, CheckResult>> interceptors = new ArrayList<>();
        interceptors.add(new ScreenPixelChecker(mainHandler, workerHandler));
        interceptors.add(new ScreenPixelAboveAPI26Checker(mainHandler, workerHandler));
        jsContentChecker = new JsContentChecker();
        interceptors.add(jsContentChecker);
        // Interceptors run in the order added: the pixel checkers first, then JS content. The last
        // argument is a white-screen fallback result.
        currentChain = new AsyncInterceptorChain<>(interceptors, request, this::onCheckResult, failResult);
        currentChain.proceed(request);
    }

    /**
     * Clears all per-page evidence and timers. Tasks queued on the worker thread are dropped and
     * any running chain is cancelled, so results from the old page cannot reach onCheckResult.
     */
    private void resetOnNewPage() {
        hasChecked = false;
        pageCommitVisible = false;
        pageFinished = false;
        loadSlowReported = false;
        finalResultReported = false;
        pendingTrigger = null;
        resourceErrors.clear();
        jsErrorCount = 0;
        lastJsError = null;
        // 重置主框架错误追踪
        mainFrameError = false;
        mainHttpStatusCode = -1;
        mainErrorCode = -1;
        mainErrorUrl = "";

        cancelPendingCheck();
        cancelSlowLoad();
        cancelTimeoutCheck();

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "reset white-screen state for new page");
        }

        // 清理拦截器链相关资源
        workerHandler.removeCallbacksAndMessages(null);
        // Cancelling before nulling lets the chain stop its own pending work; dropping the
        // reference alone would leave it able to call back.
        if (currentChain != null) {
            currentChain.cancel();
            currentChain = null;
        }
        jsContentChecker = null;
    }

    /**
     * Clears pendingCheck and every Runnable in scheduledChecks from the main handler, then
     * empties the list.
     */
    private void cancelPendingCheck() {
        if (pendingCheck != null) {
            mainHandler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
        for (Runnable runnable : scheduledChecks) {
            mainHandler.removeCallbacks(runnable);
        }
        scheduledChecks.clear();
    }

    /**
     * 拦截器链回调
     */
    private void onCheckResult(CheckResult result) {
        // A late or duplicate chain callback after a result has already been reported for this
        // page is ignored here.
        if (finalResultReported || result == null) {
            return;
        }
        // The request must be read before currentChain is cleared below, because its check start
        // time and traces feed the event.
        CheckRequest request = currentChain != null ? currentChain.getRequest() : null;
        // Set before reporting so that the remaining scheduled checks and renderer-death handling
        // see this page as done.
        finalResultReported = true;
        hasChecked = true;

        cancelPendingCheck();
        cancelTimeoutCheck();

        long checkEndTime = System.currentTimeMillis();
        // Example: page started at 1000, check started at 1600 and ended at 2400, giving
        // checkStartMs 600 and totalCheckTime 1400.
        long totalCheckTime = checkEndTime - pageStartTime;
        // 计算检测开始时间（相对于 onPageStarted 的毫秒数
        long checkStartMs = 0;
        String tracesJson = "";
        if (request != null) {
            checkStartMs = request.getCheckStartTime() - pageStartTime;
            tracesJson = request.getTracesJo().toString();
        }

        // 清除拦截器链引用
        currentChain = null;

        if (PerformanceLog.isDebug()) {
            PerformanceLog.i(TAG, "白屏检测完成: " + result.getType()
                    + ", 检测方式=" + result.getChecker()
                    + ", 详情=" + result.getDetail()
                    + ", 检测开始=" + checkStartMs + "ms"
                    + ", 检测完成=" + totalCheckTime + "ms"
                    + ", traces=" + tracesJson);
        }

        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig();
        // Non-white results and a disabled switch end here silently; the state stays marked
        // reported, so no later check runs for this page.
        if (!result.isWhiteScreen() || !config.getWvWhiteScreen().isEnable()) {
            return;
        }
        // The classified cause from page context takes precedence over the checker's own reason.
        String reason = getWhiteScreenReason(result);
        WVTraceEvent event = createEvent("wv_whiteScreen");
        if (event != null) {
            event.put("whiteScreenTrigger", pendingTrigger != null ? pendingTrigger : "unknown")
                    .put("whiteScreenReason", reason)
                    .put("pageCommitVisible", pageCommitVisible)
                    .put("pageFinished", pageFinished)
                    .put("mainFrameError", mainFrameError)
                    .put("mainErrorCode", mainErrorCode)
                    .put("mainErrorUrl", mainErrorUrl)
                    .put("mainHttpStatusCode", mainHttpStatusCode)
                    .put("timeToFirstFrameMs",
                            pageCommitVisible ? checkStartMs : -1L)
                    .put("checkStartRelativeMs", checkStartMs)
                    .put("checkEndRelativeMs", totalCheckTime)
                    .put("checker", result.getChecker())
                    .put("checkReason", result.getDetail())
                    .put("traces", tracesJson)
                    .put("resourceErrors", new JSONArray(resourceErrors))
                    .put("jsErrorCount", jsErrorCount)
                    .put("lastJsError", lastJsError);
            report(event);
        }
    }

    /**
     * Picks the first matching cause in priority order. Example: a main-frame 404 together with
     * console errors yields main_frame_error, and a page with no errors that neither committed nor
     * finished yields load_timeout.
     */
    private String getWhiteScreenReason(CheckResult result) {
        if (mainFrameError || mainHttpStatusCode >= 400) {
            return "main_frame_error";
        }
        if (!resourceErrors.isEmpty()) {
            return "resource_error";
        }
        if (jsErrorCount > 0) {
            return "js_error";
        }
        if (!pageFinished && !pageCommitVisible) {
            return "load_timeout";
        }
        if (result.getReason() != null && !result.getReason().isEmpty()) {
            return result.getReason();
        }
        return "no_visible_content";
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // WebResourceRequest and WebResourceError are only available from API 23, so older devices
        // rely on the four-argument overload instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (request == null) {
            return;
        }
        // Main-frame failures are stored in dedicated fields and never counted as resource errors.
        if (request.isForMainFrame()) {
            mainFrameError = true;
            mainErrorCode = error != null ? error.getErrorCode() : -1;
            mainErrorUrl = request.getUrl() != null ? sanitizeUrl(request.getUrl().toString()) : "";
            return;
        }
        // Caps the list at three entries; a fourth distinct failure is dropped without being
        // built.
        if (resourceErrors.size() >= 3) {
            return;
        }
        JSONObject errorJo = new JSONObject();
        try {
            errorJo.put("url", request.getUrl() != null ? sanitizeUrl(request.getUrl().toString()) : "")
                    .put("resourceType", WebResourceUtil.guessResourceType(request).getValue())
                    .put("errorCode", error != null ? error.getErrorCode() : -1)
                    .put("errorDesc", error != null && error.getDescription() != null
                            ? error.getDescription().toString() : "");
            // Goes through the duplicate check so repeated failures of the same resource take only
            // one slot.
            addResourceError(errorJo);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The legacy overload is always treated as a main-frame failure because it carries no
        // frame information.
        mainFrameError = true;
        mainErrorCode = errorCode;
        mainErrorUrl = sanitizeUrl(failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (request == null || errorResponse == null) {
            return;
        }
        if (request.isForMainFrame()) {
            mainFrameError = true;
            // Stores the status code, which by itself makes getWhiteScreenReason return
            // main_frame_error.
            mainHttpStatusCode = errorResponse.getStatusCode();
            mainErrorUrl = request.getUrl() != null ? sanitizeUrl(request.getUrl().toString()) : "";
            return;
        }
        if (resourceErrors.size() >= 3) {
            return;
        }
        JSONObject errorJo = new JSONObject();
        try {
            errorJo.put("url", request.getUrl() != null ? sanitizeUrl(request.getUrl().toString()) : "")
                    .put("resourceType", WebResourceUtil.guessResourceType(request).getValue())
                    .put("statusCode", errorResponse.getStatusCode())
                    .put("reasonPhrase", errorResponse.getReasonPhrase());
            addResourceError(errorJo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Duplicates are detected by comparing the serialized JSON text, so entries only match when
     * every field and key order agree.
     */
    private void addResourceError(JSONObject newError) {
        String newErrorStr = newError.toString();
        for (JSONObject existing : resourceErrors) {
            if (existing.toString().equals(newErrorStr)) {
                return;
            }
        }
        resourceErrors.add(newError);
    }

    private String sanitizeUrl(String url) {
        if (url == null) {
            return "";
        }
        int queryIndex = url.indexOf('?');
        int fragmentIndex = url.indexOf('#');
        int endIndex = url.length();
        if (queryIndex >= 0) {
            endIndex = Math.min(endIndex, queryIndex);
        }
        if (fragmentIndex >= 0) {
            endIndex = Math.min(endIndex, fragmentIndex);
        }
        String sanitizedUrl = url.substring(0, endIndex);
        // The length cap is applied after the cut, so a long path still ends up at most 512 chars
        // long.
        return sanitizedUrl.substring(0, Math.min(sanitizedUrl.length(), 512));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Counts every error-level console message, but keeps details only for the first one per
        // page, since lastJsError is filled only while null.
        if (consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            jsErrorCount++;
            if (lastJsError == null) {
                lastJsError = new JSONObject();
                try {
                    lastJsError.put("type", "console_error")
                            .put("message", truncate(consoleMessage.message(), 512))
                            .put("sourceUrl", sanitizeUrl(consoleMessage.sourceId()))
                            .put("lineNumber", consoleMessage.lineNumber());
                } catch (Exception ignored) {
                }
            }
        }
        // Returning false leaves the console message to the default WebView handling.
        return false;
    }

    /**
     * Null becomes an empty string, so the JSON field is always present.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The JS checker's probe answers through a prompt carrying this marker, and defaultValue
        // holds the payload. Other prompts fall through to the default handling.
        if ("PROMPT_WHITE_SCREEN_CHECK".equals(message)) {
            // 处理 JS 内容检测回调
            AsyncInterceptorChain<CheckRequest, CheckResult> chain = currentChain;
            if (chain != null && jsContentChecker != null) {
                jsContentChecker.onAsyncResult(defaultValue, chain);
            }
            // Confirming the prompt is required so the blocked JS prompt call returns; returning
            // true tells the WebView not to show a dialog.
            confirmJsPromptResult(result);
            return true;
        }
        return false;
    }

    /**
     * 确认 JsPromptResult
     */
    protected void confirmJsPromptResult(JsPromptResult result) {
        result.confirm();
    }

    @Override
    public void onWebViewDestroy() {
        destroy();
    }

    @Override
    public void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // RenderProcessGoneDetail exists only from API 26, so earlier versions do nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Skips if a result was already reported for this page, which also keeps renderer death
        // from producing a second event.
        if (destroyed || finalResultReported || !mIsCurrentPageWhitelisted) {
            return;
        }
        // 检查业务开关
        PerformanceMonitorConfig config = WebViewLayeredConfigJsonManager
                .getInstance().getPerformanceMonitorConfig();
        if (!config.getWvWhiteScreen().isEnable()) {
            return;
        }
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "onRenderProcessGone, report unified white-screen event");
        }
        // Marked before reporting so any chain result still in flight for this page is ignored by
        // onCheckResult.
        finalResultReported = true;
        long totalTime = System.currentTimeMillis() - pageStartTime;
        WVTraceEvent event = createEvent("wv_whiteScreen");
        if (event != null) {
            event.put("whiteScreenTrigger", "render_process_gone")
                    .put("whiteScreenReason", "render_process_gone")
                    .put("pageCommitVisible", pageCommitVisible)
                    .put("pageFinished", pageFinished)
                    .put("timeToFirstFrameMs", pageCommitVisible ? 0 : -1)
                    .put("mainFrameError", mainFrameError)
                    .put("mainErrorCode", mainErrorCode)
                    .put("mainErrorUrl", mainErrorUrl)
                    .put("mainHttpStatusCode", mainHttpStatusCode)
                    .put("resourceErrors", new JSONArray(resourceErrors))
                    .put("jsErrorCount", jsErrorCount)
                    .put("lastJsError", lastJsError)
                    .put("checker", "render_process_gone")
                    .put("checkReason", "renderer process gone")
                    .put("checkStartRelativeMs", -1)
                    .put("checkEndRelativeMs", totalTime)
                    .put("traces", "");
            // The detail adds whether the renderer crashed and its priority at exit; without it
            // the event is sent with only the shared fields.
            if (detail != null) {
                event.put("didCrash", detail.didCrash())
                        .put("rendererPriorityAtExit", detail.rendererPriorityAtExit());
            }
            report(event);
        }
        // 取消待处理的检测任务和拦截器链
        cancelPendingCheck();
        cancelSlowLoad();
        cancelTimeoutCheck();
        // The renderer is gone, so queued worker tasks and the running chain are dropped to stop
        // them from touching the view.
        workerHandler.removeCallbacksAndMessages(null);
        if (currentChain != null) {
            currentChain.cancel();
            currentChain = null;
        }
    }

    /**
     * Idempotent: the flag makes a second call return at once, whether it comes from
     * onWebViewDestroy or a direct call.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        cancelPendingCheck();
        cancelSlowLoad();
        cancelTimeoutCheck();
        // Reuses the page reset to clear evidence, cancel the worker tasks and cancel the running
        // chain, after the timers are cancelled above.
        resetOnNewPage();
        if (workerThread.isAlive()) {
            // quitSafely lets messages that are already due finish, then stops the looper; the
            // thread is not restarted afterwards.
            workerThread.quitSafely();
        }
    }
}
