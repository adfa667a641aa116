/*
 * Tracks the routing state of one domain: which of three modes is in use (system DNS, direct
 * connection to an HTTPDNS IP, or a built-in fallback domain), the candidate IPs with their
 * priority and delay, and a cursor over the fallback domains. The switch methods move the status
 * between modes under the object lock, and they rely on the mode values being ordered.
 * selectBestIp both returns an address and records it as the current IpInfo, so entering IP mode
 * also fixes the active IP. Fallback domains are walked in order by nextFallbackDomain until
 * resetFallbackIndex, clearFallbackDomains or switchToLocalDns rewinds the cursor. An optional
 * speed-test path and expected reply let callers build a per-IP https URL and check its answer,
 * and the nested FailoverState keeps a sub-stage in memory only.
 */
package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 ** 域名信息管理类
 **
 ** 此类负责管理单个域名的所有相关信息，包括：
 ** 1. 域名的基本信息和多种状态状态切换
 ** 2. 解析得到的服务器IP信息和状态，以及选择最优的可用IP
 ** 3. Fallback域名列表和顺序遍历
 **
 ** 域名状态管理：
 ** - LOCAL_DNS(1): 降级到local dns，执行任务
 ** - IP_DIRECT(2): 使用HTTPDNS返回的IP地址进行直连，执行任务
 ** - FALLBACK_DOMAIN(3): 使用内置配置的backup域名，执行任务
 **/
public class DomainInfo {

    /**
     * The mode values are ordered from 1 to 3 so that the switch methods can use "status <= X" to
     * allow a move only from the same or an earlier mode.
     */
    public static final int LOCAL_DNS = 1;
    public static final int IP_DIRECT = 2;
    public static final int FALLBACK_DOMAIN = 3;
    // 原始域名
    private final String domain;

    /**
     * Created lazily by getFailoverState, or replaced with a fresh instance by initFailoverState.
     * It stays null until one of them runs.
     */
    private volatile FailoverState failoverState;

    // 解析得到的IP地址列表（支持临时降级和优先级切换）
    private final CopyOnWriteArrayList<IpInfo> ipAddresses;

    // 备用域名地址列表
    private final CopyOnWriteArrayList<String> fallbackAccDomainAddresses;

    // 内置备用域名列表
    private final CopyOnWriteArrayList<String> fallbackDomains;

    // 当前失败切换状态
    private volatile int status;

    // 当前测试通过有效的ip
    private volatile IpInfo currentIpInfo;

    // 当前正在尝试的 Fallback 域名
    private volatile String currentFallbackDomain;

    // 当前 Fallback 域名索引，-1 表示尚未开始遍历
    private int currentFallbackIndex = -1;

    // 域名创建时间
    private final long createTime;

    // 最后访问时间
    private volatile long lastAccessTime;

    // 是否有解析器返回的ip
    private boolean hasResolverIp = false;

    /**
     * 域名测速配置 URL 路径
     */
    private String testUrl;

    /**
     * 测速接口预期返回的固定字符串
     */
    private String testResponse;

    /**
     ** 构造函数 - 初始化域名信息,默认状态为 LOCAL_DNS
     **
     ** @param domain 域名
     **/
    public DomainInfo(String domain) {
        // A new instance starts in LOCAL_DNS with no IPs, no fallback position and speed testing
        // off, because both test fields are null.
        this.domain = domain;
        this.ipAddresses = new CopyOnWriteArrayList<>();
        this.fallbackAccDomainAddresses = new CopyOnWriteArrayList<>();
        this.fallbackDomains = new CopyOnWriteArrayList<>();

        this.status = LOCAL_DNS;

        this.currentIpInfo = null;
        this.currentFallbackDomain = null;

        this.createTime = System.currentTimeMillis();
        this.lastAccessTime = System.currentTimeMillis();

        this.testUrl = null;
        this.testResponse = null;
    }

