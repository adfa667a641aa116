/*
 * Base class for WebView fallback agents. It keeps the FallbackConfig it is given for its
 * subclasses, and leaves native HTTP requests to them; a subclass reports the outcome through
 * NativeHttpRequestCallback rather than returning it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api;

import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.support.FallbackLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import org.json.JSONObject;

public abstract class AbstractWebViewFallbackAgent implements
        UniWebViewClient.UniWebViewClientContract {

    protected final FallbackConfig fallbackConfig;

    public AbstractWebViewFallbackAgent(FallbackConfig fallbackConfig) {
        this.fallbackConfig = fallbackConfig;
        if (FallbackLog.isDebug()) {
            // Uses the concrete subclass's simple name as the log tag. The config string is only
            // built when debug logging is on.
            FallbackLog.d(getClass().getSimpleName(), "fallbackConfig: " + fallbackConfig);
        }
    }

    public abstract void handleNativeHttpRequest(JSONObject method, String url, NativeHttpRequestCallback callback);

    public interface NativeHttpRequestCallback {
        /**
         * @param result 成功结果
         * @param error  错误信息
         */
        void onResult(String result, String error);
    }

}
