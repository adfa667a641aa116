/*
 * Shows a custom-layout toast on the main thread for a chosen number of milliseconds, and falls
 * back to a plain system toast if building the custom one throws. Settings come from chained
 * setters or the nested Builder, and show then posts the work to a main-looper handler. That work
 * cancels this instance's previous toast, inflates the layout, shows it with the long system
 * duration and schedules its own cancel after durationMs. The static helpers each create a fresh
 * instance, so their toasts do not cancel one another.
 */
package com.netease.ntunisdk.order_assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast提示工具类
 */
public class OrderFailGuideToast {

    /** 默认显示时长（毫秒） 1000*/
    private static final int DEFAULT_DURATION_MS = 1000;

    /** 默认长Toast时长（毫秒） 2000*/
    private static final int LONG_DURATION_MS = 2000;

    /**
     * Always the application context, even when an Activity is passed in.
     */
    private final Context context;
    private Handler handler;
    /**
     * Both this and cancelRunnable are reset to null by cancel, which makes repeated cancels
     * harmless.
     */
    private Toast toast;
    private Runnable cancelRunnable;

    private String message;

    /**
     * The toast is shown with LENGTH_LONG, so this value can shorten the system's long duration
     * but cannot extend it.
     */
    private int durationMs = DEFAULT_DURATION_MS;
    private int gravity = Gravity.CENTER;
    private int xOffset = 0;
    private int yOffset = 0;

    /**
     * 构造函数
     * @param context 上下文（内部使用ApplicationContext）
     */
    public OrderFailGuideToast(Context context) {
        // A null context throws NullPointerException here.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置提示消息
     * @param message 文本内容
     * @return 当前Toast实例（链式调用）
     */
    public OrderFailGuideToast setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 设置显示时长
     * @param durationMs 时长（毫秒）
     * @return 当前Toast实例（链式调用）
     */
    public OrderFailGuideToast setDurationMs(int durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    /**
     * 设置显示位置
     * @param gravity 重力值（如Gravity.CENTER, Gravity.BOTTOM）
     * @param xOffset X轴偏移量
     * @param yOffset Y轴偏移量
     * @return 当前Toast实例（链式调用）
     */
    public OrderFailGuideToast setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    /**
     * 显示Toast
     */
    public void show() {
        // A null or whitespace-only message shows nothing and schedules nothing.
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        // 在主线程执行（使用成员 handler）
        handler.post(() -> {
            try {
                // 取消之前的Toast
                cancel();

                // 创建新的Toast
                toast = new Toast(context);

                // 设置自定义视图
                View customView = createCustomView();
                if (customView != null) {
                    toast.setView(customView);
                }

                // 使用长时长，实际显示时长由延迟取消控制
                toast.setDuration(Toast.LENGTH_LONG);

                // 设置显示位置
                toast.setGravity(gravity, xOffset, yOffset);

                toast.show();

                // 到达自定义时长后取消
                cancelRunnable = this::cancel;
                // Example: with the default 1000 ms the toast is cancelled after one second, well
                // before the long system duration would end.
                handler.postDelayed(cancelRunnable, durationMs);

            } catch (Exception e) {
                // 如果自定义Toast失败，fallback到系统默认Toast
                showSystemToast();
            }
        });
    }

    /**
     * 取消当前Toast
     */
    public void cancel() {
        // 取消延迟执行的任务
        if (cancelRunnable != null) {
            // Removing the pending runnable keeps an older scheduled cancel from closing a newer
            // toast of this same instance.
            handler.removeCallbacks(cancelRunnable);
            cancelRunnable = null;
        }

        // 取消Toast
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * 创建自定义视图
     */
    private View createCustomView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.order_assistant_toast_layout, null);

            // 设置文本内容
            TextView textView = view.findViewById(R.id.order_assistant_toast_text);
            if (textView != null && message != null) {
                // Turns the two-character sequence backslash-n from copywriting text into a real
                // line break, so "Line1\nLine2" written literally shows on two lines.
                String processedMessage = message.replace("\\n", "\n");
                textView.setText(processedMessage);
            }

            return view;
        } catch (Exception e) {
            // 创建失败时返回null，使用系统默认视图
            return null;
        }
    }

    /**
     * 显示系统默认Toast（fallback方案）
     */
    private void showSystemToast() {
        // Uses the raw message, so literal backslash-n sequences stay unconverted, and always uses
        // LENGTH_SHORT regardless of durationMs.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 便捷方法：显示短时间Toast
     * @param context 上下文
     * @param message 消息内容
     */
    public static void showShort(Context context, String message) {
        new OrderFailGuideToast(context)
                .setMessage(message)
                .setDurationMs(DEFAULT_DURATION_MS)
                .show();
    }

    /**
     * 便捷方法：显示长时间Toast
     * @param context 上下文
     * @param message 消息内容
     */
    public static void showLong(Context context, String message) {
        new OrderFailGuideToast(context)
                .setMessage(message)
                .setDurationMs(LONG_DURATION_MS)
                .show();
    }

    /**
     * Toast构建器（用于复杂配置）
     */
    public static class Builder {
        /**
         * Stored as given; the conversion to the application context happens in the toast
         * constructor during build.
         */
        private final Context context;
        private String message;
        private int durationMs = DEFAULT_DURATION_MS;
        private int gravity = Gravity.CENTER;
        private int xOffset = 0;
        private int yOffset = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder durationMs(int durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder offset(int xOffset, int yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        /**
         * Each build creates a new instance, so toasts from two builds are shown and cancelled
         * independently.
         */
        public OrderFailGuideToast build() {
            OrderFailGuideToast toast = new OrderFailGuideToast(context);
            toast.setMessage(message);
            toast.setDurationMs(durationMs);
            toast.setGravity(gravity, xOffset, yOffset);
            return toast;
        }

        public void show() {
            build().show();
        }
    }

    /**
     * 从 GuideResult 创建 Toast 并显示
     * @param context 上下文
     * @param guideResult 引导结果
     */
    public static void showFromGuideResult(Context context, GuideResult guideResult) {
        // Always uses the default 1000 ms, and an empty or null guide text shows nothing.
        String text = guideResult.getGuideText();

        new OrderFailGuideToast(context)
                .setMessage(text)
                .setDurationMs(DEFAULT_DURATION_MS)
                .show();
    }
}
