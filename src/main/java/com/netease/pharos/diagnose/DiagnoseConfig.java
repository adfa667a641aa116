/*
 * Holds the settings for a diagnosis: which probes run (DNS lookup, route trace, HTTP fetch), a
 * wildcard host whitelist, request metadata and the target URL. A config is built either from JSON
 * through fromJson, which reads only the enable flag, the modules and the whitelist, or through
 * chained setters. The whitelist is kept twice, as the raw strings and as case-insensitive
 * compiled patterns, and isHostInWhitelist and shouldDiagnose test against the patterns.
 * copyWithHost clones every setting into a fresh object bound to one target, so per-request
 * changes such as setRequestId leave the shared instance as it was.
 */
package com.netease.pharos.diagnose;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.pharos.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 诊断配置类
 */
public class DiagnoseConfig {

    private static final long DEFAULT_TIMEOUT_MS = 15000L;
    // 默认配置
    private static final boolean DEFAULT_ENABLE = false;
    private static final long DEFAULT_INTERVAL_LIMIT = 15000L;

    // 基础配置
    private boolean enable = DEFAULT_ENABLE;
    /**
     * Probe flags start false. parseFromJson only ever sets them to true, while the chained
     * setters can switch them either way.
     */
    private boolean dnsTest = false;
    private boolean traceRoute = false;
    private boolean httpTest = false;


    private List<String> domainWhitelist = new ArrayList<>();
    /**
     * Runs parallel to domainWhitelist, but an entry whose regex fails to compile is absent here,
     * so the two lists can differ in length. Only this list is used for matching.
     */
    private List<java.util.regex.Pattern> domainPatterns = new ArrayList<>(); // 编译后的正则
    private long requestIntervalLimit = DEFAULT_INTERVAL_LIMIT;// 请求间隔限制（毫秒）
    /**
     * setExtras merges into this map, so a later call adds keys or overwrites earlier ones; it
     * never replaces the whole map.
     */
    private Map<String, String> extras = new HashMap<>();//额外参数
    private String project = "";
    private String area = "0";
    private long timeoutMs = DEFAULT_TIMEOUT_MS;
    private String requestId = "";
    private boolean internUse = true;

    public DiagnoseConfig setExtras(Map<String, String> params) {
        if (params != null) { extras.putAll(params); }
        return this;
    }

    public DiagnoseConfig setInternUse(boolean internUse) {
        this.internUse = internUse;
        return this;
    }

    public DiagnoseConfig setLogOpen(boolean logOpen) {
        this.logOpen = logOpen;
        return this;
    }

    public Map<String, String> getExtras() { return extras; }
    public boolean isInternUse() { return internUse; }
    public boolean isLogOpen() { return logOpen; }

    private boolean logOpen = false;


    // Trace配置
    private int lagPks = 10;
    private int lagTimeout = 1;

    // 当前任务信息
    private String domain;
    /**
     * url is the target as given, either a full URL or a bare host. domain is its host part and is
     * assigned only in url(), so the two stay in step.
     */
    private String url;/*当前正在诊断的域名*/

    /**
     * 从 JSON 字符串解析配置
     */
    public static DiagnoseConfig fromJson(String jsonStr) {
        DiagnoseConfig config = new DiagnoseConfig();
        // Null or empty input returns the default config: disabled, no probes, an empty whitelist.
        if (TextUtils.isEmpty(jsonStr)) { return config; }
        try {
            // Malformed JSON is swallowed. The config then keeps its defaults plus anything
            // parseFromJson had already assigned before the failure.
            config.parseFromJson(new JSONObject(jsonStr));
        } catch (Exception ignored) { }
        return config;
    }

    /**
     * 从 JSONObject 解析配置
     */
    public static DiagnoseConfig fromJson(JSONObject json) {
        DiagnoseConfig config = new DiagnoseConfig();
        if (json == null) { return config; }
        try {
            config.parseFromJson(json);
        } catch (Exception ignored) { }
        return config;
    }

    /**
     * 内部解析方法
     */
    private void parseFromJson(JSONObject json) {
        // A missing "enable" key means disabled.
        this.enable = json.optBoolean("enable", DEFAULT_ENABLE);

        // 解析 modules 数组
        JSONArray modules = json.optJSONArray("modules");
        if (modules != null) {
            // Module names are matched case-insensitively and unknown names are ignored, so
            // ["DNS","ping"] turns on only dnsTest.
            for (int i = 0; i < modules.length(); i++) {
                String module = modules.optString(i, "");
                if ("dns".equalsIgnoreCase(module)) {
                    this.dnsTest = true;
                } else if ("mtr".equalsIgnoreCase(module)) {
                    this.traceRoute = true;
                } else if ("curl_info".equalsIgnoreCase(module)) {
                    this.httpTest = true;
                }
            }
        }

        // 解析 domain_whitelist（支持通配符）
        JSONArray whitelist = json.optJSONArray("domain_whitelist");
        if (whitelist != null) {
            // The whitelist is replaced only when the key is present. Empty entries are skipped.
            this.domainWhitelist.clear();
            this.domainPatterns.clear();
            for (int i = 0; i < whitelist.length(); i++) {
                String pattern = whitelist.optString(i, "");
                if (!TextUtils.isEmpty(pattern)) {
                    this.domainWhitelist.add(pattern);
                    // 预编译正则表达式
                    try {
                        String regex = wildcardToRegex(pattern);
                        this.domainPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
                    } catch (Exception ignored) { }
                }
            }
        }

    }

