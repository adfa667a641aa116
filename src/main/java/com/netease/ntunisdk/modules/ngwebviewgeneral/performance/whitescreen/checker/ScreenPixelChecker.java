/*
 * Decides, as one step of an async interceptor chain, whether a WebView visibly shows content.
 * intercept draws the view into a small RGB_565 bitmap on the calling thread. It then posts the
 * bitmap to workerHandler, which counts near-white pixels and posts the ratio back to mainHandler.
 * There dispatchResult appends a trace entry to the request and either finishes the chain with a
 * normal result or proceeds to the next interceptor. The worker task owns and recycles the bitmap,
 * and the chain is touched again only on the main handler's thread.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.checker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.CheckResult;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.whitescreen.interceptor.AsyncInterceptor;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 屏幕像素检测
 * 
 * 拦截器模式：实现 {@link AsyncInterceptor} 接口。
 * 
 * 流程：
 * 1. 截取 WebView 当前画面为 Bitmap
 * 2. 获取 Bitmap 所有像素
 * 3. 统计「白色像素」占比
 * 4. 白色占比 ≥ 99% → 无法确定，调用 chain.proceed(request)
 * 5. 白色占比 < 99% → 调用 chain.finish(Res) 终结链，结果为正常
 * 
 * 注意：截图在主线程执行，像素分析在子线程执行，
 * 分析结果通过 mainHandler 回到主线程再分发。
 */
public class ScreenPixelChecker implements AsyncInterceptor<CheckRequest, CheckResult> {

    private static final String TAG = "ScreenPixelChecker";

    private static final boolean IS_DEBUG = false;

    /**
     * 不确定阈值：白色占比 >= 99% 时无法确定是否白屏，继续拦截器链
     */
    private static final float UNCERTAIN_THRESHOLD = 0.99f;

    /**
     * 截图缩放后的最大边长，降低像素处理量
     */
    private static final int MAX_BITMAP_EDGE = 50;

    /**
     * Thread on which the chain is resumed; AsyncInterceptorChain has no locking, so every proceed
     * or finish after the worker hop is posted here.
     */
    private final Handler mainHandler;
    /**
     * Runs analyzeBitmap off the main thread; once a bitmap is posted here, nothing else may use
     * it, because this task recycles it.
     */
    private final Handler workerHandler;

    public ScreenPixelChecker(Handler mainHandler, Handler workerHandler) {
        this.mainHandler = mainHandler;
        this.workerHandler = workerHandler;
    }

