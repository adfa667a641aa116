/*
 * Rewrites request URLs and HTTPS connections from the per-domain failover state that SDKContext
 * keeps in DomainInfo objects, and decides which HTTP status codes should trigger failover. A
 * caller fetches a DomainInfo and passes it to wrapperUrl, which may swap the host for a best IP
 * or a fallback domain. The caller then passes it to wrapperConnection or configureConnection,
 * which set the host header and hand the chosen name and IP to HttpDNSProxy. fetchWebViewRsp
 * chains these steps for WebView requests. lookupIps and lookupFallbackAccDomain fill DomainInfo
 * with addresses from httpdns callbacks: the first blocks on a latch, and the second reports
 * through a callback once every lookup has answered. Failover status codes are resolved from a URL
 * override first, then a host override, then a volatile global set.
 */
package com.netease.ntunisdk.evonet.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.netease.ntunisdk.evonet.Callback;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.evonet.fallback.FallbackImpl;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.HttpDnsCallBack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 网络入口统一管理器（单例），包含各种网络功能；
 * 业务层应该使用该类，除非有特殊情况改用 FallbackImpl
 */
public class DomainManager {
    /**
     * Sent as the token field, with PRODUCT_NAME as the project field, in the httpdns requests
     * that lookupIps and lookupFallbackAccDomain build.
     */
    private static final String TOKEN = "YOUR_HTTPDNS_TOKEN"; // 获取httpdns服务器地址，需要用到固定的token和project
    private static final String PRODUCT_NAME = "mpay";
    /**
     * Used in two places: as the timeout string in the request JSON and as the number of seconds
     * lookupIps waits on its latch, so changing it changes both.
     */
    private static final int TIMEOUT = 6; // httpdns请求超时(秒)

    /**
     * HTTP 状态码 fail over 的默认状态码集合。
     * <p>覆盖典型的"服务端暂时不可用"信号：500 Internal Server Error、502 Bad Gateway、
     * 503 Service Unavailable、504 Gateway Timeout。
     * <p>可通过 {@link #setHttpFailoverCodes(Set)} 自定义，但默认集合不可改动。
     * 这是 DomainManager 级别的全局默认；可为单个域名或完整 URL 覆盖，
     * 见 {@link #setHttpFailoverCodesForUrl(String, Set)}。
     */
    private static final Set<Integer> DEFAULT_HTTP_FAILOVER_CODES;
    static {
        // The four codes are copied into a HashSet and wrapped read-only, so setHttpFailoverCodes
        // can switch the reference back to this instance but nothing can add to it.
        Set<Integer> defaults = new HashSet<>(Arrays.asList(500, 502, 503, 504));
        DEFAULT_HTTP_FAILOVER_CODES = Collections.unmodifiableSet(defaults);
    }

    private static DomainManager sInstance; // 双重检查加锁的懒汉式单例
    /**
     * Built once in the private constructor; fetchServerList is its only user here.
     */
    private FallbackImpl mFallbackImpl; // 线路选择具体实现

    /**
     * 当前生效的 HTTP fail over 状态码集合（业务层全局默认）。
     * 使用 Set 以便 contains 查询 O(1)，volatile 保证跨线程可见性。
     */
    private volatile Set<Integer> httpFailoverCodes = DEFAULT_HTTP_FAILOVER_CODES;

    /**
     * 每域名的 HTTP fail over 状态码覆盖，key 为裸 host（小写）。
     */
    private final ConcurrentHashMap<String, Set<Integer>> domainHttpFailoverCodes = new ConcurrentHashMap<>();

    /**
     * 每 URL 的 HTTP fail over 状态码覆盖，key 为完整 URL 的规范化串（见 {@link #urlKey}）。<br>
     * 粒度比 {@link #domainHttpFailoverCodes} 细——例如一个域名下 {@code /api} 与 {@code /static}
     * 使用不同的 fail over 状态码集合。
     */
    private final ConcurrentHashMap<String, Set<Integer>> urlHttpFailoverCodes = new ConcurrentHashMap<>();

    /**
     * 测速回调：由业务层设置
     */
    private SpeedTestCallback speedTestCallback;

    /**
     * 测速回调接口。业务层可设置此回调
     */
    public interface SpeedTestCallback {
        /**
         * 测试指定域名下指定 IP 的连通性
         *
         * @param domain 域名
         * @param ip   待测试的 IP 地址
         * @return true 表示 IP 可达，false 表示不可达
         */
        boolean testIpConnectivity(String domain, String ip);
    }

    private DomainManager() {
        mFallbackImpl = new FallbackImpl();
    }

