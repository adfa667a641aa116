/*
 * Singleton entry point of the HTTP DNS client. init registers the network receiver, starts the
 * dispatcher thread and reads project and token from the config asset. httpdns then turns a
 * caller's JSON request into a Task, which Filter either answers from cache or queues for
 * resolution. Without init, httpdns reports code 4, and request errors report code 5 through the
 * same callback. queryCachedDNSResultForDomain inspects Filter's cache without starting a lookup,
 * and wrapperHttpsConnection prepares an HTTPS connection made to a resolved IP so its certificate
 * is checked against the domain name.
 */
package com.netease.ntunisdk.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.httpdns.anycast.AnyCastProxy;
import com.netease.ntunisdk.httpdns.dispatcher.Dispatcher;
import com.netease.ntunisdk.httpdns.net.ConnectionChangeReceiver;
import com.netease.ntunisdk.httpdns.net.TlsSniSocketFactory;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDNSProxy {
    private static final String TAG = "HttpDNSProxy";
    private static HttpDNSProxy sHttpDNSProxy = null;
    private Context mContext = null;
    private String mProjectCode = null;
    private String mToken = null;
    /**
     * Holds the text "null" until init reads JF_GAMEID from SdkMgr, and keeps it if that class
     * cannot be loaded or the lookup throws.
     */
    private String mJFGameId = "null";
    private String mEB = "0";
    private boolean mHasInit = false;
    /**
     * mHasInit is set once a non-null context arrives; mInitFinish is set at the end of init and
     * gates httpdns separately.
     */
    private boolean mInitFinish = false;
    private boolean mHasReceiver = false;
    private boolean mParseParamsSuccessed = false;
    /**
     * Static, so one receiver is registered for the process; unregisterReceiver clears it so
     * registerReceiver can run again.
     */
    private static ConnectionChangeReceiver mReceiver;

    private HttpDNSProxy() {

    }

    public static HttpDNSProxy getInstance() {
        if (sHttpDNSProxy == null) {
            sHttpDNSProxy = new HttpDNSProxy();
        }
        return sHttpDNSProxy;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Only stores a context while none is held, so the one given by the first init stays for
     * getmEB and unregisterReceiver.
     */
    public void setmContext(Context mContext) {
        if (this.mContext == null) {
            this.mContext = mContext;
        }
    }

    public String getmJFGameId() {
        return mJFGameId;
    }

    /**
     * Re-reads the flag from the ntunisdk_config asset on every call rather than using the mEB
     * field; httpdns passes it to the task as its oversea setting.
     */
    public String getmEB() {
        return Utils.getEBFromNtunisdkConfig(mContext);
    }

    /**
     * Synchronized so concurrent first calls do the setup once. A null context returns before any
     * flag is set, so httpdns still reports code 4; a repeat call only logs and sets mInitFinish
     * again.
     */
    public synchronized void init(Context context) {
        String info = "HttpDNSProxy [init]";
        String caller = "HttpDNS";
        Log.i(caller, info);
        if (context == null) {
            info = TAG + " [init] 初始化失败，context is null";
            LogUtil.i(info);
            return;
        }

        if (!mHasInit) {
            LogUtil.initDebug();
            info = TAG + " [init] 初始化";
            LogUtil.i(info);
            mHasInit = true;

            //监听网络广播
            registerReceiver(context);

            // The receiver above was registered with the passed context; this stores it for getmEB
            // and unregisterReceiver.
            HttpDNSProxy.getInstance().setmContext(context);
            //任务分发线程
            Dispatcher.getInstance().start();
            //集成期注册的账号信息
            parseConfigParams(context);

            try {
                // Loads SdkMgr by name first, so that if the class is absent the failure is caught
                // here and mJFGameId keeps its default.
                Class.forName("com.netease.ntunisdk.base.SdkMgr");
                mJFGameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
            }catch (Exception e) {
                info = TAG + " [init] 已初始化，无需重复初始化";
                LogUtil.w(info);
            }

        } else {
            info = TAG + " [init] 已初始化，无需重复初始化";
            LogUtil.i(info);
        }
        mInitFinish = true;
    }

    /**
     * Checks the request in a fixed order and stops at the first failure. Not initialized gives 4,
     * a null callback returns with no reply, and null params give 5. An unfinished init, or a
     * config that failed to parse with no "source" key, gives 4. Missing source fields or a
     * missing domain give 5. Each error reply carries an empty JSON object.
     */
    public void httpdns(JSONObject params, HttpDnsCallBack back) {

        String info = "HttpDNSProxy [httpdns]";
        String caller = "HttpDNS";
        Log.i(caller, info);

        if (!mHasInit) {
            info = TAG + " [httpdns] mHasInit is false（init 未调用或 context 为 null）";
            LogUtil.w(info);
            if (back != null) {
                back.onResult(4, new JSONObject());
            }
            return;
        }

        if (back == null) {
            info = TAG + " [httpdns] callback is null";
            Log.w(caller, info);
            return;
        }

        if (!Utils.isAssetFileExists(mContext, "ntunisdk_config")) {
            info = TAG + " [httpdns] do not find ntunisdk_config file";
            LogUtil.w(info);
        }

        if (params == null) {
            info = TAG + " [httpdns] param error";
            Log.w(caller, info);
            back.onResult(5, new JSONObject());
            return;
        }

        // open_log "1" turns debug logging on from this call onward; nothing here turns it off.
        if (params.has("open_log") && "1".equals(params.optString("open_log", "0"))) {
            LogUtil.setDebug(true);
        }

        if (!mInitFinish) {
            info = TAG + " [httpdns] mInitFinish is false";
            LogUtil.w(info);
            back.onResult(4, new JSONObject());
            return;
        }

        // A request carrying a "source" key skips this check, because a non-empty source must
        // supply its own project and token below.
        if (!params.has("source") && !mParseParamsSuccessed) {
            info = TAG + " [httpdns] parse config file error";
            LogUtil.w(info);
            back.onResult(4, new JSONObject());
            return;
        }

        //上报打点
        LogUtil.saveClientLog("func", "httpdns", "step", "httpdns_start",
                "httpdns_version",  "1.4.7", "raw_info", params.toString());

        // The config project and token are the defaults; a request appid and the source-specific
        // project and token below override them.
        Task task = new Task();
        task.setmProjectCode(mProjectCode);
        task.setmToken(mToken);
        //优先从参数中获取appid
        if (params.has("appid")) {
            task.setmAppid(params.optString("appid", null));
        }

        // When source is non-empty, the project and token keys must exist or the call fails with
        // 5. If they exist but are empty, the config values stay. An empty source is stored as is
        // and needs neither key.
        if (params.has("source")) {
            String source = params.optString("source", "app");
            task.setmSource(source);
            if (!TextUtils.isEmpty(source)) {
                if (!params.has("project")) {
                    info = TAG + " [httpdns] param error, source project is null";
                    Log.w(caller, info);
                    back.onResult(5, new JSONObject());
                    return;
                }

                String project = params.optString("project");
                if (!TextUtils.isEmpty(project)) {
                    LogUtil.i(TAG + " [httpdns] project=" + project);
                    task.setmProjectCode(project);
                } else {
                    info = TAG + " [httpdns] project null";
                    LogUtil.w(info);
                }


                if (!params.has("token")) {
                    info = TAG + " [httpdns] param error, source token is null";
                    Log.w(caller, info);
                    back.onResult(5, new JSONObject());
                    return;
                }
                String token = params.optString("token");
                if (!TextUtils.isEmpty(token)) {
                    LogUtil.i(TAG + " [httpdns] token=***");
                    task.setmToken(token);
                } else {
                    info = TAG + " [httpdns] token null";
                    LogUtil.w(info);
                }
            }
        }

        // Defaults to "false" when the key is absent; a present but empty value is passed on as an
        // empty string.
        String httpdnsOnly = "false";
        if (params.has("httpdnsonly")) {
            httpdnsOnly = params.optString("httpdnsonly");
            if (TextUtils.isEmpty(httpdnsOnly)) {
                info = TAG + " [httpdns] httpdnsonly null";
                LogUtil.w(info);
            }
        } else {
            info = TAG + " [httpdns] httpdnsonly error";
            LogUtil.w(info);
        }
        LogUtil.i(TAG + " [httpdns] httpdnsonly=" + httpdnsOnly);
        task.setmHttpDnsOnly(httpdnsOnly);

        // Only a positive integer replaces the task's default timeout. "0" and "-5" leave it
        // unchanged, and so does "abc", through the caught parse exception.
        if (params.has("timeout")) {
            String timeout = params.optString("timeout");
            if (!TextUtils.isEmpty(timeout)) {
                LogUtil.i(TAG + " [httpdns] timeout=" + timeout);
                try {
                    int t = Integer.parseInt(timeout);
                    if (t > 0) {
                        task.setmTimeout(t);
                    } else {
                        LogUtil.w(TAG + " [httpdns] timeout invalid=" + t + ", keep default=" + task.getmTimeout());
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG + " [httpdns] Exception=" + e.toString());
                    e.printStackTrace();
                }
            } else {
                info = TAG + " [httpdns] timeout null";
                LogUtil.w(info);
            }
        } else {
            info = TAG + " [httpdns] timeout error";
            LogUtil.w(info);
        }

        //获取最终解析域名
        if (params.has("domain")) {
            String domain = params.optString("domain");
            if (!TextUtils.isEmpty(domain)) {
                LogUtil.i(TAG + " [httpdns] domain=" + domain);
                //如果是http://形式，则取出其中的域名。判空
                String resolveDomain = domain;
                if (domain.startsWith("http://") || domain.startsWith("https://")) {
                    Uri uri = Uri.parse(domain);
                    String host = uri.getHost();
                    if (TextUtils.isEmpty(host)) {
                        back.onResult(5, new JSONObject());
                        info = TAG + " [httpdns] domain host empty, domain=" + domain;
                        LogUtil.w(info);
                        return;
                    }
                    resolveDomain = host;
                    LogUtil.i(TAG + " [httpdns] domain http形式，最终域名=" + resolveDomain);
                }
                // Filter builds the cache key from the value set by setmDoamin.
                task.setmDoamin(resolveDomain);
                task.addDomain(resolveDomain);
            } else {
                back.onResult(5, new JSONObject());
                info = TAG + " [httpdns] domain null";
                LogUtil.w(info);
                return;
            }
        } else {
            back.onResult(5, new JSONObject());
            info = TAG + " [httpdns] domain error";
            LogUtil.w(info);
            return;
        }

        task.setDiagnoseParams(params.optJSONObject("diagnose"));

        task.setmOversea(getmEB());

        task.setmCallBack(back);
        // Filter may answer from cache synchronously, in which case the callback runs on this
        // thread before httpdns returns.
        AnyCastProxy.getInstance().start();
        Filter.getInstance().add(task);
        return;
    }

    /**
     * Registers for connectivity broadcasts at most once per process, guarded by the static
     * receiver and mHasReceiver; a registration failure is only logged and init continues.
     */
    public void registerReceiver(Context context) {

        LogUtil.i(TAG + " [registerReceiver]");

        LogUtil.i(TAG + " [registerReceiver] 注册网络广播监听器");

        if (mReceiver == null && !mHasReceiver && context != null) {
            try {
                mReceiver = new ConnectionChangeReceiver();
                context.registerReceiver(mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                mHasReceiver = true;
            } catch (Exception e){
                LogUtil.i(TAG + " [registerReceiver] Exception=" + e);
            }
        } else {
            LogUtil.i(TAG + " [registerReceiver] 已注册网络广播监听器，无法重复注册");
        }
    }

    public void unregisterReceiver() {

        LogUtil.i(TAG + " [unregisterReceiver]");

        LogUtil.i(TAG + " [unregisterReceiver] 注销网络广播监听器");

        // Relies on the context stored by init; before init, or after a previous unregister, it
        // does nothing.
        if (mContext != null && mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mHasReceiver = false;
            } catch (Exception e) {
                LogUtil.i(TAG + " [unregisterReceiver] Exception=" + e);
            }
        }
    }

    /**
     * Reads project and token from the config file; if either ends up empty, both fall back to the
     * built-in "mpay" project and its token constant. So any call with a non-null context leaves
     * mParseParamsSuccessed true.
     */
    public void parseConfigParams(Context context) {

        LogUtil.i(TAG + " [parseConfigParams] start");

        if (context == null) {
            return;
        }

        JSONObject cfg = Utils.getCfgFileContent(context);
        if (cfg != null && cfg.length() > 0) {
            try {
                // getString throws on a missing key, so the flag is set on this path only when
                // both keys are present.
                mProjectCode = cfg.getString("project");
                mToken = cfg.getString("token");
                mParseParamsSuccessed = true;
                LogUtil.i(TAG + " [parseConfigParams] mParseParamsSuccessed=" + mParseParamsSuccessed);
            } catch (Exception e) {
                LogUtil.i(TAG + " [parseConfigParams] Exception=" + e.toString());
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(mProjectCode) || TextUtils.isEmpty(mToken))
        {
            mProjectCode = "mpay";
            mToken = "YOUR_HTTPDNS_TOKEN";
            mParseParamsSuccessed = true;
        }
        LogUtil.i(TAG + " [parseConfigParams] mProjectCode=" + mProjectCode);
        LogUtil.i(TAG + " [parseConfigParams] mToken=***");
    }

    /**
     * Uses source "app" with the project and token read by parseConfigParams.
     */
    public JSONObject queryCachedDNSResultForDomain(String domain) {
        return queryCachedDNSResultForDomain(domain, "app", mProjectCode, mToken);
    }

    public JSONObject queryCachedDNSResultForDomain(String domain, String source, String project, String token) {
        // 参数校验
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(project)
                || TextUtils.isEmpty(token) || TextUtils.isEmpty(source)) {
            LogUtil.w(TAG + " [isCacheValid] param error");
            return createCallbackJson(project, domain, false, null, null);
        }

        // 上报查询开始
        JSONObject logParams = new JSONObject();
        try {
            logParams.put("domain", domain);
            logParams.put("project", project);
            logParams.put("source", source);
        } catch (JSONException e) {
            LogUtil.w(TAG + " [isCacheValid] raw_info build failed: " + e);
        }
        LogUtil.saveClientLog("func", "httpdns", "step", "httpdns_cache_start",
                "httpdns_version", "1.4.7", "raw_info", logParams.toString());

        // 检查缓存
        String cacheKey = "pj__" + project + "__dm__" + domain + "__src__" + source;
        Map<String, Result> resultMap = Filter.getInstance().getmResultMap();
        LogUtil.i(TAG + " [isCacheValid] cache size:" + resultMap.size() + ", key:" + cacheKey);

        Result cachedResult = resultMap.get(cacheKey);
        boolean isValid = cachedResult != null;
        JSONObject dnsips = null;
        JSONObject httpdnsips = null;

        if (isValid) {
            // A missing dnsips or httpdnsips entry gives null here, which hasAddrs treats as
            // empty.
            JSONObject cached = cachedResult.getResult();
            dnsips = cached.optJSONObject("dnsips");
            httpdnsips = cached.optJSONObject("httpdnsips");
            if (!hasAddrs(dnsips) && !hasAddrs(httpdnsips)) {
                isValid = false;
                LogUtil.w(TAG + " [isCacheValid] 缓存存在但无可用地址，视为无效");
            } else {
                LogUtil.i(TAG + " [isCacheValid] The domain name cache is valid");
            }
        } else {
            LogUtil.w(TAG + " [isCacheValid] The domain name cache is not valid");
        }

        // Address blocks are returned only with a valid result, so an entry that exists but has no
        // addresses is reported like a miss.
        return createCallbackJson(project, domain, isValid,
                isValid ? dnsips : null, isValid ? httpdnsips : null);
    }

    private static boolean hasAddrs(JSONObject r) {
        if (r == null) return false;
        JSONArray ips = r.optJSONArray("addrs");
        return ips != null && ips.length() > 0;
    }

    /**
     * Also reports the httpdns_cache_done event, so every query, even one rejected for bad
     * parameters, logs a done line; a failed put leaves a partly filled reply.
     */
    private JSONObject createCallbackJson(String project, String domain, boolean isValid,
                                          JSONObject dnsips, JSONObject httpdnsips) {
        JSONObject callbackObj = new JSONObject();
        try {
            callbackObj.put("methodId", "QueryCachedDNSResultForDomain");
            callbackObj.put("domain", domain);
            callbackObj.put("is_cache_valid", isValid);
            callbackObj.put("project", project);
            if (dnsips != null) callbackObj.put("dnsips", dnsips);
            if (httpdnsips != null) callbackObj.put("httpdnsips", httpdnsips);
        } catch (Exception e) {
            LogUtil.i(TAG + " [createCallbackJson] Exception: " + e.toString());
        }

        // 上报查询完成
        try {
            LogUtil.saveClientLog("func", "httpdns", "step", "httpdns_cache_done",
                    "httpdns_version", "1.4.7", "raw_info", callbackObj.toString());
        } catch (Exception e) {
            LogUtil.i(TAG + " [saveClientLog] Exception: " + e.toString());
        }

        return callbackObj;
    }

    public void wrapperHttpsConnection(final String domain, final String ip, HttpsURLConnection conn) {
        final String ipWithPort = ip;
        conn.setSSLSocketFactory(new TlsSniSocketFactory(conn));
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                System.out.println("hostname:" + s + ",ip:" + ipWithPort + ",domain:" + domain);
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                // ip是否包含了端口格式
                String stripehost = Utils.stripIpWithPort(ipWithPort);
                if (TextUtils.equals(s, stripehost)) {
                    return hv.verify(domain, sslSession);
                }
                return hv.verify(s, sslSession);
            }
        });
    }

    public int getVersionCode() {
        return 147;
    }

}
