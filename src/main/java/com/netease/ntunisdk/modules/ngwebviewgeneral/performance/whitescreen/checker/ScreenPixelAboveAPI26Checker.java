/*
 * Measures how much of a WebView's on-screen area is near-white by copying its pixels on Android
 * 8.0 and later. intercept proceeds straight to the next checker when the API level is too low,
 * the view has no size or the view is not attached. Otherwise it picks a Window-based copy when
 * the view shares the Activity DecorView's window token, and a copy from the reflected
 * ViewRootImpl Surface when it does not. Both paths copy into a downscaled RGB_565 bitmap;
 * onPixelCopyResult runs on workerHandler to compute the white ratio and posts dispatchResult to
 * mainHandler. The checker only finishes the chain as normal or proceeds; it never reports a white
 * screen itself.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckResult;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor.AsyncInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 像素分析
 * <p>
 * 在 Android 8.0+：使用 PixelCopy 对 Window 或 ViewRootImpl 的 Surface 中 WebView 区域截图。
 * 在 Android 8.0 以下：不处理，直接 proceed。
 */
public class ScreenPixelAboveAPI26Checker implements AsyncInterceptor<CheckRequest, CheckResult> {

    private static final String TAG = "ScreenPixelAboveAPI26Checker";
    private static final boolean IS_DEBUG =  false;

    /** 截图最大边长，超过则等比缩放 */
    private static final int MAX_BITMAP_EDGE = 50;
    /** 白色像素比例达到此值视为疑似白屏（仍不确定） */
    private static final float UNCERTAIN_THRESHOLD = 0.99f;

    /** 主线程 Handler（由外部注入） */
    private final Handler mainHandler;
    /** Worker 线程 Handler（PixelCopy 回调在此执行） */
    private final Handler workerHandler;

    /**
     * mainHandler receives every chain call made after a PixelCopy completes. workerHandler is
     * handed to PixelCopy, so copy callbacks and pixel analysis run on its thread.
     */
    public ScreenPixelAboveAPI26Checker(Handler mainHandler, Handler workerHandler) {
        this.mainHandler = mainHandler;
        this.workerHandler = workerHandler;
    }

