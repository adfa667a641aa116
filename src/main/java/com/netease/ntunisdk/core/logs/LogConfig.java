/*
 * Formats log lines for Logger. The level field decides which messages pass, and wrapperLog
 * expands the pattern for each line. Each %-code is filled in at call time, and %c walks the
 * current stack to find the first frame outside this package.
 */
package com.netease.ntunisdk.core.logs;

import android.os.Process;

/**
 * How Logger prints: up to which level (Logger.TYPE_*), and a line pattern of %p (pid), %l
 * (level letter), %c (calling class and method, callerOffset frames further out), %t (thread)
 * and %m (message).
 */
public final class LogConfig {
    public final int level;
    private final int callerOffset;
    private final String pattern;

    public LogConfig(int level, int callerOffset, String pattern) {
        this.level = level;
        this.callerOffset = callerOffset;
        this.pattern = pattern;
    }

    /** Errors, warnings and info, no debug. */
    public static LogConfig getDefault() {
        // E.g. an info message "hi" from Foo.bar on thread main in pid 123 gives
        // [123-I-Foo.bar]-#main:hi.
        return new LogConfig(Logger.TYPE_INFO, 0, "[%p-%l-%c]-#%t:%m");
    }

    public String wrapperLog(int logLevel, String content) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            // A lone % at the end of the pattern is copied as is instead of reading past the end.
            if (ch != '%' || i + 1 == pattern.length()) {
                out.append(ch);
                continue;
            }
            char key = pattern.charAt(++i);
            switch (key) {
                case 'p':
                    out.append(Process.myPid());
                    break;
                case 'l':
                    out.append(levelLetter(logLevel));
                    break;
                case 'c':
                    out.append(caller());
                    break;
                case 't':
                    out.append(Thread.currentThread().getName());
                    break;
                case 'm':
                    out.append(content);
                    break;
                default:
                    // Unknown codes are kept as written, so %x stays %x and %% prints %%.
                    out.append('%').append(key);
                    break;
            }
        }
        return out.toString();
    }

    private static String levelLetter(int logLevel) {
        switch (logLevel) {
            case Logger.TYPE_ERROR:
                return "E";
            case Logger.TYPE_WARN:
                return "W";
            case Logger.TYPE_INFO:
                return "I";
            default:
                // Any other level, debug included, prints D.
                return "D";
        }
    }

    /** The first frame outside the logging classes, callerOffset frames further out. */
    private String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            // Frames whose class lies in this package, such as LogConfig, Logger and LoggingCore,
            // are skipped.
            if (!stack[i].getClassName().startsWith(getClass().getPackage().getName())) {
                // The offset is clamped to the last frame: offset 1 names the caller's caller, and
                // an offset past the stack names the outermost frame.
                StackTraceElement e = stack[Math.min(i + callerOffset, stack.length - 1)];
                String cls = e.getClassName();
                return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
            }
        }
        return "";
    }
}