    /**
     * Builds the instance lazily on first use; the second null check inside the lock stops two
     * threads that both saw null from each constructing one.
     */
    public static DomainManager getInstance() {
        if (sInstance==null) {
            synchronized (DomainManager.class) {
                if (sInstance==null) {
                    sInstance = new DomainManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化兜底能力
     * @param context  context
     * @param xsplashUrl x闪的当前url
     * @param jfGameId jf的游戏gameId
     */
    public synchronized void init(Context context, String xsplashUrl, int jfGameId, boolean enableAccAddr) {
        // All setup is delegated to SDKContext; synchronized so that concurrent init calls on the
        // manager run one after another.
        SDKContext.getInstance().init(context, xsplashUrl, jfGameId, enableAccAddr);
    }

    /**
     * Returns true only when the URL parses to a domain that SDKContext already tracks and whose
     * DomainInfo reports IP mode; an unknown domain gives false and, unlike getOrCreateDomain used
     * elsewhere, creates no entry.
     */
    public boolean isIpMode(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String domain = Utils.parseDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        DomainInfo domainInfo = SDKContext.getInstance().getDomainInfo(domain);
        if (domainInfo == null) {
            return false;
        }
        return domainInfo.isIpMode();
    }

    /**
     * 若域名处必要时设置SNI
     * 
     * @param url  请求的OriUrl
     * @param conn HttpURLConnection/HttpsURLConnection
     *
     * @return 设置好的 HttpURLConnection/HttpsURLConnection
     */
    public HttpURLConnection wrapperConnection(String url, HttpURLConnection conn, DomainInfo domainInfo) {
        // Missing inputs return conn unchanged, so callers can always use the return value.
        if (TextUtils.isEmpty(url) || conn == null || domainInfo == null) {
            return conn;
        }
        // Whether to use HTTPS is decided from the url argument here, whereas configureConnection
        // reads it from the connection's own URL.
        boolean https = url.startsWith("https://");
        setSNI(https, conn, domainInfo);

        return conn;
    }

    /**
     * 获取最终的url
     * 1. ip模式：替换为最佳ip
     * 2. fallback加速域名模式：替换为加速域名
     * 3. fallback加速域名ip模式：替换为加速域名的最佳ip
     * 4. 其他情况返回原地址
     */
    public String wrapperUrl(String url, DomainInfo domainInfo) {

        // Missing inputs return url unchanged, while failures further down return null, so callers
        // must handle both outcomes.
        if (domainInfo == null || TextUtils.isEmpty(url)) {
            return url;
        }

        // 从URL中提取原始域名
        String originalDomain = extractDomain(url);
        // extractDomain returns non-http input unchanged, so this null result only occurs for an
        // http(s) URL with no parsable host.
        if (TextUtils.isEmpty(originalDomain)) {
            return null;
        }

        // 如果当前状态是ip模式，则访问选中的最佳ip
        if (domainInfo.getStatus() == 2) {
            String bestIp = domainInfo.selectBestIp();
            if (TextUtils.isEmpty(bestIp)) {
                return null;
            }
            // 将原始域名替换为最佳IP，生成新的URL用于数据传输
            String newUrl = url.replace(originalDomain, bestIp);
            Logger.d("new url (IP):" + newUrl);
            return newUrl;
        }
        
        // 如果当前状态是fallback域名模式，则尝试fallback域名
        if (domainInfo.getStatus() == 3) {
            // In status 3 the failover sub-stage chooses between two rewrites; any other sub-stage
            // falls through and the url is returned unchanged.
            int subState = domainInfo.getFailoverState().getCurrentSubStage();
            String fallbackDomain = domainInfo.getCurrentFallbackDomain();
            Logger.d("new url (Fallback):" + fallbackDomain + ", sub_state:" + subState);
            
            // FallbackAccDomain域名模式
            if (subState == DomainInfo.FailoverState.SUB_STAGE_FALLBACK) {
                // SUB_STAGE_FALLBACK: the original host is replaced by the current fallback domain
                // name; if no fallback domain is set the result is null.
                if (TextUtils.isEmpty(fallbackDomain)) {
                    return null;
                }
                String newUrl = url.replace(originalDomain, fallbackDomain);
                Logger.d("new url (Fallback):" + newUrl);
                return newUrl;
            }
            
            // FallbackAccIps IP模式
            if (subState == DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP) {
                // SUB_STAGE_FALLBACK_IP: the fallback domain's own DomainInfo, created if absent,
                // supplies the best IP, and that IP replaces the original host rather than the
                // fallback name.
                if (TextUtils.isEmpty(fallbackDomain)) {
                    return null;
                }
                DomainInfo fallbackDomainInfo = SDKContext.getInstance().getOrCreateDomain(fallbackDomain);
                String bestIp = fallbackDomainInfo.selectBestIp();
                if (TextUtils.isEmpty(bestIp)) {
                    return null;
                }
                // 将原始域名替换为最佳IP，生成新的URL用于数据传输
                url = url.replace(originalDomain, bestIp);
                Logger.d("new url (fallback IP):" + url);
            }
        }
        // Statuses other than 2 and 3, and unmatched sub-stages, return url unchanged; the
        // fallback-IP branch also ends here with its rewritten url.
        return url;
    }

    /** 从URL中提取域名（不含端口号）；非 http(s) 开头的入参原样返回。 */
    private String extractDomain(String url) {
        // With such input the whole string becomes the text that wrapperUrl searches for and
        // replaces.
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            return url;
        }
        // Uri.getHost drops the port and userinfo, and returns null when no host can be parsed.
        Uri uri = Uri.parse(url);
        return uri.getHost();
    }

    /** 判断返回码是否属于需要在客户端尝试切换线路的范畴 */
    public boolean checkNeedHandleFailover(int retCode) {
        Logger.d("checkNeedHandleFailover:" + retCode);
        // Only these seven codes return true; any other value, including 0 or a negative number,
        // gives false.
        if (retCode == 11 || retCode == 12 || retCode == 22 || retCode == 15 ||retCode == 21|| retCode == 20 || retCode == 17 ) {
            return true;
        }
        return false;
    }


    /** 判断某个 HTTP 响应状态码是否属于需要 fail over 的集合（使用当前的全局 {@link #httpFailoverCodes}）。
     *  按 URL 判定见重载 {@link #isFailoverHttpCode(String, int)}。 */
    public boolean isFailoverHttpCode(int httpCode) {
        // Reads the volatile reference once; the set it points to is never modified in place, so a
        // concurrent setHttpFailoverCodes is either seen entirely or not at all.
        return httpFailoverCodes.contains(httpCode);
    }

    /**
     * 按 URL 判定：查询优先级 url 级 > host 级 > 全局默认。
     * <ul>
     *   <li>含 {@code ://} 的完整 URL：先查 {@link #urlHttpFailoverCodes}
     *       （按 {@link #urlKey} 规范化串），未命中再按 host 查 {@link #domainHttpFailoverCodes}，
     *       再未命中则走全局 {@link #httpFailoverCodes}；</li>
     *   <li>裸 host（无 scheme）：走 host 级查询，{@link #urlHttpFailoverCodes} 不参与；</li>
     *   <li>{@code url} 为 null / 空 / 解析不出 host：返回全局默认。</li>
     * </ul> */
    public boolean isFailoverHttpCode(String url, int httpCode) {
        return effectiveFailoverHttpCodes(url).contains(httpCode);
    }

    /** 注册 / 覆盖某个 URL 或域名的 HTTP fail over 状态码集合；<br>
     *  入参含 {@code ://} 时按 URL 级覆盖，否则按 host 级覆盖；<br>
     *  {@code codes} 为 null 时视为空集合。
     *  <p>入参解析不出 host（{@code null} / 空）时：输出警告后直接忽略本次调用，不改动 Map。 */
    public void setHttpFailoverCodesForUrl(String domain, Set<Integer> codes) {
        // resolveTarget returns null only for input that is null, blank or has no host.
        Target t = resolveTarget(domain);
        if (t == null) {
            Logger.w("setHttpFailoverCodesForUrl: illegal url, ignored: " + domain);
            return;
        }
        // The codes are copied and wrapped read-only, so later edits to the caller's set have no
        // effect. Unlike setHttpFailoverCodes, a null or empty set is stored as an empty override,
        // so no code fails over for that key instead of falling back to the defaults.
        Set<Integer> safe = Collections.unmodifiableSet(new HashSet<>(codes != null ? codes : Collections.<Integer>emptySet()));
        if (t.urlKeyValue != null) {
            urlHttpFailoverCodes.put(t.urlKeyValue, safe);
        } else {
            domainHttpFailoverCodes.put(t.host, safe);
        }
    }

    /**
     * 清除某个 URL 或域名的覆盖；清除后 fail over 判定回到更粗一级的覆盖或全局默认 {@link #httpFailoverCodes}。<br>
     * <p>入参解析不出 host 时输出警告后忽略，不影响已有 Map 状态。 */
    public void clearHttpFailoverCodesForUrl(String domain) {
        Target t = resolveTarget(domain);
        if (t == null) {
            Logger.w("clearHttpFailoverCodesForUrl: illegal url, ignored: " + domain);
            return;
        }
        // Removing a URL-level entry leaves any host-level entry for the same host in place, and
        // the reverse is also true.
        if (t.urlKeyValue != null) {
            urlHttpFailoverCodes.remove(t.urlKeyValue);
        } else {
            domainHttpFailoverCodes.remove(t.host);
        }
    }

    /** 获取某个入参（URL / 裸 host）实际生效的 fail over 状态码集合（覆盖命中走覆盖，否则走全局默认）。
     *  返回的是 Set 本身（不可修改 view），调用方仅用于 {@code contains} 判定。 */
    public Set<Integer> getHttpFailoverCodesForUrl(String domain) {
        // For a miss, or for input with no host, this is the current global set itself.
        return effectiveFailoverHttpCodes(domain);
    }

    /** 按 URL 命中优先级解析 fail over 状态码集合；见 {@link #isFailoverHttpCode(String, int)}。 */
    private Set<Integer> effectiveFailoverHttpCodes(String url) {
        Target t = resolveTarget(url);
        if (t != null) {
            // Bare-host input has no URL key, so it skips the URL map and goes straight to the
            // host lookup.
            if (t.urlKeyValue != null) {
                Set<Integer> url_ = urlHttpFailoverCodes.get(t.urlKeyValue);
                if (url_ != null) {
                    return url_;
                }
            }
            Set<Integer> host_ = domainHttpFailoverCodes.get(t.host);
            if (host_ != null) {
                return host_;
            }
        }
        return httpFailoverCodes;
    }

    /** {@link #resolveTarget} 的解析产物：{@code host} 始终非空（已规范化小写），
     *  {@code urlKey} 仅完整 URL 时非空；裸 host 输入时 {@code urlKey == null} 标记"走 host 级"。 */
    private static final class Target {
        /**
         * Already lowercased by hostOf, so the URL and host maps both key on the same host text.
         */
        final String host;
        final String urlKeyValue;
        Target(String host, String urlKey) { this.host = host; this.urlKeyValue = urlKey; }
    }

    /** 把入参解析成 {@link Target}；入参可为：
     *  <ul>
     *    <li>含 {@code ://} 的完整 URL（{@code https://api.example/foo/bar?q=1}）→ host + 结构 urlKey；</li>
     *    <li>其他（如裸 host {@code api.example}）→ host，urlKey 为 null。</li>
     *  </ul>
     *  解析不出 host（null / 空 / 没 host）时返回 null，由调用者决定如何降级。 */
    private static Target resolveTarget(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String host = hostOf(trimmed);
        if (host == null) {
            return null;
        }
        boolean absolute = trimmed.contains("://");
        // urlKey reuses the host that hostOf already parsed, so the scheme is the only part of the
        // authority taken from the raw text.
        String urlKey = absolute ? urlKey(trimmed, host) : null;
        return new Target(host, urlKey);
    }

    /** 把完整 URL 规范化成 {@code scheme://host/path} 结构 key；丢弃 query / fragment，
     *  host 使用传入的已解析值（不含 userInfo 与端口）。scheme 转为小写，无 path 时补 {@code /}。<br>
     *  {@code url} 必须包含 {@code ://}。 */
    private static String urlKey(String url, String host) {
        int schemeIdx = url.indexOf("://");
        String scheme = url.substring(0, schemeIdx).toLowerCase(Locale.ROOT);
        String rest = url.substring(schemeIdx + 3);
        int hashIdx = rest.indexOf('#');
        if (hashIdx >= 0) {
            rest = rest.substring(0, hashIdx);
        }
        int queryIdx = rest.indexOf('?');
        if (queryIdx >= 0) {
            rest = rest.substring(0, queryIdx);
        }
        int pathIdx = rest.indexOf('/');
        String path = pathIdx >= 0 ? rest.substring(pathIdx) : "/";
        return scheme + "://" + host + path;
    }

    /** 抽取 host（小写）；顺序：去 {@code scheme://} → 切第一个 {@code /} {@code ?} {@code #} →
     *  剥 userInfo（{@code @} 之前部分）→ 剥端口。<br>
     *  入参可为裸 host 或完整 URL。<p>null / 空 / 解析后 host 为空时返回 null。 */
    static String hostOf(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return null;
        }
        int schemeIdx = s.indexOf("://");
        if (schemeIdx >= 0) {
            s = s.substring(schemeIdx + 3);
        }
        int cut = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                cut = i;
                break;
            }
        }
        s = s.substring(0, cut);
        int atIdx = s.indexOf('@');
        if (atIdx >= 0) {
            s = s.substring(atIdx + 1);
        }
        // Everything from the first colon onward is treated as a port and removed.
        int colonIdx = s.indexOf(':');
        if (colonIdx >= 0) {
            s = s.substring(0, colonIdx);
        }
        if (s.isEmpty()) {
            return null;
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /** 业务层可自定义哪些 HTTP 状态码（失败范畴）触发 fail over；
     *  传 null 或空集合将回退到 {@link #DEFAULT_HTTP_FAILOVER_CODES}。 */
    public void setHttpFailoverCodes(Set<Integer> codes) {
        // Null or empty restores the shared default instance; otherwise a copy is stored. Only the
        // global set changes, so host and URL overrides still take precedence in the String
        // overload.
        if (codes == null || codes.isEmpty()) {
            httpFailoverCodes = DEFAULT_HTTP_FAILOVER_CODES;
            return;
        }
        httpFailoverCodes = Collections.unmodifiableSet(new HashSet<>(codes));
    }

    /** 获取当前生效的 HTTP fail over 状态码集合（只读视图） */
    public Set<Integer> getHttpFailoverCodes() {
        return httpFailoverCodes;
    }

    /**
     * 配置连接设置：
     * <ul>
     *   <li>SNI（Server Name Indication）用于 HTTPS。</li>
     *   <li>host 头（{@code "host"} requestProperty）。</li>
     * </ul>
     */
    public void configureConnection(HttpURLConnection conn, DomainInfo domainInfo) {
        // conn must not be null because its URL is read first; a URL that wrapperUrl already
        // rewrote to an IP keeps its scheme, so the HTTPS decision is unaffected.
        boolean isHttps = conn.getURL().toString().startsWith("https://");
        setSNI(isHttps, conn, domainInfo);
    }

    private void setSNI(boolean https, HttpURLConnection conn, DomainInfo domainInfo) {
        // All three conditions must hold; plain HTTP, a non-HTTPS connection or a null DomainInfo
        // leave conn untouched.
        if (https && conn instanceof HttpsURLConnection && domainInfo != null) {
            String sniDomain;
            String connectIp; // SNI 连接用的目标 IP（httpDns IP 或加速域名解析出的 IP）

            if (domainInfo.isIpMode()) {
                // 直接用 IP 连接时，设置域名作为 SNI
                sniDomain = domainInfo.getDomain();
                // In IP mode the original domain becomes both the host header and the name given
                // to HttpDNSProxy, and the DomainInfo's active IP is the connect target.
                connectIp = domainInfo.getCurrentActiveIp();
            } else if (domainInfo.isFallbackDomain()
                    && domainInfo.getFailoverState().getCurrentSubStage() == DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP) {
                // 处于 FallbackAccIps 解析结果连接时，需要把加速域名放到 SNI 里才能支持 https
                sniDomain = domainInfo.getCurrentFallbackDomain();
                // In the fallback-IP sub-stage the connection URL must already hold an IP literal;
                // a name there, or a missing fallback domain, returns without changes.
                String urlHost = conn.getURL() == null ? null : conn.getURL().getHost();
                if (TextUtils.isEmpty(sniDomain) || !isIpLiteral(urlHost)) {
                    return;
                }
                connectIp = urlHost;
            } else {
                // 其他模式不需要 SNI
                return;
            }

            // The host header and the HttpDNSProxy call use the same name chosen above.
            conn.setRequestProperty("host", sniDomain);
            HttpDNSProxy.getInstance().wrapperHttpsConnection(sniDomain, connectIp, (HttpsURLConnection) conn);
        }
    }

    /** 判定 host 是否是 IP 字面量（IPv4 或含冒号的 IPv6）。 */
    static boolean isIpLiteral(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Checks only the form of the text, four dot-separated groups of one to three digits, not
        // the value of each group.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return true;
        }
        // 含冒号视为 IPv6 字面量
        return host.indexOf(':') >= 0;
    }


    /**
     * 单域名接口：获取最佳ip列表（httpdns域名都用这个）
     * 此方法会阻塞等待结果，以同步方式返回（前提是接口没有异常，能及时返回结果）
     * @param host localHost/任意url
     * @return 是否有结果
     */
    public boolean lookupIps(String host) {
        // Blocks the calling thread for up to TIMEOUT seconds when a lookup is needed, so it must
        // not run where waiting is not allowed.
        Logger.i("start lookupIps:" + host);
        if (!Utils.isSupportHttpDns()) {
            Logger.i("httpdns not support");
            return false;
        }
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String domainHost = host;
        // A full URL is reduced to its host for the DomainInfo key, but the unreduced argument
        // still goes into the request's domain field.
        if (host.startsWith("http://") || host.startsWith("https://")) {
            domainHost = Uri.parse(host).getHost();
        }
        DomainInfo domainInfo = SDKContext.getInstance().getOrCreateDomain(domainHost);
        // 注册域名，并尝试解析
        if (domainInfo.needLookupDomains()) {
            // Reached only when needLookupDomains is true; the else branch answers from IPs
            // already held without contacting httpdns.
            boolean supportHttpOnly = true; // 是否只返回httpdns域名结果

            // 等待dnsproxy解析结果回调
            final CountDownLatch latch = new CountDownLatch(1);
            String domainParam = host;
            String timeoutParam = Integer.toString(TIMEOUT);
            String supportHttpOnlyParam = Boolean.toString(supportHttpOnly); // 是否httpdns域名结果
            String projectParam = PRODUCT_NAME; // 产品名称
            String tokenParam = TOKEN; // 固定token
            String source = SDKContext.getInstance().getJfGameId();
            JSONObject param = createHttpDnsReqJson(
                domainParam, timeoutParam, supportHttpOnlyParam, projectParam, tokenParam, source, "1");
            // Adds every returned address tagged as httpdns and marks the domain resolved only
            // when at least one address arrived; with no early return, the latch is released even
            // for a null or empty response.
            HttpDNSProxy.getInstance().httpdns(param, new HttpDnsCallBack(){
                @Override
                public void onResult(int code, JSONObject jsonObject) {
                    Logger.d("httpdns:" + jsonObject);
                    boolean success = false;
                    if (jsonObject != null) {
                        JSONObject ipsObj = jsonObject.optJSONObject("httpdnsips");
                        if (ipsObj != null) {
                            JSONArray ips = ipsObj.optJSONArray("addrs");
                            if (ips != null) {
                                for (int i=0;i<ips.length(); i++) {
                                    domainInfo.addIpAddress(ips.optString(i), IpInfo.IP_FROM_HTTP_DNS);
                                }
                                if (ips.length() > 0) {
                                    success = true;
                                }
                            }
                        }
                    }
                    Logger.d("httpdns:" + domainInfo);
                    if (success) {
                        domainInfo.setHasResolverIp(true);
                    }
                    latch.countDown();
                }
            });

            // Stays true only if the callback arrives within TIMEOUT seconds; a later callback
            // still adds its IPs to domainInfo, but this call has already returned.
            boolean lookupSuccess = true;
            try {
                lookupSuccess = latch.await(TIMEOUT, TimeUnit.SECONDS);
                if (!lookupSuccess) {
                    Logger.i("httpdns timeout");
                }
            } catch (InterruptedException ie) {
                // An interrupted wait returns false without checking any IPs.
                return false;
            }

            String bestIp = domainInfo.selectBestIp();
            Logger.d("bestIp:" + bestIp + ",completed:" + lookupSuccess);
            // Success needs both a callback within the time limit and a non-empty best IP.
            if (lookupSuccess && !TextUtils.isEmpty(bestIp)) {
                return true;
            } else {
                return false;
            }
        } else {
            return domainInfo.hasValidIp();
        }
    }

    /**
     * 兜底域名解析时才使用json格式
     */
    public void lookupFallbackAccDomain(final DomainInfo domainInfo, final Callback<Boolean> callback) {
        Logger.d("开始解析fallback加速域名");
        // Each early exit still reports false to a non-null callback, so callers waiting on it are
        // released.
        if (domainInfo == null) {
            Logger.d("domainInfo为空，退出");
            if (callback != null) {
                callback.onFinish(false);
            }
            return;
        }
        if (!Utils.isSupportHttpDns()) {
            Logger.i("httpdns not support");
            if (callback != null) {
                callback.onFinish(false);
            }
            return;
        }
        final CopyOnWriteArrayList<String> fallbackAccDomainAddresses = domainInfo.getFallbackAccDomainAddresses();
        if (fallbackAccDomainAddresses != null && fallbackAccDomainAddresses.size() > 0) {
            // Copying to an array first makes the pending count equal to the number of domains
            // actually queried, even if the list changes meanwhile.
            final String[] accDomains = fallbackAccDomainAddresses.toArray(new String[0]);
            // Example: with three acceleration domains where only one returns addresses, the
            // callback runs once, after the third response, with true.
            final AtomicInteger pending = new AtomicInteger(accDomains.length);
            final AtomicBoolean anySuccess = new AtomicBoolean(false);
            for (final String accDomain : accDomains) {
                JSONObject param = createHttpDnsReqJson(
                    accDomain, Integer.toString(TIMEOUT), "true", 
                    PRODUCT_NAME, TOKEN, SDKContext.getInstance().getJfGameId(), "1");
                HttpDNSProxy.getInstance().httpdns(param, new HttpDnsCallBack(){
                    @Override
                    public void onResult(int code, JSONObject jsonObject) {
                        Logger.d("解析加速域名结果["+accDomain+"]:" + jsonObject);
                        if (jsonObject != null) {
                            JSONObject ipsObj = jsonObject.optJSONObject("httpdnsips");
                            if (ipsObj != null) {
                                JSONArray ips = ipsObj.optJSONArray("addrs");
                                if (ips != null) {
                                    for (int i = 0; i < ips.length(); i++) {
                                        // Addresses go into the DomainInfo that owns the list, not
                                        // into a DomainInfo for the acceleration domain, and are
                                        // tagged IP_FROM_FALLBACK_DOMAIN.
                                        domainInfo.addIpAddress(ips.optString(i), IpInfo.IP_FROM_FALLBACK_DOMAIN);
                                    }
                                    if (ips.length() > 0) {
                                        anySuccess.set(true);
                                    }
                                }
                            }
                        }
                        // Only the response that brings the count to zero fires the callback, so
                        // it runs once, on whichever thread delivers the last result.
                        if (pending.decrementAndGet() == 0 && callback != null) {
                            callback.onFinish(anySuccess.get());
                        }
                    }
                });
            }
        } else {
            Logger.d("加速域名列表为空，退出");
            if (callback != null) {
                callback.onFinish(false);
            }
        }
    }

    /** 构造httpdns解析的请求参数 */
    public JSONObject createHttpDnsReqJson(String domain, String timeout,
                                                  String supportHttpOnlyParam,
                                                  String productName,
                                                  String appKey,
                                                  String gameId,
                                                  String disableHttpsOnly) {
        // domain, timeout and httpdnsonly are always written; the other four fields only when
        // non-empty, and the last argument is sent under the key open_log.
        JSONObject json = new JSONObject();
        try {
            json.put("domain", domain);
            json.put("timeout", timeout);
            json.put("httpdnsonly", supportHttpOnlyParam);
            if (!TextUtils.isEmpty(productName)) {
                json.put("project", productName);
            }
            if (!TextUtils.isEmpty(appKey)) {
                json.put("token", appKey);
            }
            if (!TextUtils.isEmpty(gameId)) {
                json.put("source", gameId);
            }
            if (!TextUtils.isEmpty(disableHttpsOnly)) {
                json.put("open_log", disableHttpsOnly);
            }
        } catch (JSONException e) {
            // On a JSONException the object filled so far is still returned.
            Logger.logStackTrace(e);
        }
        return json;
    }

    public WebResourceResponse getWebResourceResponse(WebResourceRequest request, WebResourceResponse defaultResponse) {
        // 5000 is passed to the connect and read timeouts, which HttpURLConnection treats as
        // milliseconds.
        return getWebResourceResponse(request, defaultResponse, 5000);
    }

    public WebResourceResponse getWebResourceResponse(WebResourceRequest request, WebResourceResponse defaultResponse, int timeout) {
        if (request == null) {
            return defaultResponse;
        }
        // A null scheme fails both comparisons, so such a request also gets defaultResponse.
        String protocol = request.getUrl().getScheme();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            // 非http和https的请求，不用httpdns
            return defaultResponse;
        }
        try {
            String globalUrl = request.getUrl().toString().trim();
            // Only tracked domains in IP mode are fetched here; all others get defaultResponse and
            // WebView loads them itself.
            if (getInstance().isIpMode(globalUrl)) {
                // 把请求url进行转化，返回转化的结果
                String url = globalUrl;
                WebViewResponse mWebViewRsp = fetchWebViewRsp(request, url, SDKContext.getInstance().getDomainInfo(Utils.parseDomain(globalUrl)), timeout);
                if (mWebViewRsp == null) {
                    return defaultResponse;
                }
                return new WebResourceResponse(mWebViewRsp.contentType,
                        mWebViewRsp.encoding,
                        mWebViewRsp.code,
                        mWebViewRsp.reasonPhrase,
                        mWebViewRsp.headers,
                        mWebViewRsp.inputStream);
            }
        } catch (Exception e) {
            // 如有异常，什么都不做
        }
        // Any exception while rewriting, connecting or reading headers, including a null URL
        // returned by wrapperUrl, reaches the catch above and yields defaultResponse.
        return defaultResponse;
    }

