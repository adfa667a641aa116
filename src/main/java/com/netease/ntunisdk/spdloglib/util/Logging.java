package com.netease.ntunisdk.spdloglib.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具类，提供带开关控制的日志输出功能
 * 该类封装了Android标准日志接口，通过LogProvider接口控制日志是否实际输出
 *
 */
public class Logging {

    // 日志开关提供者实例
    private static LogProvider sLogProvider;

    /**
     * 日志开关提供者接口
     * 用于动态判断日志输出是否开启
     */
    public interface LogProvider {
        /**
         * 判断日志是否开启
         * 
         * @return true表示开启日志，false表示关闭日志
         */
        boolean isLogOpen();
    }

    /**
     * 设置日志开关提供者
     * 
     * @param provider 实现LogProvider接口的对象，用于控制日志开关
     *                 传入null表示关闭日志
     */
    public static void setLogProvider(LogProvider provider) {
        // A null provider turns every logging call into a no-op, because isLogOpen treats null as
        // closed.
        sLogProvider = provider;
    }

    /**
     * 判断日志是否开启
     * 
     * @return true表示日志开启，false表示日志关闭
     */
    private static boolean isLogOpen() {
        // 读取一次到局部变量，避免并发置空
        LogProvider provider = sLogProvider;
        // The single read into a local keeps another thread from setting sLogProvider to null
        // between the null check and the isLogOpen call.
        return provider != null && provider.isLogOpen();
    }

    /**
     * 输出调试级别的日志
     * 等同于logd方法
     * 
     * @param tag 日志标签，用于标识日志来源
     * @param msg 日志内容
     */
    public static void log(String tag, String msg) {
        // This is only an alias, so it is gated by the same switch as logd.
        logd(tag, msg);
    }

    /**
     * 输出调试级别的日志
     * 
     * @param tag 日志标签，用于标识日志来源
     * @param msg 日志内容
     */
    public static void logd(String tag, String msg) {
        // The check runs on every call, so a provider can switch output on or off at runtime
        // without setLogProvider being called again.
        if (!isLogOpen()) {
            return;
        }

        Log.d(tag, msg);
    }

    /**
     * 输出调试级别的日志（带异常信息）
     * 
     * @param tag       日志标签，用于标识日志来源
     * @param msg       日志内容
     * @param throwable 异常对象
     */
    public static void logd(String tag, String msg, Throwable throwable) {
        if (!isLogOpen()) {
            return;
        }

        Log.d(tag, msg, throwable);
    }

    /**
     * 输出信息级别的日志
     * 
     * @param tag 日志标签，用于标识日志来源
     * @param msg 日志内容
     */
    public static void logi(String tag, String msg) {
        if (!isLogOpen()) {
            return;
        }

        Log.i(tag, msg);
    }

    /**
     * 输出信息级别的日志（带异常信息）
     * 
     * @param tag       日志标签，用于标识日志来源
     * @param msg       日志内容
     * @param throwable 异常对象
     */
    public static void logi(String tag, String msg, Throwable throwable) {
        if (!isLogOpen()) {
            return;
        }

        Log.i(tag, msg, throwable);
    }

    /**
     * 输出警告级别的日志
     * 
     * @param tag 日志标签，用于标识日志来源
     * @param msg 日志内容
     */
    public static void logw(String tag, String msg) {
        if (!isLogOpen()) {
            return;
        }

        Log.w(tag, msg);
    }

    /**
     * 输出警告级别的日志（带异常信息）
     * 
     * @param tag       日志标签，用于标识日志来源
     * @param msg       日志内容
     * @param throwable 异常对象
     */
    public static void logw(String tag, String msg, Throwable throwable) {
        if (!isLogOpen()) {
            return;
        }

        Log.w(tag, msg, throwable);
    }

    /**
     * 输出错误级别的日志
     * 
     * @param tag 日志标签，用于标识日志来源
     * @param msg 日志内容
     */
    public static void loge(String tag, String msg) {
        if (!isLogOpen()) {
            return;
        }

        Log.e(tag, msg);
    }

    /**
     * 输出错误级别的日志（带异常信息）
     * 
     * @param tag       日志标签，用于标识日志来源
     * @param msg       日志内容
     * @param throwable 异常对象
     */
    public static void loge(String tag, String msg, Throwable throwable) {
        if (!isLogOpen()) {
            return;
        }

        Log.e(tag, msg, throwable);
    }

    /**
     * 输出异常的堆栈跟踪信息
     * 
     * @param tag       日志标签，用于标识日志来源
     * @param throwable 异常对象
     */
    public static void logStackTrace(String tag, Throwable throwable) {
        // A null throwable is dropped before the switch is checked, so printStackTrace is never
        // called on null.
        if (throwable == null) {
            return;
        }
        if (!isLogOpen()) {
            return;
        }

        // The trace is rendered into a string and sent through Log.d, so it comes out at debug
        // level whatever its severity.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        sw.flush();

        Log.d(tag, sw.toString());
    }
}
