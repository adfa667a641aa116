/*
 * Connects an order-failure guide manager to the UniSDK channel framework. During init it builds a
 * GuideConfig from SdkMgr properties, installs three proxies and starts the manager's async init:
 * network requests go through HTTPQueue, guide results are forwarded to the game through
 * extendFuncCall on the main thread, and tracking events are saved as client logs. The game then
 * calls extendFunc with JSON that carries methodId and channel, which either shows a guide or
 * refreshes copywriting. Login is satisfied locally with fixed property values, so no account flow
 * runs.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.HTTPCallbackExt;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.order_assistant.AsyncProxy;
import com.netease.ntunisdk.order_assistant.CopywritingManager;
import com.netease.ntunisdk.order_assistant.GuideConfig;
import com.netease.ntunisdk.order_assistant.GuideResult;
import com.netease.ntunisdk.order_assistant.NetworkRequest;
import com.netease.ntunisdk.order_assistant.NetworkResponse;
import com.netease.ntunisdk.order_assistant.OrderFailGuideManager;
import com.netease.ntunisdk.order_assistant.Proxy;
import com.netease.ntunisdk.order_assistant.TrackEvent;

import java.util.Map;

import org.json.JSONObject;

/**
 * 订单助手SDK实现类
 * 提供订单失败后的引导能力
 */
public class SdkOrderAssistant extends SdkBase {

    /**
     * Tag for every UniSdkUtils log call in this class.
     */
    private static final String TAG = "SdkOrderAssistant";
    /**
     * Returned by getChannel; extendFunc compares a request's channel to it, ignoring case, and
     * drops requests for any other channel.
     */
    private static final String CHANNEL = "order_assistant";
    /**
     * Reported as both the SDK and UniSDK version, and also sent as the guide client version.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Bound to the main looper, so the game callbacks posted from the callback proxy and
     * onCallback run on the UI thread whatever thread produced them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public SdkOrderAssistant(Context ctx) {
        super(ctx);
        // 支持无支付模式（订单失败引导不需要支付）
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    /**
     * Always reports code 0 to the listener. Setup errors are only logged, and the manager's async
     * init result is only logged, possibly after finishInit has already run.
     */
    @Override
    public void init(OnFinishInitListener onFinishInitListenre) {
        UniSdkUtils.i(TAG, "init");

        // 初始化 OrderFailGuideManager
        initOrderFailGuideManager();

        if (onFinishInitListenre != null) {
            onFinishInitListenre.finishInit(0);
        }
    }

    /**
     * 初始化订单失败引导管理器
     */
    private void initOrderFailGuideManager() {
        // EB equal to 1 marks overseas; the default of -1 means domestic. That choice sets the
        // default language (EN or ZH_CN), the default config URL and the domestic flag. DEBUG_MODE
        // 1 gives appMode 1, and any other value gives 2.
        try {
            // 检查是否海外环境
            boolean isOverseas = SdkMgr.getInst().getPropInt("EB", -1) == 1;

            // 检查是否debug模式
            int debugMode = SdkMgr.getInst().getPropInt("DEBUG_MODE", 0);

            // 构建配置
            GuideConfig config = new GuideConfig.Builder()
                    .project("unisdk_text")
                    .appId(SdkMgr.getInst().getPropStr("JF_GAMEID"))
                    .clientVersion(VERSION)
                    .clientPlatform("a")
                    .appMode(1 == debugMode ? 1 : 2)
                    .language(SdkMgr.getInst().getPropStr("LANGUAGE_CODE", isOverseas ? "EN" : "ZH_CN"))
                    .enableUI(true)
                    .configBaseUrl(SdkMgr.getInst().getPropStr("ORDER_ASSISTANT_CONFIG_URL", isOverseas
                            ? "https://translate-global.example"
                            : "https://translate-cn.example"))
                    .domestic(!isOverseas)
                    .build();

            // 设置代理
            OrderFailGuideManager.getInstance()
                    .setAsyncNetworkProxy(createAsyncNetworkProxy())
                    .setCallbackProxy(createCallbackProxy())
                    .setTrackProxy(createTrackProxy());

            // 初始化
            OrderFailGuideManager.getInstance().initAsync(myCtx, config,
                    (success, message) -> UniSdkUtils.i(TAG, "OrderFailGuideManager init: " + success + ", " + message));

        } catch (Exception e) {
            // A failure here leaves the manager without its proxies or config, but init still
            // reports success.
            UniSdkUtils.w(TAG, "initOrderFailGuideManager error: " + e.getMessage());
        }
    }

