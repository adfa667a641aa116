/*
 * Logs a debug message for each frame whose rate falls below 60 fps while a page loads, using a
 * Choreographer frame callback that re-posts itself on every frame. Page start posts the callback
 * once, guarded by a flag, and page finish removes it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Choreographer;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

public class PerformanceFPSClient implements UniWebViewClient.UniWebViewClientContract {
    private static final String TAG = "PerformanceFPSClient";

    private boolean isRunningFPS;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        private long lastFrameTime = 0;

        @Override
        public void doFrame(long frameTimeNanos) {
            if (lastFrameTime != 0) {
                // Nanosecond frame timestamps become whole milliseconds by integer division, so a
                // 20 ms gap gives 1000/20 = 50 fps and is logged. A zero gap yields Infinity
                // rather than an exception, because the division is done in float.
                long frameDuration = (frameTimeNanos - lastFrameTime) / 1000000; // 转换为 ms
                float fps = 1000f / frameDuration;
                if (fps < 60) {
                    Log.d(TAG, "[UniWebViewPerformance]当前帧率小于60：" + fps);
                }
            }
            lastFrameTime = frameTimeNanos;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!isRunningFPS) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
            isRunningFPS = true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }
}