    @Override
    public void intercept(Chain<CheckRequest, CheckResult> chain) {
        CheckRequest request = chain.getRequest();
        // Captured before any gating, so the traced duration covers the capture, the analysis and
        // the hop back to mainHandler.
        long startTime = System.currentTimeMillis();

        // ── 1. 版本判断：仅 API 26+ 执行 ──
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.O，proceed");
            }
            chain.proceed(request);
            return;
        }

        WebView webView = request.getView();

        // ── 2. 尺寸有效性检查 ──
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "WebView 尺寸无效，proceed");
            }
            chain.proceed(request);
            return;
        }

        // ── 3. View 是否附加到窗口检查 ──
        if (webView.getHandler() == null || !webView.isAttachedToWindow()) {
            // A detached view has no handler and no window, so there is neither a token nor a
            // surface to copy from.
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "WebView 未附加到窗口，proceed");
            }
            chain.proceed(request);
            return;
        }

        // ── 4. 决定用 Window 还是 Surface 方式截屏 ──
        Window window = getWindowIfViewInside(webView);
        // On success both capture methods return without touching the chain; the chain moves on
        // only from the PixelCopy callback.
        if (window != null) {
            // 优先使用 Window 方式
            captureWithWindow(window, webView, startTime, request, chain);
        } else {
            // 回退到 Surface 方式
            captureWithSurface(webView, startTime, request, chain);
        }
    }

    @Override
    public String getName() {
        return "pixel_copy_surface";
    }

    // ═══════════════════════════════════════════════════════════════
    // Window 判断
    // ═══════════════════════════════════════════════════════════════

    /**
     * 判断 WebView 是否可以使用 Window 方式截屏。
     * <p>
     * 关键：WebView 的 WindowToken 必须与 DecorView 共享同一个 Token。
     *
     * @return 如果可以使用 Window 方式返回 Window 对象，否则返回 null
     */
    private Window getWindowIfViewInside(View view) {
        // 获取 View 的 Context 并尝试获取 Window
        Context context = view.getContext();
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "View context: " + (context != null ? context.getClass().getName() : "null"));
        }

        // 1. 尝试从 Context 获取 Window
        Window window = getWindowFromContext(context);
        // An Application or Service context contains no Activity, so such views go to the Surface
        // path.
        if (window == null) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "无法从 Context 获取 Window，使用 Surface 方式");
            }
            return null;
        }

        // 2. 获取 DecorView
        View decorView = window.getDecorView();
        if (decorView == null) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "DecorView 为 null，使用 Surface 方式");
            }
            return null;
        }

        // 3. 【关键判断】检查 WebView 的 WindowToken 是否与 DecorView 相同
        IBinder viewToken = view.getWindowToken();
        IBinder decorToken = decorView.getWindowToken();

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "View WindowToken: " + viewToken);
            PerformanceLog.d(TAG, "DecorView WindowToken: " + decorToken);
            PerformanceLog.d(TAG, "WindowToken 相同: " + (viewToken != null && viewToken == decorToken));
        }

        // 如果 Token 相同，说明 WebView 与 DecorView 共享相同的 Window
        // 这种情况下可以使用 Window 方式截屏
        if (viewToken != null && viewToken == decorToken) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "View 与 DecorView 共享 WindowToken，使用 Window 方式");
            }
            return window;
        }

        // Token 不同说明 WebView 有独立的 Surface
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "View 有独立的 WindowToken，使用 Surface 方式");
        }
        return null;
    }

    /**
     * 从 Context 获取 Window，逐层解开 ContextWrapper 查找 Activity。
     */
    private Window getWindowFromContext(Context context) {
        // An Activity is itself a ContextWrapper, so it is checked before unwrapping. The loop
        // stops at the first base context that is not a wrapper and returns null if no Activity
        // was found on the way.
        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        }
        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════════
    // Window 方式截屏
    // ═══════════════════════════════════════════════════════════════

    /**
     * 使用 Window 方式截屏，通过 PixelCopy.request(Window, ...) 截取 WebView 区域。
     */
    private void captureWithWindow(Window window, View webView, long startTime,
                                    CheckRequest request, Chain<CheckRequest, CheckResult> chain) {
        int viewW = webView.getWidth();
        int viewH = webView.getHeight();

        // WebView 在 Window 中的位置
        int[] viewLocationInWindow = new int[2];
        // Gives the view's top-left in window coordinates. For example, a 1080x1920 view at (0,
        // 210) yields srcRect (0, 210, 1080, 2130).
        webView.getLocationInWindow(viewLocationInWindow);

        // PixelCopy 使用 Window 坐标系统
        // srcRect 是要从 Window 复制的区域
        Rect srcRect = new Rect(
                viewLocationInWindow[0],
                viewLocationInWindow[1],
                viewLocationInWindow[0] + viewW,
                viewLocationInWindow[1] + viewH
        );

        // 计算 Bitmap 缩放尺寸
        int maxEdge = Math.max(viewW, viewH);
        // Caps the longer edge at MAX_BITMAP_EDGE and never enlarges. For 1080x1920 the scale is
        // 50/1920 ≈ 0.026, which gives a 28x50 bitmap, since 28.125 rounds to 28. A 40x30 view
        // keeps scale 1 and gets a 40x30 bitmap. Math.max(1, ...) keeps each side at least one
        // pixel.
        float scale = Math.min(1, (float) MAX_BITMAP_EDGE / maxEdge);
        int bmpW = Math.max(1, Math.round(srcRect.width() * scale));
        int bmpH = Math.max(1, Math.round(srcRect.height() * scale));
        // RGB_565：每个像素 2 个字节
        Bitmap bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.RGB_565);

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "PixelCopy(Window): srcRect=" + srcRect
                    + ", scale=" + scale + ", bitmap=" + bmpW + "x" + bmpH);
        }

        try {
            // PixelCopy scales srcRect to fill the small bitmap. From here on the bitmap is owned
            // by onPixelCopyResult, which recycles it on every path.
            PixelCopy.request(window, srcRect, bitmap, copyResult -> {
                onPixelCopyResult(copyResult, bitmap, startTime, request, chain);
            }, workerHandler);
        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "PixelCopy(Window) 请求失败: " + e.getMessage() + "，尝试 Surface 方式");
            }
            // The unused bitmap is freed before the Surface path allocates its own.
            bitmap.recycle();
            // 降级尝试 Surface 方式
            captureWithSurface(webView, startTime, request, chain);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Surface 方式截屏
    // ═══════════════════════════════════════════════════════════════

    /**
     * 使用 Surface 方式截屏。
     * <p>
     * 通过反射获取 ViewRootImpl.mSurface 来截取 WebView 区域。
     */
    private void captureWithSurface(View webView, long startTime,
                                     CheckRequest request, Chain<CheckRequest, CheckResult> chain) {
        Surface surface = getSurfaceFromView(webView);
        // A failure to obtain a valid surface, including reflection errors that surface as null,
        // hands off to the next checker.
        if (surface == null || !surface.isValid()) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "无法获取有效的 Surface，proceed");
            }
            chain.proceed(request);
            return;
        }

        int viewW = webView.getWidth();
        int viewH = webView.getHeight();

        // WebView 在窗口中的绝对位置
        int[] viewLocationInWindow = new int[2];
        webView.getLocationInWindow(viewLocationInWindow);

        // PixelCopy srcRect 使用 Window 坐标系统
        // 描述"要从 Surface 复制哪个区域"
        Rect srcRect = new Rect(
                viewLocationInWindow[0],
                viewLocationInWindow[1],
                viewLocationInWindow[0] + viewW,
                viewLocationInWindow[1] + viewH
        );

        // 计算 Bitmap 缩放尺寸
        int maxEdge = Math.max(viewW, viewH);
        // Same sizing as the Window path. srcRect stays in window coordinates because the
        // ViewRootImpl surface covers the whole window.
        float scale = Math.min(1,(float) MAX_BITMAP_EDGE / maxEdge);
        int bmpW = Math.max(1, Math.round(srcRect.width() * scale));
        int bmpH = Math.max(1, Math.round(srcRect.height() * scale));
        Bitmap bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.RGB_565);

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "PixelCopy(Surface): location=(" + viewLocationInWindow[0] + "," + viewLocationInWindow[1]
                    + "), srcRect=" + srcRect + ", scale=" + scale + ", bitmap=" + bmpW + "x" + bmpH);
        }

        try {
            PixelCopy.request(surface, srcRect, bitmap, copyResult -> {
                onPixelCopyResult(copyResult, bitmap, startTime, request, chain);
            }, workerHandler);
        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "PixelCopy(Surface) 请求失败: " + e.getMessage());
            }
            bitmap.recycle();
            // Unlike the Window path there is no further fallback, so a failed request proceeds
            // directly.
            chain.proceed(request);
        }
    }

    /**
     * 通过反射获取 ViewRootImpl 的 mSurface。
     * <p>
     * 注意：Surface 是一个完整的窗口缓冲区，需要先裁剪到 WebView 区域。
     */
    private Surface getSurfaceFromView(View view) {
        try {
            // 获取 ViewRootImpl
            Method getViewRootImplMethod = View.class.getDeclaredMethod("getViewRootImpl");
            // getViewRootImpl and mSurface are hidden platform members reached through reflection.
            // Any lookup, access or cast failure is caught below and turned into null.
            getViewRootImplMethod.setAccessible(true);
            Object viewRootImpl = getViewRootImplMethod.invoke(view);

            if (viewRootImpl == null) {
                if (PerformanceLog.isDebug()) {
                    PerformanceLog.d(TAG, "ViewRootImpl 为 null");
                }
                return null;
            }

            // 获取 mSurface 字段
            Field mSurfaceField = viewRootImpl.getClass().getDeclaredField("mSurface");
            mSurfaceField.setAccessible(true);
            Surface surface = (Surface) mSurfaceField.get(viewRootImpl);

            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "成功获取 Surface: " + (surface != null ? surface.isValid() : "null"));
            }

            return surface;
        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "反射获取 Surface 失败: " + e.getMessage());
            }
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 通用回调处理
    // ═══════════════════════════════════════════════════════════════

    /**
     * PixelCopy 回调（Window 和 Surface 共用）
     */
    private void onPixelCopyResult(int result, Bitmap bitmap, long startTime,
                                    CheckRequest request, Chain<CheckRequest, CheckResult> chain) {
        // The chain may already be finished when the copy completes. The bitmap is still recycled
        // so it is not leaked, and nothing else runs.
        if (chain.isFinished()) {
            bitmap.recycle();
            return;
        }

        if (result != PixelCopy.SUCCESS) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "PixelCopy 失败，result=" + result + "，proceed");
            }
            bitmap.recycle();
            // This callback runs on workerHandler's thread, so chain calls are posted to
            // mainHandler.
            mainHandler.post(() -> chain.proceed(request));
            return;
        }

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "截图: "+bitmap.getWidth()+"*"+bitmap.getHeight());
        }
        // 在回调线程分析像素
        float whiteRatio = analyzeBitmap(bitmap);
        // The ratio is computed before recycling, so only the float is carried over to the main
        // thread.
        bitmap.recycle();

        // 切回主线程更新状态
        mainHandler.post(() -> dispatchResult(whiteRatio, startTime, request, chain));
    }
    private void saveBitmapToDownloads(Bitmap bitmap) {
        // Writes the bitmap as a full-quality PNG with a timestamped name into the public
        // Downloads directory, creating the directory if it is absent. Write errors are only
        // logged.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // 确保目录存在
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        String fileName = "webview_screenshot_surface_" + System.currentTimeMillis() + ".png";
        File file = new File(downloadDir, fileName);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            PerformanceLog.d(TAG, "截图已保存: " + file.getAbsolutePath());
        } catch (Exception e) {
            PerformanceLog.w(TAG, "保存截图失败: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 像素分析
    // ═══════════════════════════════════════════════════════════════

    /**
     * 像素分析：对截图中每个像素分类统计，返回白色像素占比。
     * <p>
     * 处理策略：
     * - Alpha == 0 → 透明
     * - 深灰色(R/G/B <= 5) → 等同于黑色
     * - 白色(R/G/B >= 250) → 统计白色像素
     * - 其他 → 不计数
     * <p>
     * 透明像素超过 90% 或出现异常时返回 -1。
     */
    private float analyzeBitmap(Bitmap bitmap) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int totalPixels = w * h;

            int[] pixels = new int[totalPixels];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            int whiteCount = 0;
            int blackCount = 0;
            int transparentCount = 0;

            // Each pixel falls into at most one bucket, checked in this order: transparent,
            // near-black (all channels <= 5), near-white (all channels >= 250). Other colours are
            // not counted. Black and other pixels only enlarge the denominator, so they pull the
            // white ratio down.
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];

                int alpha = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // 透明像素
                if (alpha == 0) {
                    transparentCount++;
                    continue;
                }

                // 深黑色(或深灰色)
                if (r <= 5 && g <= 5 && b <= 5) {
                    blackCount++;
                    continue;
                }

                // 接近白色的像素统计
                if (r >= 250 && g >= 250 && b >= 250) {
                    whiteCount++;
                }
            }

            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "像素分析: total=" + totalPixels
                        + ", white=" + whiteCount
                        + ", black=" + blackCount
                        + ", transparent=" + transparentCount);
                // 输出第一个像素的值用于调试
                if (totalPixels > 0) {
                    int firstPixel = pixels[0];
                    PerformanceLog.d(TAG, "首个像素: ARGB=" + Integer.toHexString(firstPixel));
                }
            }

            // More than 90% transparent returns -1. For a 28x50 bitmap (1400 pixels) the limit is
            // 1260, so 1261 transparent pixels fail.
            if(transparentCount>totalPixels*0.9f){
                if (PerformanceLog.isDebug()) {
                    PerformanceLog.d(TAG, "截图大部分透明，视为失败");
                }
                return -1;
            }

            // The denominator is all pixels, transparent ones included; for example, 1390 white
            // pixels out of 1400 gives about 0.993.
            return (float) whiteCount / totalPixels;
        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "像素分析异常: " + e.getMessage());
            }
            // A -1 from either branch makes dispatchResult record failed and proceed.
            return -1f;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 结果分发
    // ═══════════════════════════════════════════════════════════════

    private void dispatchResult(float whiteRatio, long startTime,
                                 CheckRequest request, Chain<CheckRequest, CheckResult> chain) {
        // Checked again because the chain can finish between the post from the worker thread and
        // this run.
        if (chain.isFinished()) {
            return;
        }

        long elapsed = System.currentTimeMillis() - startTime;

        // whiteRatio < 0 表示分析失败
        String ratioStr = formatPercent(whiteRatio);
        if (whiteRatio < 0) {
            request.appendTrace(getName(), buildTraceResult("failed", elapsed));
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "像素分析失败，proceed, 耗时=" + elapsed + "ms");
            }
            chain.proceed(request);
            return;
        }

        // A successful ratio is traced before the decision. At or above UNCERTAIN_THRESHOLD (0.99)
        // a later checker decides, so 0.993 proceeds. Below it, for example 0.986, the chain
        // finishes as normal with detail white_ratio:98.6%.
        request.appendTrace(getName(), buildTraceResult(ratioStr, elapsed));

        // 判定白屏
        if (whiteRatio >= UNCERTAIN_THRESHOLD) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "疑似白屏，但仍不确定(" + ratioStr + ")，proceed, 耗时=" + elapsed + "ms");
            }
            // 仍不确定，继续 proceed 交给后续 Checker 处理
            chain.proceed(request);
        } else {
            // 有有效内容 → 直接终止，不继续执行后续 Checker
            chain.finish(CheckResult.normal(getName(), "white_ratio:" + ratioStr));
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════════════════════════

    private JSONObject buildTraceResult(String result, long duration) {
        // Same {result, duration} shape as JsContentChecker's trace entries. Exceptions from put
        // are swallowed, so the returned object may be incomplete.
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("duration", duration);
        } catch (Exception ignored) {}
        return json;
    }

    private String formatPercent(float ratio) {
        // 保留 1 位小数
        return String.format("%.1f%%", ratio * 100);
    }
}