    /**
     * 创建网络代理
     */
    private AsyncProxy<NetworkResponse, NetworkRequest> createAsyncNetworkProxy() {
        // A null request fails at once with code -1, and no HTTP item is queued.
        return (input, callback) -> {
            if (input == null) {
                if (callback != null) {
                    callback.onError(-1, "Request is null");
                }
                return;
            }

            try {
                HTTPQueue.QueueItem queueItem = HTTPQueue.NewQueueItem();
                // Any method other than GET (ignoring case) becomes POST, including a null method,
                // because equalsIgnoreCase(null) is false.
                queueItem.method = "GET".equalsIgnoreCase(input.getMethod()) ? "GET" : "POST";
                queueItem.url = input.getUrl();

                // Copied into a final local so the async HTTP callback can tag the response with
                // the request's type.
                final String requestType = input.getRequestType();

                queueItem.callback = new HTTPCallbackExt() {
                    @Override
                    public boolean processResult(String s, String innerResult) {
                        UniSdkUtils.d(TAG, "HTTPQueue Result: " + s);

                        // 调用回调
                        if (callback != null) {
                            // A non-empty body counts as success and carries the HTTP
                            // responseCode, whatever it is. An empty or null body becomes error -1
                            // "Empty response".
                            if (!TextUtils.isEmpty(s)) {
                                NetworkResponse response = NetworkResponse.success(s);
                                response.setCode(this.responseCode);
                                response.setRequestType(requestType);
                                callback.onSuccess(response);
                            } else {
                                callback.onError(-1, "Empty response");
                            }
                        }
                        return false;
                    }
                };

                // Enqueued on the shared "UniSDK" queue; the result arrives later through
                // processResult, not on this call.
                HTTPQueue.getInstance("UniSDK").addItem(queueItem);
                UniSdkUtils.d(TAG, "HTTPQueue request sent: " + input.getUrl());

            } catch (Exception e) {
                // Failures while building or enqueuing the item reach the caller as error -1 with
                // the exception message.
                UniSdkUtils.w(TAG, "HTTPQueue request error: " + e.getMessage());
                if (callback != null) {
                    callback.onError(-1, e.getMessage());
                }
            }
        };
    }

