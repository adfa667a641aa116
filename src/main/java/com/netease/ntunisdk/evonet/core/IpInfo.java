/*
 * Tracks one IP address's reachability: priority, status, delay and a tested flag, changed
 * together by the synchronized mark and reset methods and read one at a time through volatile
 * fields. Access success sets priority 2 and TESTED; speed-test success sets 1 and TESTED and
 * records the delay; either failure sets -1 and UNAVAILABLE; reset returns to 0, NOT_TESTED and a
 * delay of -1. Equality and hashing use only the address, so the same IP from two sources counts
 * as one.
 */
package com.netease.ntunisdk.evonet.core;

import java.util.Locale;

/** IP信息详情类，用于管理单个IP的状态、优先级及测速数据
 * 是核心包内部类，调用方应避免使用
 */
public class IpInfo {
    // IP来源：普通doh
    public static final String IP_FROM_DOH = "doh";
    // IP来源：加速域名解析
    public static final String IP_FROM_FALLBACK_DOMAIN = "anycast";
    // IP来源：普通httpdns
    public static final String IP_FROM_HTTP_DNS = "http_dns";
    // IP来源：业务直接调用
    public static final String IP_FROM_LOCAL = "direct";
    // IP来源：服务器列表
    public static final String IP_FROM_SERVER_LIST = "anycast";
    
    // IP状态常量
    public static final int NOT_TESTED = 1;      // 未测试
    public static final int TESTED = 2;          // 已测试且可用
    public static final int UNAVAILABLE = 3;     // 不可用

    private final String ipAddress;
    private final String ipFrom;
    /** 优先级：2 访问成功，1 测速成功，0 未测试，-1 不可用 */
    private volatile int priority;
    private volatile int status;
    /** 测速时延（毫秒），-1 表示未测速 */
    private volatile long delay;
    private volatile boolean hasBeenTested;
    private volatile long lastUpdateTime;

    /**
     * 创建一个新的IpInfo实例，初始为未测试状态。
     *
     * @param ipAddress IP地址字符串
     * @param ipFrom    IP来源标识
     */
    public IpInfo(String ipAddress, String ipFrom) {
        // ipAddress must be non-null, because equals and hashCode call methods on it.
        this.ipAddress = ipAddress;
        this.ipFrom = ipFrom;
        priority = 0;
        status = NOT_TESTED;
        delay = -1L;
        hasBeenTested = false;
        lastUpdateTime = System.currentTimeMillis();
    }

    /** 获取IP地址字符串 */
    public String getIpAddress() {
        return ipAddress;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    /** 获取IP来源标识 */
    public String getIpFrom() {
        return ipFrom;
    }

    public long getDelay() {
        return delay;
    }

    public boolean hasBeenTested() {
        return hasBeenTested;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /** 访问成功：最高优先级，标记为已测试且可用 */
    public synchronized void markAccessSuccess() {
        // Leaves delay unchanged, so an IP that was accessed successfully keeps whatever delay was
        // last measured, or -1 if it was never speed-tested.
        priority = 2;
        status = TESTED;
        lastUpdateTime = System.currentTimeMillis();
        hasBeenTested = true;
    }

    /** 访问失败：标记为不可用 */
    public synchronized void markAccessFailure() {
        priority = -1;
        status = UNAVAILABLE;
        lastUpdateTime = System.currentTimeMillis();
        hasBeenTested = true;
    }

    /** 测速成功：记录时延，标记为已测试且可用 */
    public synchronized void markSpeedTestSuccess(long delay) {
        priority = 1;
        status = TESTED;
        this.delay = delay;
        lastUpdateTime = System.currentTimeMillis();
        hasBeenTested = true;
    }

    /** 测速失败：标记为不可用 */
    public synchronized void markSpeedTestFailure() {
        priority = -1;
        status = UNAVAILABLE;
        lastUpdateTime = System.currentTimeMillis();
        hasBeenTested = true;
    }

    /** 重置为未测试状态 */
    public synchronized void reset() {
        priority = 0;
        status = NOT_TESTED;
        delay = -1L;
        hasBeenTested = false;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // status is printed as its integer code, 1 to 3.
        return String.format(Locale.ROOT, "IpInfo{ip='%s', priority=%d, status=%s, from=%s, delay=%dms, tested=%b}",
                ipAddress, priority, status, ipFrom, delay, hasBeenTested);
    }

    /** IP 一致即视为相同 */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IpInfo ipInfo = (IpInfo) obj;
        // ipFrom is ignored, so addresses from httpdns and from fallback resolution compare equal.
        return ipAddress.equals(ipInfo.ipAddress);
    }

    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }
}