    /**
     ** 检查是否支持测速
     **
     ** @return true-支持测速(已配置 testUrl 和 testResponse), false-不支持测速
     **/
    public boolean supportSpeedTest() {
        // Both values must be non-empty, so setting only one of them leaves speed testing
        // disabled.
        return !TextUtils.isEmpty(testUrl) && !TextUtils.isEmpty(testResponse);
    }

    /**
     ** 获取测速接口路径
     **
     ** @return 测速接口路径，未配置时返回 null
     **/
    public String getTestUrl() {
        return testUrl;
    }

    /**
     ** 设置测速接口路径
     ** @param testUrl 测速接口路径
     **/
    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
        Logger.d(String.format("[%s] 设置测速 URL: %s", domain, testUrl));
    }

    /**
     ** 获取测速接口预期返回的固定字符串
     ** @return 预期返回字符串，未配置时返回 null
     **/
    public String getTestResponse() {
        return testResponse;
    }

    /**
     ** 设置测速接口预期返回的固定字符串
     **
     ** @param testResponse 预期返回字符串
     **/
    public void setTestResponse(String testResponse) {
        this.testResponse = testResponse;
        Logger.d(String.format("[%s] 设置测速预期响应: %s", domain, testResponse));
    }

    /**
     ** 构建完整的测速 URL
     **
     ** @param ip 服务器 IP 地址
     ** @return 完整的测速 URL，格式为: https://{ip}{testUrl}
     **         如果不支持测速或 ip 为空，返回 null
     **/
    public String buildSpeedTestUrl(String ip) {
        // This returns null instead of a partial URL when testing is off or the IP is empty.
        if (!supportSpeedTest() || TextUtils.isEmpty(ip)) {
            return null;
        }

        return Consts.HTTPS_URL_PRE + ip + this.testUrl;
    }

    /**
     ** 验证测速响应是否匹配预期
     **
     ** @param actualResponse 实际收到的响应字符串
     ** @return true-响应匹配预期, false-响应不匹配
     **/
    public boolean validateSpeedTestResponse(String actualResponse) {
        if (!supportSpeedTest()) {
            return false;
        }
        // This is an exact, case-sensitive match. A null actual response compares unequal and
        // gives false.
        return this.testResponse.equals(actualResponse);
    }

    //==========================状态管理========================================

    /**
     ** 切换到 IP_DIRECT 状态
     ** 当有可用的 HTTPDNS IP 时，使用其中最优的 IP
     ** @return true-切换成功, false-切换失败
     **/
    public synchronized boolean switchToIpDirect() {
        // The current status is not checked, so this can move to IP_DIRECT from any mode. It does
        // so only if an IP with priority >= 0 exists and selectBestIp actually chose one, which
        // also sets currentIpInfo.
        if(hasValidIp()){
            String bestIp = selectBestIp();
            if (bestIp != null) {
                this.status = IP_DIRECT;
                logStatusChange("LOCAL_DNS", "IP_DIRECT", "使用 HTTPDNS 解析的 IP: " + bestIp);
                return true;
            }
        }
        return false;
    }

    /**
     ** 切换到 IP_DIRECT 状态
     ** 仅当当前状态不高于 IP_DIRECT 时切换
     ** @return true-切换成功, false-切换失败
     **/
    public synchronized boolean switchToFirstIpDirect() {
        // This only acts when the current mode is LOCAL_DNS or IP_DIRECT. The true result means a
        // best IP was chosen and stored by selectBestIp.
        if (this.status <= IP_DIRECT) {
            this.status = IP_DIRECT;
            if(hasValidIp()) {
                String bestIp = selectBestIp();
                if (bestIp != null) {
                    logStatusChange("LOCAL_DNS", "IP_DIRECT", "使用 HTTPDNS 解析的 IP: " + bestIp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     ** 切换到 FALLBACK_DOMAIN 状态
     ** 当 LOCAL_DNS 或 IP_DIRECT 模式失败时，尝试使用 fallback 域名
     **
     ** @return true-切换成功, false-切换失败（如无fallback域名）
     **/
    public synchronized boolean switchToFallbackDomain() {
        if (this.status <= FALLBACK_DOMAIN) {
            this.status = FALLBACK_DOMAIN;
            if (hasMoreFallbackDomains()) {
                // Only the first entry into fallback mode moves the cursor from -1 to 0. Later
                // calls leave the index alone, and the caller advances with nextFallbackDomain.
                // For example, with fallbacks [a, b]: the first call selects a, and once
                // nextFallbackDomain has moved to b, hasMoreFallbackDomains is false (1 < 1
                // fails), so this returns false.
                if (currentFallbackIndex == -1) {
                    nextFallbackDomain();
                }
                logStatusChange(getStatusName(), "FALLBACK_DOMAIN", "准备尝试备用域名");
                return true;
            }
        }
        return false;
    }

    /**
     ** 从 FALLBACK_DOMAIN 状态切换回 IP_DIRECT 状态
     ** 使用测速结果最优的 IP 进行直连
     ** @return true-切换成功, false-切换失败（如无可用IP）
     **/
    public synchronized boolean switchToBestIpDirect() {
        // This moves back to IP mode only from FALLBACK_DOMAIN, and only while some IP still has
        // priority >= 0.
        if(this.status == FALLBACK_DOMAIN && hasValidIp()){
            this.status = IP_DIRECT;
            // selectBestIp is called inside the log message, and that call is what sets
            // currentIpInfo. Removing the log argument would leave the active IP unchanged.
            logStatusChange("FALLBACK_DOMAIN", "BEST_IP_DIRECT", "使用测速最优 IP: " + selectBestIp());
            return true;
        }

        return false;
    }

    /**
     ** 切换到 LOCAL_DNS 状态
     ** 降级到系统 DNS，并重置当前选择和所有 IP 状态
     **/
    public synchronized void switchToLocalDns() {
        int oldStatus = this.status;
        // This is a full reset: the mode, the chosen IP and the fallback cursor are cleared, and
        // every IpInfo is reset so that each IP can be tried again.
        this.status = LOCAL_DNS;

        // 重置当前选择
        this.currentIpInfo = null;
        this.currentFallbackDomain = null;
        this.currentFallbackIndex = -1;

        // Clearing this makes needLookupDomains return true, so the IPs and fallback domains are
        // looked up again afterwards.
        this.hasResolverIp = false;

        // 重置所有IP状态，给它们重新尝试的机会
        for (IpInfo ipInfo : ipAddresses) {
            ipInfo.reset();
        }

        logStatusChange(getStatusName(oldStatus), "LOCAL_DNS", "降级到系统 DNS");
    }

    //==========================Fallback域名管理========================================

    /**
     ** 获取下一个 fallback 域名
     ** 内部维护fallback 索引，自动切换到下一个域名
     **
     ** @return 下一个fallback域名，如果没有更多域名返回null
     **/
    public synchronized String nextFallbackDomain() {
        if (fallbackDomains == null || fallbackDomains.isEmpty()) {
            currentFallbackDomain = null;
            currentFallbackIndex = -1;
            return null;
        }

        // The index is advanced before the bounds check. With two fallbacks, successive calls give
        // index 0, then 1, then 2, which returns null and stays past the end until something
        // rewinds it.
        currentFallbackIndex++;
        if (currentFallbackIndex >= fallbackDomains.size()) {
            currentFallbackDomain = null;
            Logger.d(String.format("[%s] 所有 Fallback 域名已遍历完成", domain));
            return null;
        }

        currentFallbackDomain = fallbackDomains.get(currentFallbackIndex);
        Logger.d(String.format("[%s] 切换到 Fallback #%d: %s", domain, currentFallbackIndex, currentFallbackDomain));

        return currentFallbackDomain;
    }

    /**
     ** 重置fallback索引，从头开始遍历
     */
    public synchronized void resetFallbackIndex() {
        currentFallbackIndex = -1;
        currentFallbackDomain = null;
        Logger.d(String.format("[%s] 重置 Fallback 索引", domain));
    }

    /**
     ** 检查是否还有更多可用的 fallback域名
     **
     ** @return true-有更多fallback域名可用, false-没有更多fallback域名
     */
    public synchronized boolean hasMoreFallbackDomains() {
        // This is true while at least one entry lies after the cursor. At index -1 it is true for
        // any non-empty list, and at index size-1 it is false.
        return fallbackDomains != null && !fallbackDomains.isEmpty()
                && currentFallbackIndex < fallbackDomains.size() - 1;
    }

    /**
     ** 检查是否有当前活跃的fallback域名
     **
     ** @return true-当前有活跃的fallback域名
     **/
    public synchronized boolean hasValidFallback() {
        // This requires the cursor to point at an existing entry and a domain to be selected. It
        // is false before the first nextFallbackDomain call and after the list is exhausted.
        return currentFallbackIndex >= 0 && currentFallbackIndex < fallbackDomains.size()
                && currentFallbackDomain != null;
    }

    /**
     * 初始化 FailoverState
     */
    public synchronized void initFailoverState() {
        // This always replaces any existing state with a new one whose sub-stage is
        // SUB_STAGE_FALLBACK.
        this.failoverState = new FailoverState();
    }

    /**
     * 获取 FailoverState，不存在时创建
     */
    public synchronized FailoverState getFailoverState() {
        // The state is created on first access, so callers never receive null.
        if (failoverState == null) {
            failoverState = new FailoverState();
        }

        return failoverState;
    }

    //==========================状态查询========================================

    /**
     ** 检查是否使用IP直连模式
     **
     ** @return true-使用IP直连模式
     **/
    public synchronized boolean isIpMode() {
        return status == IP_DIRECT;
    }

    /**
     ** 检查是否使用Fallback域名模式
     **
     ** @return true-使用Fallback域名模式
     **/
    public synchronized boolean isFallbackDomain() {
        return status == FALLBACK_DOMAIN;
    }

    /**
     ** 检查是否使用系统 DNS 模式
     **
     ** @return true-使用系统 DNS 模式
     **/
    public synchronized boolean isLocalDns() {
        return status == LOCAL_DNS;
    }

    /**
     ** 检查当前状态是否有可用的IP地址
     **
     ** @return true-有可用IP, false-无可用IP
     **/
    public synchronized boolean hasValidIp() {
        // IPs count only when Utils.isSupportHttpDns() allows HTTPDNS. Otherwise this is false
        // even if addresses are stored.
        if (!Utils.isSupportHttpDns()) {
            return false;
        }

        if (ipAddresses.isEmpty()) {
            return false;
        }

        // 检查是否有priority >= 0的IP
        for (IpInfo ip : ipAddresses) {
            // A negative priority excludes an IP. One IP at 0 or above is enough to return true.
            if (ip.getPriority() >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     ** 是否需要解析 ips 或 fallbackDomains
     **/
    public synchronized boolean needLookupDomains() {
        // True until setHasResolverIp(true) is called. It becomes true again after
        // switchToLocalDns.
        return !hasResolverIp;
    }

    //==========================getter/setter方法========================================

    public String getDomain() {
        return domain;
    }

    public List<IpInfo> getIpAddresses() {
        // This returns a new list, so adding or removing entries does not affect the internal
        // list. The IpInfo objects themselves are shared.
        return new ArrayList<>(ipAddresses);
    }

    public List<String> getFallbackDomains() {
        return new ArrayList<>(fallbackDomains);
    }

    /**
     * This is not synchronized. It relies on status being volatile, so it may run concurrently
     * with a switch in progress.
     */
    public int getStatus() {
        return status;
    }

    public synchronized String getCurrentFallbackDomain() {
        return currentFallbackDomain;
    }

    public String getCurrentActiveIp() {
        // This is null until selectBestIp or setCurrentActiveIp stores an IP, and again after a
        // reset.
        return currentIpInfo != null ? currentIpInfo.getIpAddress() : null;
    }

    /**
     * This stores the given IpInfo directly, without checking whether it belongs to this domain's
     * list, and counts the call as an access.
     */
    public void setCurrentActiveIp(IpInfo ipInfo) {
        this.currentIpInfo = ipInfo;
        this.lastAccessTime = System.currentTimeMillis();
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public synchronized void setHasResolverIp(boolean hasResolverIp) {
        this.hasResolverIp = hasResolverIp;
    }

    public String getIpFrom() {
        // Reports "direct" when no IP is selected, otherwise the source recorded on the selected
        // IpInfo.
        return currentIpInfo != null ? currentIpInfo.getIpFrom() : "direct";
    }

    public void setStatus(int status) {
        // Any value other than 1, 2 or 3 is rejected with IllegalArgumentException. Unlike the
        // switch methods, this changes only the mode and leaves the selected IP and fallback
        // cursor as they are.
        if (!isValid(status)) {
            throw new IllegalArgumentException("无效的域名状态: " + status);
        }

        this.status = status;
        lastAccessTime = System.currentTimeMillis();
    }

    //==========================IP管理========================================

    /**
     ** 添加IP地址
     **
     ** @param ipAddress IP地址
     ** @param ipFrom IP来源
     */
    public void addIpAddress(String ipAddress, String ipFrom) {
        // Duplicates are detected through contains, which uses IpInfo.equals, so equality as
        // IpInfo defines it decides whether the address is skipped.
        IpInfo ipInfo = new IpInfo(ipAddress, ipFrom);
        if (!ipAddresses.contains(ipInfo)) {
            ipAddresses.add(ipInfo);
        }
    }

    /**
     ** 获取IP状态信息
     **
     ** @param ipAddress IP地址
     ** @return IP状态信息，如果不存在返回null
     **/
    public IpInfo getIpInfo(String ipAddress) {
        // This returns the first entry with a matching address. A null ipAddress never matches, so
        // it yields null.
        for (IpInfo info : ipAddresses) {
            if (info.getIpAddress().equals(ipAddress)) {
                return info;
            }
        }
        return null;
    }

    /**
     ** 删除指定ip
     */
    public void removeIpAddress(String ipAddress) {
        // A null or empty address returns early and leaves the list untouched.
        if (TextUtils.isEmpty(ipAddress)) {
            return;
        }

        Iterator<IpInfo> iterator = ipAddresses.iterator();
        while (iterator.hasNext()) {
            IpInfo ipInfo = iterator.next();
            if (ipAddress.equals(ipInfo.getIpAddress())) {
                iterator.remove();
            }
        }
    }

    /**
     ** 选择最优的IP地址
     **
     ** 选择策略：
     ** 1. 只在最高 priority 的IP中选择
     ** 2. 最高 priority 为 1 时选择 delay 最低的IP
     ** 3. 最高 priority 为 0 或 2 时选择第一个IP，其他情况返回null
     **
     ** @return 最优IP地址，如果没有可用IP返回null
     **/
    public String selectBestIp() {
        if (ipAddresses.isEmpty()) {
            return null;
        }

        // 按优先级分组，优先选择高优先级IP
        int maxPriority = Integer.MIN_VALUE;
        // Only IPs at the highest priority present are considered. For example, priorities [1, 1,
        // 0] give a maxPriority of 1, so the 0 entry is ignored.
        for (IpInfo ip : ipAddresses) {
            if (ip.getPriority() > maxPriority) {
                maxPriority = ip.getPriority();
            }
        }

        switch (maxPriority) {
            // For priority 1, the IP with the lowest delay wins. With delays 80 and 40 the 40 ms
            // IP is chosen, and on a tie the earlier entry stays because the comparison is strict.
            case 1:
                long lowestDelay = Long.MAX_VALUE;
                IpInfo bestIpInfo = null;

                for (IpInfo ip : ipAddresses) {
                    if (ip.getPriority() == 1) {
                        long ipDelay = ip.getDelay();
                        if (ipDelay < lowestDelay) {
                            lowestDelay = ipDelay;
                            bestIpInfo = ip;
                        }
                    }
                }

                currentIpInfo  = bestIpInfo;
                return currentIpInfo != null ? currentIpInfo.getIpAddress() : null;
            case 2:
                // 只有优先级最高的IP使用
                for (IpInfo ip : ipAddresses) {
                    if (ip.getPriority() == 2) {
                        currentIpInfo  = ip;
                        return ip.getIpAddress();
                    }
                }

                return null;
            case 0:
                // For priority 0, the first priority-0 IP in list order is returned.
                List<IpInfo> avlIps = new ArrayList<>();
                for (IpInfo ip : ipAddresses) {
                    if (ip.getPriority() == 0) {
                        avlIps.add(ip);
                    }
                }

                if (!avlIps.isEmpty()) {
                    currentIpInfo = avlIps.get(0);
                    return currentIpInfo.getIpAddress();
                }

                return null;
        }

        // This is reached when the highest priority is negative or above 2. It also clears the
        // stored current IP, so callers see no active IP.
        currentIpInfo = null;
        return null;
    }

    /**
     ** 获取未测试的IP列表
     **
     ** @return 未测试的IP列表
     */
    public List<IpInfo> getUntestedIps() {
        List<IpInfo> untestedIps = new ArrayList<>();
        for (IpInfo ip : ipAddresses) {
            // An IP is selected only when its getStatus() equals 1 and hasBeenTested() is false.
            // Priority is not considered.
            if (ip.getStatus() == 1 && !ip.hasBeenTested()) {
                untestedIps.add(ip);
            }
        }
        return untestedIps;
    }

    /**
     ** 获取可用IP列表（优先级 >= 0）
     **
     ** @return 可用IP列表
     **/
    public List<IpInfo> getAvailableIps() {
        List<IpInfo> availableIps  = new ArrayList<>();
        for (IpInfo ip : ipAddresses) {
            // This uses the same priority >= 0 rule as hasValidIp, but without the HTTPDNS support
            // check.
            if (ip.getPriority() >= 0 ) {
                availableIps.add(ip);
            }
        }
        return availableIps;
    }

    /**
     ** 重置所有IP的状态
     **/
    public void resetAllIps() {
        // Unlike switchToLocalDns, this keeps the current mode and the fallback cursor and resets
        // only the IPs and the chosen IP.
        for (IpInfo ip : ipAddresses) {
            ip.reset();
        }

        currentIpInfo = null;
    }

    //==========================fallback域名维护方法========================================

    /**
     ** 添加备用域名地址
     **
     ** @param domain 域名
     */
    public void addFallbackAccDomain(String domain) {
        // This list is independent of fallbackDomains and is never walked by the fallback cursor.
        if (!fallbackAccDomainAddresses.contains(domain)) {
            fallbackAccDomainAddresses.add(domain);
        }
    }

    /**
     ** 添加备用域名
     **
     ** @param domain 域名
     */
    public void addFallbackDomain(String domain) {
        if (!fallbackDomains.contains(domain)) {
            fallbackDomains.add(domain);
        }
    }

    /**
     ** 批量添加备用域名
     **
     ** @param domains 域名集合
     */
    public void addFallbackDomains(List<String> domains) {
        // Each entry goes through addFallbackDomain, so duplicates within the input or already
        // stored are skipped and the first occurrence keeps its position.
        for (String domain : domains) {
            addFallbackDomain(domain);
        }
    }

    /**
     ** 移除备用域名
     **
     **@param domain 域名
     */
    public void removeFallbackDomain(String domain) {
        fallbackDomains.remove(domain);
    }

    /**
     ** 清空备用域名列表
     */
    public void clearFallbackDomains() {
        // Rewinding the cursor here makes the next switchToFallbackDomain start from the first
        // entry of whatever list is added later.
        fallbackDomains.clear();
        currentFallbackDomain = null;
        currentFallbackIndex = -1;
    }

    /**
     ** 清空备用域名地址列表
     */
    public void clearAccFallbackDomains() {
        fallbackAccDomainAddresses.clear();
    }

    /**
     ** 获取第一个备用域名
     **
     ** @return 第一个备用域名，如果列表为空返回null
     **/
    public String getFirstFallbackDomain() {
        // This reads position 0 directly and does not depend on or move the fallback cursor.
        return fallbackDomains.isEmpty() ? null : fallbackDomains.get(0);
    }


    /**
     ** 获取状态名称（用于日志和调试）
     **
     ** @return 状态名称字符串
     **/
    String getStatusName() {
        // This names the mode held at the moment of the call.
        return getStatusName(status);
    }


    /**
     ** 获取指定状态值的名称
     **
     ** @param status 状态值
     ** @return 状态名称字符串
     **/
    String getStatusName(int status) {
        switch (status) {
            case LOCAL_DNS:
                return "LOCAL_DNS";
            case IP_DIRECT:
                return "IP_DIRECT";
            case FALLBACK_DOMAIN:
                return "FALLBACK_DOMAIN";
            default:
                // Values outside the three modes are shown with their number, for example
                // "UNKNOWN(7)".
                return "UNKNOWN(" + status + ")";
        }
    }

    public CopyOnWriteArrayList<String> getFallbackAccDomainAddresses() {
        // This returns the live list rather than a copy, so changes made by callers change this
        // instance's state directly.
        return fallbackAccDomainAddresses;
    }

    //==========================私有辅助方法========================================

    /**
     ** 记录状态变更日志
     **
     ** @param fromStatus 原状态名称
     ** @param toStatus 新状态名称
     ** @param reason 变更原因
     **/
    private void logStatusChange(String fromStatus, String toStatus, String reason) {
        Logger.i(String.format("[%s] 状态切换: %s → %s (%s)", domain, fromStatus, toStatus, reason));
        // Every logged mode change also counts as an access, so lastAccessTime reflects switches
        // as well as setCurrentActiveIp and setStatus.
        this.lastAccessTime = System.currentTimeMillis();
    }

    //==========================调试和工具方法========================================

    @Override
    public String toString() {
        // activeIp is printed as the text "null" when no IP is selected, and the speed-test flag
        // comes from supportSpeedTest.
        return String.format("DomainInfo{" +
                        "domain='%s', " +
                        "status=%s, " +
                        "activeIp='%s', " +
                        "ips=%d, " +
                        "fallbacks=%d, " +
                        "speedTest=%s" +
                        "}",
                domain, getStatusName(),
                currentIpInfo != null ? currentIpInfo.getIpAddress() : "null", ipAddresses.size(),
                fallbackDomains.size(), supportSpeedTest() ? "enabled" : "disabled");
    }

    /**
     ** 验证状态值是否有效
     **
     ** @param status 要验证的状态值
     ** @return true-状态值有效, false-状态值无效
     */
    public static boolean isValid(int status){
        // setStatus uses this as its guard, and it accepts exactly the three mode constants.
        switch (status) {
            case LOCAL_DNS:
            case IP_DIRECT:
            case FALLBACK_DOMAIN:
                return true;
            default:
                return false;
        }
    }

    /**
     ** Failover 状态管理内部类 - 仅内存存储，不持久化
     **
     ** 用于管理 fallback 域名解析和重试的内部状态
     **/
    public static class FailoverState {
        // 子阶段常量定义
        public static final int SUB_STAGE_FALLBACK = 1;
        /**
         * The sub-stage starts at SUB_STAGE_FALLBACK and returns to it on reset.
         * setCurrentSubStage stores any int without checking it against these two constants.
         */
        public static final int SUB_STAGE_FALLBACK_IP = 2;

        // 当前子阶段（内存存储，volatile 保证可见性）
        private volatile int currentSubStage = SUB_STAGE_FALLBACK;

        /**
         ** 获取当前子阶段
         **
         ** @return 当前子阶段标识
         **/
        public int getCurrentSubStage() {
            return currentSubStage;
        }

        /**
         ** 设置当前子阶段
         **
         ** @param subStage 子阶段标识
         **/
        public void setCurrentSubStage(int subStage) {
            this.currentSubStage = subStage;
        }

        /**
         ** 重置子阶段为初始状态（从fallback域名阶段开始）
         **/
        public void reset() {
            this.currentSubStage = SUB_STAGE_FALLBACK;
        }
    }
}