    /**
     * 创建业务回调代理
     */
    private Proxy<Void, GuideResult> createCallbackProxy() {
        // Always returns null; a null result is ignored and nothing reaches the game.
        return input -> {
            if (input == null) {
                return null;
            }

            // Posted to the main thread. The result is parsed from its JSON form, and only five
            // fields are copied. org.json put with a null value removes the key, so fields missing
            // from the result are left out.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = new JSONObject(input.toJsonString());

                        // 回调到游戏层
                        JSONObject callbackResult = new JSONObject();
                        callbackResult.put("methodId", result.opt("methodId"));
                        callbackResult.put("channel", result.opt("channel"));
                        callbackResult.put("raw_code", result.opt("raw_code"));
                        callbackResult.put("raw_msg", result.opt("raw_msg"));
                        callbackResult.put("guide_text", result.opt("guide_text"));

                        extendFuncCall(callbackResult.toString());

                    } catch (Exception e) {
                        UniSdkUtils.w(TAG, "Callback error: " + e.getMessage());
                    }
                }
            });

            return null;
        };
    }

    /**
     * 创建埋点代理
     */
    private Proxy<Void, TrackEvent> createTrackProxy() {
        // Builds a flat JSON log record: step holds the event id, then each param is copied, so a
        // param named "step" overwrites the event id. A null params map throws inside the try and
        // is only logged.
        return event -> {
            if (event == null) {
                return null;
            }

            try {
                JSONObject session = new JSONObject();
                session.put("step", event.getEventId());

                Map<String, String> params = event.getParams();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    session.put(entry.getKey(), entry.getValue());
                }

                // The record is then handed to saveClientLog with a null first argument.
                UniSdkUtils.d(TAG, "Track event: " + session.toString());

                // 保存客户端日志
                saveClientLog(null, session.toString());

            } catch (Exception e) {
                UniSdkUtils.w(TAG, "Track error: " + e.getMessage());
            }

            return null;
        };
    }

    /**
     * No real account flow: fixed UIN and SESSION values and LOGIN_STAT 1 are stored, then
     * loginDone(0) reports success right away.
     */
    @Override
    public void login() {
        // 订单助手不需要登录
        // 直接设置为已登录状态
        setPropStr("UIN", "SdkOrderAssistantUid");
        setPropStr("SESSION", "SdkOrderAssistantSession");
        setPropInt("LOGIN_STAT", 1);

        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // When hasLogin is false, the session reads as "not_login" and the uid as an empty string.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * This method and the three after it are intentionally empty for this channel.
     */
    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    /**
     * Routes game requests by methodId. Requests with an empty channel are still processed, but
     * they never get an error callback, because both error paths need a non-empty channel.
     */
    @Override
    public void extendFunc(String params) {
        UniSdkUtils.d(TAG, "extendFunc:" + params);
        JSONObject j = new JSONObject();
        String channel = "";
        try {
            j = new JSONObject(params);
            String methodId = j.optString("methodId");
            channel = j.optString("channel");

            // Example: channel "ORDER_ASSISTANT" matches, channel "other" returns silently, and an
            // empty channel passes through.
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            UniSdkUtils.d(TAG, "extendFunc:" + methodId);

            // 处理 showOrderFailGuide 方法
            if ("showOrderFailGuide".equalsIgnoreCase(methodId)) {
                // Re-read on every show request: ORDER_FAIL_GUIDE_ENABLE_UI defaults to 1
                // (enabled) and any other value disables UI. LANGUAGE_CODE defaults to en-us here,
                // unlike the default chosen at init.
                boolean enableUI = SdkMgr.getInst().getPropInt("ORDER_FAIL_GUIDE_ENABLE_UI", 1) == 1;
                String language = SdkMgr.getInst().getPropStr("LANGUAGE_CODE", "en-us");
                UniSdkUtils.d(TAG, "showOrderFailGuide: enable=" + enableUI + ", language=" + language);
                OrderFailGuideManager.getInstance().setEnableUI(enableUI);
                OrderFailGuideManager.getInstance().setLanguage(language);
                handleShowOrderFailGuide(j);
                return;
            }

            // 处理 refreshOrderFailGuideCopywriting 方法
            if ("refreshOrderFailGuideCopywriting".equalsIgnoreCase(methodId)) {
                handleRefreshCopywriting(j);
                return;
            }

            // 方法不存在
            String respMsg = "方法不存在 (channel下methodId不存在)";
            // Unknown methodId: the game gets respCode 1 and errorCode 1, written into the request
            // JSON itself.
            if (!TextUtils.isEmpty(channel)) {
                onCallback(j, 1, respMsg, 1, "methodId is error");
            }

        } catch (Exception e) {
            UniSdkUtils.d(TAG, "extendFunc Exception:" + e.getMessage());
            // If the params are not valid JSON, channel is still empty, so no callback is made.
            // The 10000 callback only fires for exceptions thrown after channel has been read.
            if (!TextUtils.isEmpty(channel)) {
                String respMsg = "未知错误";
                onCallback(j, 10000, respMsg, 1, "unknown error");
            }
        }
    }

    /**
     * 处理显示订单失败引导
     */
    private void handleShowOrderFailGuide(JSONObject params) {
        // pay_channel uses snake case, while rawCode, rawMsg and orderInfo use camel case; each
        // defaults to "". An empty pay_channel returns without showing anything or calling back.
        try {
            String payChannel = params.optString("pay_channel", "");
            String rawCode = params.optString("rawCode", "");
            String rawMsg = params.optString("rawMsg", "");
            String orderInfo = params.optString("orderInfo", "");

            if (TextUtils.isEmpty(payChannel)) {
                return;
            }

            // 设置 Activity 上下文
            if (myCtx instanceof Activity) {
                // The Activity is passed only when the stored context is one; otherwise no
                // Activity is set here.
                OrderFailGuideManager.getInstance().setActivityContext((Activity) myCtx);
            }

            // This callback only logs the show outcome; nothing is sent to the game from it.
            OrderFailGuideManager.getInstance().showGuide(payChannel, rawCode, rawMsg, orderInfo,
                    new OrderFailGuideManager.ShowCallback() {
                        @Override
                        public void onShowComplete(GuideResult result) {
                            if (result != null) {
                                UniSdkUtils.d(TAG, "onShowComplete: " + result.toJsonString());
                            }
                        }

                        @Override
                        public void onShowFailed(String error) {
                            UniSdkUtils.e(TAG, "onShowFailed: " + error);
                        }
                    });

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "handleShowOrderFailGuide Exception:" + e.getMessage());
        }
    }

    /**
     * 处理刷新文案
     */
    private void handleRefreshCopywriting(JSONObject params) {
        try {
            // The refresh outcome is only logged; no result is sent back to the game.
            OrderFailGuideManager.getInstance().refreshCopywriting(new CopywritingManager.UpdateCallback() {
                @Override
                public void onUpdateComplete(boolean success, String message) {
                    UniSdkUtils.d(TAG, "onUpdateComplete: " + success + ", " + message);
                }
            });
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "handleRefreshCopywriting Exception:" + e.getMessage());
        }
    }

    /**
     * 填充响应字段及附加键值对后回调到游戏层
     */
    public void onCallback(final JSONObject j, int respCode, String respMsg, int errorCode, String errorMsg, Object... kvs) {
        // obj is the caller's JSONObject, so the response fields are written into the original
        // request object.
        final JSONObject obj = j;

        try {
            obj.put("respCode", respCode);
            obj.put("respMsg", respMsg);
            obj.put("errorCode", errorCode);
            obj.put("errorMsg", errorMsg);

            // kvs are read as key/value pairs. With odd length the last item is skipped, so
            // ("a",1,"b") adds only a=1. A non-String key throws ClassCastException, which is
            // caught and logged, and nothing is posted.
            if (null != kvs && 1 < kvs.length) {
                for (int i = 0; i < kvs.length - 1; i += 2) {
                    obj.put((String) kvs[i], kvs[i + 1]);
                }
            }

            // Sent to the game on the main thread after all fields are filled in.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    extendFuncCall(obj.toString());
                }
            });
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }
}
