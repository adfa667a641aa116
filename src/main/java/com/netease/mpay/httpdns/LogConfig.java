/*
 * Holds a fixed log level that HttpDnsLogger reads to filter its output.
 */
package com.netease.mpay.httpdns;

/** HttpDnsLogger's level: -1 errors only, 0 and 1 warnings and exceptions, 2 debug lines too. */
public final class LogConfig {
    public final int level;

    public LogConfig(int level) {
        this.level = level;
    }
}
