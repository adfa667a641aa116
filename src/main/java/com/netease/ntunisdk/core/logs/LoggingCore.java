/*
 * Keeps one static Logger built with the two tags. detail and logStacktrace only forward to it, so
 * every core caller shares its configuration.
 */
package com.netease.ntunisdk.core.logs;

/**
 * Static facade so the core classes (network, bus, storage) share one Logger with a plain tag and
 * a separate tag for detail output.
 */
public class LoggingCore {
    public static final Logger logger = new Logger("NoahCore", "NoahCoreDetail");

    public static void detail(String msg) {
        logger.detail(msg);
    }

    public static void logStacktrace(Throwable t) {
        logger.logStackTrace(t);
    }
}