    /**
     * 将通配符模式转换为正则表达式
     */
    private String wildcardToRegex(String wildcard) {
        // Builds an anchored regex, so the whole host must match. '*' becomes '.*', '?' becomes
        // any one character, and regex metacharacters are escaped. Example: "*.example.com"
        // becomes ^.*\.example\.com$, which matches "api.example.com" but not "example.com".
        StringBuilder regex = new StringBuilder();
        regex.append("^");

        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append(".");
                    break;
                case '.':
                case '$':
                case '^':
                case '[':
                case ']':
                case '(':
                case ')':
                case '{':
                case '}':
                case '|':
                case '+':
                case '\\':
                    regex.append("\\").append(c);
                    break;
                default:
                    regex.append(c);
                    break;
            }
        }
        regex.append("$");
        return regex.toString();
    }

    /**
     * 检查 host 是否在白名单中（使用预编译的正则表达式）
     */
    public boolean isHostInWhitelist(String host) {
        // An empty pattern list denies every host, so a config without whitelist patterns never
        // passes this check.
        if (TextUtils.isEmpty(host) || domainPatterns.isEmpty()) {
            LogUtil.i(null, "Host is empty or whitelist is empty");
            return false;
        }

        String domain = parseDomain(host);
        for (int i = 0; i < domainPatterns.size(); i++) {
            Pattern pattern = domainPatterns.get(i);
            // matches() requires the whole string to fit. The first matching pattern wins, and the
            // remaining patterns are not tried.
            if (pattern.matcher(domain).matches()) {
                LogUtil.i(null, "Host " + host + " matches pattern");
                return true;
            }
        }

        return false;
    }

    /**
     * 检查是否应该针对 host 进行诊断
     */
    public boolean shouldDiagnose(String host) {
        // The enable flag is checked first, so a disabled config never reaches the whitelist scan.
        return enable && isHostInWhitelist(host) && hasAnyTest();
    }

    /**
     * 检查是否有任何测试项被启用
     */
    public boolean hasAnyTest() {
        return dnsTest || traceRoute || httpTest;
    }

    /**
     * 设置url并同时解析domain
     */
    public DiagnoseConfig url(String url) {
        // Deriving domain here lets getDomain feed the DNS and route-trace probes while getUrl
        // feeds the HTTP probe.
        this.domain = parseDomain(url);
        this.url = url;
        return this;
    }

    public DiagnoseConfig project(String project) {
        this.project = project;
        return this;
    }

    public DiagnoseConfig area(String area) {
        this.area = area;
        return this;
    }

    public DiagnoseConfig timeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public DiagnoseConfig enable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public DiagnoseConfig dnsTest(boolean dnsTest) {
        this.dnsTest = dnsTest;
        return this;
    }

    public DiagnoseConfig lagConfig(int lagPks, int lagTimeout) {
        // Zero or negative values keep the current setting, so lagConfig(0, 5) changes only
        // lagTimeout.
        if (lagPks > 0) { this.lagPks = lagPks; }
        if (lagTimeout > 0) { this.lagTimeout = lagTimeout; }
        return this;
    }

    public DiagnoseConfig traceRoute(boolean traceRoute) {
        this.traceRoute = traceRoute;
        return this;
    }

    public DiagnoseConfig httpTest(boolean httpTest) {
        this.httpTest = httpTest;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isDnsTest() {
        return dnsTest;
    }

    public boolean isTraceRoute() {
        return traceRoute;
    }

    public boolean isHttpTest() {
        return httpTest;
    }

    public List<String> getDomainWhitelist() {
        return domainWhitelist;
    }

    public long getRequestIntervalLimit() {
        return requestIntervalLimit;
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }

    public int getLagPks() {
        return lagPks;
    }

    public int getLagTimeout() {
        return lagTimeout;
    }

    public String getProject() {
        return project;
    }

    public String getArea() {
        return area;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public DiagnoseConfig setProject(String project) {
        this.project = project;
        return this;
    }

    public DiagnoseConfig setArea(String area) {
        this.area = area;
        return this;
    }

    static String parseDomain(String url) {
        String domain = url;
        if (url.startsWith("https://") || url.startsWith("http://")) {
            domain = Uri.parse(url).getHost();
        }
        return domain;
    }

    /**
     * The lists and extras are copied into new collections, so later changes to either object's
     * collections are not shared. Compiled Pattern objects are immutable and can be shared.
     */
    public DiagnoseConfig copyWithHost(String host) {
        DiagnoseConfig copy = new DiagnoseConfig();
        copy.enable = this.enable;
        copy.dnsTest = this.dnsTest;
        copy.traceRoute = this.traceRoute;
        copy.httpTest = this.httpTest;
        copy.domainWhitelist = new ArrayList<>(this.domainWhitelist);
        copy.domainPatterns = new ArrayList<>(this.domainPatterns);
        copy.requestIntervalLimit = this.requestIntervalLimit;
        copy.project = this.project;
        copy.area = this.area;
        copy.timeoutMs = this.timeoutMs;
        // The source's requestId carries over. Callers overwrite it when they have one, and
        // PharosDiagnose fills in an empty one later.
        copy.requestId = this.requestId;
        copy.internUse = this.internUse;
        copy.logOpen = this.logOpen;
        copy.lagPks = this.lagPks;
        copy.lagTimeout = this.lagTimeout;
        copy.extras = new HashMap<>(this.extras);
        // url(host) runs last, so the copy's domain is derived from the new target rather than
        // inherited.
        copy.url(host);

        return copy;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        // The "host" label prints url, the full target string.
        return "Config{" +
                "enable=" + enable +
                ", requestId=" + requestId +
                ", dnsTest=" + dnsTest +
                ", traceRoute=" + traceRoute +
                ", httpTest=" + httpTest +
                ", domainWhitelist=" + domainWhitelist +
                ", requestIntervalLimit=" + requestIntervalLimit +
                ", domain=" + domain +
                ", host='" + url + '\'' +
                '}';
    }

}