    @Override
    public void intercept(final Chain<CheckRequest, CheckResult> chain) {
        final CheckRequest request = chain.getRequest();
        // The reported duration spans capture, the worker hop and the hop back to the main thread.
        final long startTime = System.currentTimeMillis();

        // 1️⃣ 截图（主线程操作 WebView draw）
        final Bitmap bitmap = captureBitmap(request.getView());
        // A null bitmap means a zero-sized view or a drawing exception; the step passes on without
        // adding a trace entry.
        if (bitmap == null) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "截图失败，proceed");
            }
            chain.proceed(request);
            return;
        }
        
        // 2️⃣ 像素分析（子线程执行）
        workerHandler.post(() -> {
            final float whiteRatio = analyzeBitmap(bitmap);
            // Recycled as soon as the ratio is known, so the pixel memory is not held while the
            // result waits in the main queue.
            bitmap.recycle();

            // 3️⃣ 回到主线程决策
            mainHandler.post(() -> dispatchResult(whiteRatio, startTime, request, chain));
        });
    }

    @Override
    public String getName() {
        return "screen_pixel";
    }

    /**
     * 截取 WebView 当前画面为 Bitmap（主线程执行）
     */
    private Bitmap captureBitmap(android.webkit.WebView view) {
        try {
            int width = view.getWidth();
            int height = view.getHeight();

            if (width <= 0 || height <= 0) {
                return null;
            }

            // 🔧 缩放：降低 Bitmap 尺寸，减少像素遍历量
            float scale = Math.min(1.0f, MAX_BITMAP_EDGE / (float) Math.max(width, height));
            // The longer edge is scaled down to MAX_BITMAP_EDGE but never up: a 1080x1920 view
            // gives scale 50/1920 ≈ 0.026 and a 28x50 bitmap, while a 40x30 view keeps scale 1.
            // Math.max(1, ...) keeps a very thin view from rounding to a zero side, which
            // createBitmap rejects.
            int scaledWidth = Math.max(1, Math.round(width * scale));
            int scaledHeight = Math.max(1, Math.round(height * scale));

            Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // The canvas uses the same factor, so view.draw renders the whole view into the small
            // bitmap rather than cropping its top-left corner.
            canvas.scale(scale, scale);
            view.draw(canvas);

            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "截图: " + width + "x" + height + " -> "
                        + scaledWidth + "x" + scaledHeight + ", scale=" + scale);
            }
            
            return bitmap;
        } catch (Exception e) {
            // Any drawing exception becomes null, which intercept treats as a plain proceed.
            PerformanceLog.w(TAG, "截图异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 分析 Bitmap 白色像素占比（RGB 各分量均 >= 250 视为白色）
     * 一次性读取全部像素到 int[]，然后在 int[] 上直接统计
     * @return 白色占比 0.0 ~ 1.0；异常返回 -1
     */
    private float analyzeBitmap(Bitmap bitmap) {
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "分析截图: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Because of the edge limit, totalPixels is at most 2500, and it is never zero because
            // captureBitmap clamps both sides to at least 1.
            int totalPixels = width * height;

            int[] pixels = new int[totalPixels];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            int whiteCount = 0;
            for (int pixel : pixels) {
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Alpha is ignored; a pixel counts as white only when all three colour channels
                // reach 250.
                if (r >= 250 && g >= 250 && b >= 250) {
                    whiteCount++;
                }
            }
            
            // Example: 1390 white pixels out of 1400 gives 0.993, at or above the threshold, so
            // the chain proceeds; 1300 out of 1400 gives 0.929 and the chain finishes as normal.
            return (float) whiteCount / totalPixels;
        } catch (Exception e) {
            PerformanceLog.w(TAG, "像素分析异常: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 在主线程上根据像素分析结果决策：
     * <ul>
     *   <li>分析失败（ratio < 0） → proceed</li>
     *   <li>白色占比 >= 99% → 标记不确定，proceed 继续拦截器链</li>
     *   <li>白色占比 < 99% → 视为屏幕有内容，finish 返回正常结果</li>
     * </ul>
     */
    private void dispatchResult(float whiteRatio, long startTime,
                                 CheckRequest request, Chain<CheckRequest, CheckResult> chain) {
        // 链已终结则忽略
        if (chain.isFinished()) {
            return;
        }
        
        long duration = System.currentTimeMillis() - startTime;
        String whiteRatioStr = formatPercent(whiteRatio);
        // A negative ratio comes only from analyzeBitmap's exception path, so the trace records
        // "failed" instead of a percentage.
        if (whiteRatio < 0) {
            request.appendTrace(getName(), buildTraceResult("failed", duration));
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "像素分析失败，proceed, 耗时=" + duration + "ms");
            }
            chain.proceed(request);
            return;
        }

        // Both remaining outcomes record the formatted ratio, so later steps and the final trace
        // can see how white the screen was.
        request.appendTrace(getName(), buildTraceResult(whiteRatioStr, duration));

        if (whiteRatio >= UNCERTAIN_THRESHOLD) {
            // 🔧 疑似白屏但未确定：后续拦截器可能提供结果
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "疑似白屏，但仍不确定(" + whiteRatioStr + ")，proceed, 耗时=" + duration + "ms");
            }
            chain.proceed(request);
        } else {
            // 屏幕有内容，视为正常，终结拦截器链
            chain.finish(CheckResult.normal(getName(), "white_ratio:" + whiteRatioStr));
        }
    }

    /**
     * Builds the per-step trace entry with result and duration; a failing put is swallowed, and
     * the object is returned as far as it was filled.
     */
    private JSONObject buildTraceResult(String result, long duration) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("duration", duration);
        } catch (Exception ignored) {
        }
        return json;
    }

    private String formatPercent(float ratio) {
        // One decimal in the default locale, with the doubled percent sign printing a literal %:
        // 0.9931 yields "99.3%".
        return String.format("%.1f%%", ratio * 100);
    }

    /**
     * 保存截图到公共 Download 文件夹
     */
    private void saveBitmapToDownloads(Bitmap bitmap) {
        // Writes a full-quality PNG, named with the current millisecond time, into the public
        // Downloads directory and creates the directory if absent; write failures are only logged.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        String fileName = "webview_pixel_" + System.currentTimeMillis() + ".png";
        File file = new File(downloadsDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            PerformanceLog.d(TAG, "截图已保存: " + file.getAbsolutePath());
        } catch (Exception e) {
            PerformanceLog.w(TAG, "保存截图失败: " + e.getMessage());
        }
    }
}
