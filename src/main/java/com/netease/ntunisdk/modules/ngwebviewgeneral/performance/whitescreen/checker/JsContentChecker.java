/*
 * Decides whether a WebView shows content by running a probe script in the page and reading back
 * the JSON it reports. intercept records the start time and injects the script. When injection
 * succeeds it leaves the chain pending, and the chain only moves on when onAsyncResult is called
 * with the script's JSON. onAsyncResult appends a trace entry and then either finishes the chain
 * as white or normal, or proceeds to the next checker when the JSON cannot be parsed. The
 * startTime field is shared between the two calls, so intercept must run before its matching
 * onAsyncResult.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckResult;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor.AsyncInterceptor;

import org.json.JSONObject;

/**
 * JS 内容检测
 * <p>
 * 注入 JS 探针，按可见元素数、文本、媒体元素判定页面是否有内容。
 * JS 返回后附加到 trace 中，并给出最终结果。
 */
public class JsContentChecker implements AsyncInterceptor<CheckRequest, CheckResult> {

    private static final String TAG = "JsInterceptor";

    /**
     * Set by intercept and read by onAsyncResult for the trace duration. It holds only the most
     * recent intercept's time.
     */
    private long startTime;

    @Override
    public void intercept(Chain<CheckRequest, CheckResult> chain) {
        CheckRequest request = chain.getRequest();
        startTime = System.currentTimeMillis();

        try {
            // When injection succeeds, nothing more happens in this method; the chain waits for
            // onAsyncResult.
            request.getView().evaluateJavascript(buildJs(), value -> {
                // 结果通过 prompt() 异步回传，此处不处理
            });
        } catch (Exception e) {
            // Any exception thrown while getting the view or injecting the script skips this
            // checker rather than ending the chain.
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "JS注入失败 - " + e.getMessage());
            }
            // 注入失败 proceed 到下一个
            chain.proceed(request);
        }
    }

    @Override
    public String getName() {
        return "js_content";
    }

    /**
     * 异步 JS 结果回调
     */
    public void onAsyncResult(String resultJson, Chain<CheckRequest, CheckResult> chain) {
        CheckRequest request = chain.getRequest();
        long elapsed = System.currentTimeMillis() - startTime;

        try {
            JSONObject r = new JSONObject(resultJson);
            // Missing keys fall back to defaults, so JSON without a white field counts as normal
            // and a missing reason shows as unknown.
            boolean isWhite = r.optBoolean("white", false);
            String reason = r.optString("reason", "unknown");
            // Example trace text: no_content,visible=2,text=false,media=false.
            String traceResult = reason
                    + ",visible=" + r.optInt("visible", 0)
                    + ",text=" + r.optBoolean("text", false)
                    + ",media=" + r.optBoolean("media", false);

            request.appendTrace(getName(), buildTraceResult(traceResult, elapsed));

            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "JS检测完成: " + traceResult + ", 耗时=" + elapsed + "ms");
            }

            if (isWhite) {
                // 内容为空，判定白屏
                chain.finish(CheckResult.whiteScreen(getName(), traceResult));
            } else {
                // 有内容，判定正常
                chain.finish(CheckResult.normal(getName(), traceResult));
            }
        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "解析失败 - " + e.getMessage());
            }
            // Unparseable JSON still leaves a trace entry with result parse_failed before the next
            // checker runs.
            request.appendTrace(getName(), buildTraceResult("parse_failed", elapsed));
            // 解析失败 proceed
            chain.proceed(request);
        }
    }

    private JSONObject buildTraceResult(String result, long duration) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("duration", duration);
        } catch (Exception ignored) {}
        return json;
    }

    /**
     * 构建 JS 探针注入脚本。
     * 结果通过 prompt() 回传。
     */
    private String buildJs() {
        // The probe looks only at the first 50 elements in document order and counts those that
        // have size, overlap the viewport and are not hidden, undisplayed or fully transparent. It
        // also checks for non-blank body text and for any sized img, video, canvas, svg or iframe.
        // White means at most 3 visible elements, no text and no media; for example, 2 visible
        // elements, empty innerText and a 0x0 image give white=true. A missing body or a script
        // error leaves white=true.
        return "(function() {\n" +
            "  var r = { white: true, reason: '', visible: 0, text: false, media: false };\n" +
            "  try {\n" +
            "    if (!document.body) { r.reason = 'no_body'; }\n" +
            "    else {\n" +
            "      var vw = innerWidth, vh = innerHeight;\n" +
            "      var els = document.body.querySelectorAll('*');\n" +
            "      var max = Math.min(els.length, 50);\n" +
            "      for (var i = 0; i < max; i++) {\n" +
            "        var rect = els[i].getBoundingClientRect();\n" +
            "        if (rect.width > 0 && rect.height > 0 && rect.bottom > 0 && rect.top < vh && rect.right > 0 && rect.left < vw) {\n" +
            "          var s = getComputedStyle(els[i]);\n" +
            "          if (s.visibility !== 'hidden' && s.display !== 'none' && parseFloat(s.opacity) > 0) r.visible++;\n" +
            "        }\n" +
            "      }\n" +
            "      r.text = (document.body.innerText || '').trim().length > 0;\n" +
            "      var media = document.querySelectorAll('img,video,canvas,svg,iframe');\n" +
            "      for (var j = 0; j < media.length; j++) {\n" +
            "        var mr = media[j].getBoundingClientRect();\n" +
            "        if (mr.width > 0 && mr.height > 0) { r.media = true; break; }\n" +
            "      }\n" +
            "      r.white = r.visible <= 3 && !r.text && !r.media;\n" +
            "      r.reason = r.white ? 'no_content' : 'has_content';\n" +
            "    }\n" +
            "  } catch(e) { r.reason = 'error:' + e.message; }\n" +
            "  prompt('" + PROMPT_MESSAGE + "', JSON.stringify(r));\n" +
            "})();";
    }

    /** JS 回传标识消息 */
    public static final String PROMPT_MESSAGE = "PROMPT_WHITE_SCREEN_CHECK";
}