    protected WebViewResponse fetchWebViewRsp(WebResourceRequest request, final String url, DomainInfo domainInfo, int timeout) throws Exception {
        // Throwing here makes getWebResourceResponse fall back to defaultResponse.
        if (domainInfo == null) {
            throw new Exception("no need httpdns");
        }
        String finalUrl = getInstance().wrapperUrl(url, domainInfo);

        HttpURLConnection conn = (HttpURLConnection) new URL(finalUrl).openConnection();
        if (domainInfo != null) {
            // The scheme of the original url is used, which finalUrl shares because wrapperUrl
            // only swaps the host text.
            getInstance().setSNI(url.startsWith("https://"), conn, domainInfo);
        }
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // Only GET and POST are set explicitly; any other method leaves HttpURLConnection's
        // default of GET.
        String requestMethod = request.getMethod();
        if ("GET".equalsIgnoreCase(requestMethod)) {
            conn.setRequestMethod("GET");
        } else if ("POST".equalsIgnoreCase(requestMethod)) {
            conn.setRequestMethod("POST");
        }

        Map<String, String> headers = request.getRequestHeaders();
        for (String k : headers.keySet()) {
            try {
                // A header that the connection rejects is logged and skipped, and the remaining
                // headers are still copied.
                conn.addRequestProperty(k, headers.get(k));
            } catch (IllegalArgumentException e) {
                Logger.logStackTrace(e);
            }
        }
        WebViewResponse mWebViewRsp = new WebViewResponse();
        // getResponseCode sends the request; -1 means the reply could not be read as HTTP, which
        // is turned into an IOException below.
        mWebViewRsp.code = conn.getResponseCode();
        mWebViewRsp.reasonPhrase = conn.getResponseMessage();

        Logger.d(String.format(Locale.ROOT, "fetch resp: code = %d, reason = %s", mWebViewRsp.code, mWebViewRsp.reasonPhrase));

        if(mWebViewRsp.code == -1){
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        mWebViewRsp.headers = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            // getHeaderField returns the last value when a header is repeated, so each name maps
            // to a single string.
            mWebViewRsp.headers.put(entry.getKey(),  conn.getHeaderField(entry.getKey()));
        }

        try {
            // Example: text/html; charset=utf-8 gives contentType text/html and encoding
            // charset=utf-8; a missing Content-Type throws here, is logged, and leaves both fields
            // null.
            String[] typeParts = conn.getContentType().split(";");

            if (typeParts.length > 0) {
                mWebViewRsp.contentType = typeParts[0].trim();
            }

            if (typeParts.length > 1) {
                mWebViewRsp.encoding = typeParts[1].trim();
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }

        try {
            // getInputStream throws for error statuses, so the error stream is used instead and
            // WebView still receives the response body.
            mWebViewRsp.inputStream = conn.getInputStream();
        } catch (IOException ie) {
            mWebViewRsp.inputStream = conn.getErrorStream();
        }
        return mWebViewRsp;
    }

    /**
     * 当 IP 访问成功时调用，标记该 IP 为已测试且优先，并设为当前使用的 IP
     */
    public void onIpAccessSuccess(String domain, String ip) {
        DomainInfo domainInfo = SDKContext.getInstance().getDomainInfo(domain);
        if (domainInfo == null) return;
        // Unknown domains or IPs leave all state unchanged.
        IpInfo ipInfo = domainInfo.getIpInfo(ip);
        if (ipInfo != null) {
            ipInfo.markAccessSuccess();
            domainInfo.setCurrentActiveIp(ipInfo);
            // Status 2 is the value wrapperUrl checks for its best-IP rewrite, so later calls for
            // this domain take that branch.
            domainInfo.setStatus(2);
        }
    }

    /**
     * 获取兜底加速域名列表
     */
    public synchronized void fetchServerList() {
        // Fetches the fallback list for the current jf game id through FallbackImpl; synchronized
        // with the other synchronized methods on this instance.
        mFallbackImpl.getFallbackList(SDKContext.getInstance().getJfGameId());
    }

    /**
     * 当 IP 访问失败时调用，标记当前使用的 IP 为失败
     */
    public synchronized void onIpAccessFailure(DomainInfo domainInfo) {
        if (domainInfo == null) return;

        // Looks up the entry for the domain's current active IP; if there is none, or it is
        // unknown, nothing is marked.
        IpInfo currentIp = domainInfo.getIpInfo(domainInfo.getCurrentActiveIp());
        if (currentIp != null) {
            currentIp.markAccessFailure();
        }

        triggerSpeedTestForUntestedIps(domainInfo);
    }

    /** 设置测速回调（由业务层/SDK 初始化后注册） */
    public void setSpeedTestCallback(SpeedTestCallback callback) {
        this.speedTestCallback = callback;
    }

    private void triggerSpeedTestForUntestedIps(DomainInfo domainInfo) {
    }

}
