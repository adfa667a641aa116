/*
 * Builds error-triggered fallback agents. Each agent gets its own
 * CommonNetWebResourceRequestExecutor made from the same FallbackConfig, and that executor is
 * wired to report its fallback results back to the agent. The Context overload first makes sure
 * CommonNet is initialized, then hands off to the two-argument overload.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.api;

import android.content.Context;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.executor.CommonNetWebResourceRequestExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.ErrorTriggeredFallbackAgent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.FallbackConfig;

/**
 * {@link AbstractWebViewFallbackAgent} 统一工厂。
 */
public final class FallbackAgentFactory {

    private FallbackAgentFactory() {
    }

    public static AbstractWebViewFallbackAgent createErrorTriggeredAgent(Context context,
            WebView webView,
            FallbackConfig fallbackConfig,
            WVTraceEventManager wvTraceEventManager,
            String gameCode, int channelCode)
    {
        // 初始化一次CommonNet SDK，统一走CommonNet的通道
        ErrorTriggeredFallbackAgent.ensureCommonNetInitialized(context, gameCode, channelCode);
        return createErrorTriggeredAgent(fallbackConfig, wvTraceEventManager);
    }

    public static AbstractWebViewFallbackAgent createErrorTriggeredAgent(FallbackConfig fallbackConfig,
            WVTraceEventManager wvTraceEventManager) {
        CommonNetWebResourceRequestExecutor executor = new CommonNetWebResourceRequestExecutor(fallbackConfig);
        // The executor has to exist first, because the agent's constructor takes it. The agent can
        // only be registered as the executor's result listener afterwards, which closes the
        // two-way link between them.
        ErrorTriggeredFallbackAgent agent = new ErrorTriggeredFallbackAgent(
                fallbackConfig, executor, wvTraceEventManager);
        executor.setOnFallbackResultListener(agent);
        return agent;
    }
}
