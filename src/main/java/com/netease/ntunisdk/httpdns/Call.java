/*
 * Resolves one domain for a parent task and reports a merged result code through the task's
 * callback. call() first builds a list of candidate server IPs from the anycast config for the
 * task's area. It then uses a two-thread pool: a system DNS lookup runs only in dual mode, and a
 * server-side lookup always runs and hands its code back through a SynchronousQueue. The
 * server-side lookup runs on its own thread; area "0" uses the httpdns endpoint, while other areas
 * query DoH and fall back to httpdns when that fails. The response handler moves down the IP list
 * on errors and starts a network diagnosis once every IP has failed. Both lookups write into the
 * shared Result, and mergeCode combines their codes with the server status before onResult logs
 * the outcome and notifies the task.
 */
package com.netease.ntunisdk.httpdns;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.anycast.AnyCastProxy;
import com.netease.ntunisdk.httpdns.net.DohRequest;
import com.netease.ntunisdk.httpdns.net.NetHttpdnsResquest;
import com.netease.ntunisdk.httpdns.net.NetProxy;
import com.netease.ntunisdk.httpdns.net.NetRequest;
import com.netease.ntunisdk.httpdns.net.NetResponseHandler;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;
import com.netease.pharos.diagnose.Callback;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.ExecutorProxy;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance serves a single call(): the queue, IP list, current type and host are per-run
 * state that is shared between the pool threads, the request thread and the network callbacks.
 */
public class Call implements Callable<Integer> {
    public static final String TAG = "Call";
    private Task mParentTask = null;
    private String mDomain = null;
    /**
     * Shared by the DNS task, the response handlers and call(). call() merges the final code and
     * seals it while holding this object's monitor.
     */
    private Result mResult = new Result();
    /**
     * A hand-off point with no capacity. offer() only succeeds while the httpdns task is blocked
     * in poll(), so a code offered after that poll has timed out or been interrupted is dropped.
     */
    private SynchronousQueue<Integer> httpdnsResultQueue;
    /**
     * The candidate server IPs in config order. The front entry is always the one in use, and
     * entries are removed from the front as httpdns requests fail.
     */
    private ArrayList<String> httpdnsIps;
    private static final String HTTPDNS_VERSION = "1.4.7";
    /**
     * The DNS-over-HTTPS resolver; system property ntunisdk.httpdns.doh_url points it elsewhere,
     * such as at a local stand-in server.
     */
    private static final String DOH_URL = System.getProperty("ntunisdk.httpdns.doh_url", "https://dns.google/resolve");

    private int currentType = 1; // 当前type，1 httpdns ，2 doh
    /**
     * The httpdns host name last chosen by execHttpDnsWithHandler. The handler reads it to build
     * the diagnosis URL once every IP has failed.
     */
    private String host;

    /**
     * A single handler instance serves the whole run. It branches on currentType, so the same
     * object first handles the DoH answer and then, after a fallback, the httpdns answers.
     */
    private NetResponseHandler buildHandler() {
        return new NetResponseHandler() {

            @Override
            public synchronized void onHandle(int code, String info) {
                LogUtil.i("Call [onHandle] start:"+currentType);
                if (currentType == 2) {
                    //3、doh回来后，
                    //3.1 doh 回包成功，解析并封装结果，通知组装结果
                    //3.2 doh 回包不成功，改用 httpdns 解析
                    LogUtil.i("Call [onHandle] doh result: code=" + code + ", content=" + info);
                    LogUtil.saveClientLog(
                            "func", "httpdns",
                            "step", "httpdns_doh_done",
                            "httpdns_version", HTTPDNS_VERSION,
                            "httpdns_code", String.valueOf(code),
                            "raw_info", TextUtils.isEmpty(info) ? "{}" : info);

                    // DoH counts as successful only for code 10 with a non-empty body. Any other
                    // code, a parse exception, or an answer with no usable A record falls through
                    // to the httpdns fallback below.
                    if (code == 10 && !TextUtils.isEmpty(info)) {
                        try {
                            //如果code == 10，将查询结果加入到result当中
                            JSONObject result = (JSONObject) new JSONTokener(info).nextValue();
                            ArrayList<String> ips = new ArrayList<>();
                            JSONArray addrs = new JSONArray();
                            JSONArray answers = result.optJSONArray("Answer");
                            if (answers != null) {
                                // The TTL starts at a floor of 10 and takes the largest TTL among
                                // the A records. For example, records with TTL 300 and 60 give
                                // 300, and records that all have TTL 5 give 10.
                                int ttl = 10;
                                for (int i = 0; i < answers.length(); i++) {
                                    JSONObject m = answers.getJSONObject(i);
                                    int type = m.optInt("type");
                                    String data = m.optString("data");
                                    //只收集 A 记录，没有可用记录时走降级逻辑
                                    if (!TextUtils.isEmpty(data) && type == 1) {
                                        ttl = Math.max(ttl, m.optInt("TTL", 10));
                                        addrs.put(data);
                                    }
                                }
                                if (addrs.length() > 0) {
                                    JSONObject domainResult = new JSONObject();
                                    domainResult.put("ttl", ttl);
                                    domainResult.put("ip_from", "doh");
                                    domainResult.put("addrs", addrs);
                                    if (domainResult.has("domain")) {
                                        domainResult.remove("domain");
                                    }
                                    mResult.addHttpDnsIps(domainResult);
                                    // Ends the run with success code 10. The return skips the
                                    // fallback, so no second lookup starts.
                                    httpdnsResultQueue.offer(code);
                                    return;
                                }
                                LogUtil.i("Call [handler] doh 无 A 记录，降级 httpdns");
                            }
                        } catch (Exception e) {
                            //no-op
                        }
                    }

                    LogUtil.i("Call [handler] doh failure, retry httpdns");
                    // Switching back to type 1 must come before the call below:
                    // execHttpDnsWithHandler returns at once while the type is 2, and the DoH
                    // wrapper only forwards answers while it is 2.
                    currentType = 1;
                    //执行httpdns解析方案
                    if(httpdnsIps != null && !httpdnsIps.isEmpty()) {
                        // Retries the same front IP that served the DoH query, this time as an
                        // httpdns request, with this handler so its answer reaches the httpdns
                        // branch.
                        execHttpDnsWithHandler(httpdnsIps.get(0), this);
                    } else {
                        LogUtil.w("Call [handler] doh failure 且无可用 httpdns 候选 IP");
                        httpdnsResultQueue.offer(100);
                    }
                } else {
                    LogUtil.i("Call [handler] [onHandle] code=" + code + ", info=" + info);
                    LogUtil.saveClientLog(
                            "func", "httpdns",
                            "step", "httpdns_server_done",
                            "httpdns_version", HTTPDNS_VERSION,
                            "httpdns_code", String.valueOf(code),
                            "raw_info", TextUtils.isEmpty(info) ? "{}" : info);
                    boolean isSuccess = false;
                    // A body with no "status" field counts as success (10). A body that has a
                    // status is still stored, so readServerStatus can later fold that status into
                    // the final code.
                    if (200 == code) {
                        if (!TextUtils.isEmpty(info)) {
                            try {
                                JSONObject result = new JSONObject(info);
                                if (result.has("domain")) {
                                    result.remove("domain");
                                }
                                // 无 status 字段时视为解析成功
                                if (!result.has("status")) {
                                    isSuccess = true;
                                }
                                result.put("ip_from", "httpdns");
                                if (!result.has("addrs")) {
                                    result.put("addrs", new JSONArray());
                                }
                                LogUtil.i("Call [handler] [onHandle] result=" + result);
                                //package result
                                LogUtil.i("Call [handler] [onHandle] successed");
                                mResult.addHttpDnsIps(result);
                            } catch (JSONException e) {
                                LogUtil.i("Call [handler] [onHandle] JSONException=" + e);
                            }
                        }
                        // HTTP 200 always ends the run, even when parsing fails. The empty-body
                        // and parse-error cases report 100 and do not retry another IP.
                        httpdnsResultQueue.offer(isSuccess ? 10 : 100);
                    } else {
                        if (httpdnsIps != null && !httpdnsIps.isEmpty()) {
                            // On a non-200 reply the failing IP is dropped, and the next IP in the
                            // list, if any, gets a new request that reuses this handler.
                            httpdnsIps.remove(0);
                        }
                        //执行httpdns解析方案
                        if (httpdnsIps != null && !httpdnsIps.isEmpty()) {
                            execHttpDnsWithHandler(httpdnsIps.get(0), this);
                        } else {
                            LogUtil.i("Call [handler] [onHandle] failure");
                            if (!TextUtils.isEmpty(host)) {
                                // 整个httpdns异常 的时候进行一次拨测
                                String tmp = "https://" + host + "/v2/";
                                startDiagnose(tmp);
                            }
                            httpdnsResultQueue.offer(100);
                        }
                    }
                }
            }
        };
    }

    /**
     * Runs only when Utils.isSupportDiagnose allows it and the URL is non-empty. Each run gets a
     * fresh random request id, and the project code falls back to the proxy's game id when the
     * task has none.
     */
    public void startDiagnose(String url){
        LogUtil.i("startDiagnose:"+url);
        if (!Utils.isSupportDiagnose()){
            LogUtil.i("is Not Support Diagnose");
            return;
        }
        if (!TextUtils.isEmpty(url)){
            String mTaskId = UUID.randomUUID().toString();
            String projectCode = mParentTask.getmProjectCode();
            if (TextUtils.isEmpty(projectCode)) {
                projectCode = HttpDNSProxy.getInstance().getmJFGameId();
            }
            PharosDiagnose.init(HttpDNSProxy.getInstance().getmContext());
            JSONObject clientConfig = mParentTask.getDiagnoseParams();
            // The diagnosis result is only logged, with the step set to pharos_diagnose. It does
            // not affect the resolution code, which has already been offered by then.
            Callback<JSONObject> callback = new Callback<JSONObject>() {
                @Override
                public void onFinish(JSONObject jsonObject) {
                    LogUtil.i("diagnose[result]:"+jsonObject);
                    if (jsonObject != null){
                        try {
                            jsonObject.put("step","pharos_diagnose");
                            LogUtil.saveClientLog(jsonObject.toString());
                        }catch (Exception e){
                            LogUtil.e("diagnose exception:"+e);
                        }
                    }
                }
            };
            // When the task supplies its own diagnosis parameters, only the missing "modules" and
            // "domain_whitelist" keys are filled with defaults, so values the caller gave are
            // kept.
            if (clientConfig != null) {
                LogUtil.d("use game diagnose params:" + clientConfig);
                if (!clientConfig.has("modules")) {
                    try {
                        JSONArray modules = new JSONArray()
                                .put("dns")
                                .put("mtr")
                                .put("curl_info");
                        clientConfig.put("modules", modules);
                    } catch (Exception e) {
                        LogUtil.e("diagnose add modules exception:" + e);
                    }
                }
                if (!clientConfig.has("domain_whitelist")) {
                    try {
                        JSONArray modules = new JSONArray()
                                .put(url);
                        clientConfig.put("domain_whitelist", modules);
                    } catch (Exception e) {
                        LogUtil.e("diagnose add modules domain_whitelist:" + e);
                    }
                }
                DiagnoseConfig config = DiagnoseConfig.fromJson(clientConfig)
                        .url(url);
                config.setProject(projectCode);
                config.setRequestId(mTaskId);
                config.setInternUse(true);
                config.setLogOpen(true);
                // Twenty seconds, set in milliseconds and separate from the task's lookup timeout.
                config.timeout(20 * 1000L);
                config.setArea(mParentTask.getmOversea());
                PharosDiagnose.startDiagnose(config,callback,newDiagnoseExecutor());
            } else {
                LogUtil.d("use unisdk diagnose params");
                PharosDiagnose.getGlobalConfig().setProject(projectCode);
                // Without task parameters, the global config gets the project code and the URL is
                // diagnosed with default settings.
                PharosDiagnose.startDiagnose(url,mTaskId,callback,newDiagnoseExecutor());
            }
        } else {
            LogUtil.e("host is null, not start diagnose");
        }
    }

    /**
     * Each runnable gets its own thread named httpdnsDiagnose. Any Throwable is caught and logged
     * there, so diagnosis errors stay on that thread. A null runnable is ignored.
     */
    private static ExecutorProxy newDiagnoseExecutor(){
        return new ExecutorProxy() {
            @Override
            public void run(Runnable runnable) {
                if(runnable == null){
                    return;
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Throwable e) {
                            LogUtil.e("Call [diagnose] 执行异常="+e);
                        }
                    }
                });
                thread.setName("httpdnsDiagnose");
                thread.start();
            }
        };
    }


    @Override
    public Integer call() throws Exception {
        // Two threads, one for the DNS task and one for the httpdns task. The finally block's
        // shutdownNow interrupts whichever is still running.
        ExecutorService es = Executors.newFixedThreadPool(2);
        String httpDnsOnly = mParentTask == null ? null : mParentTask.getmHttpDnsOnly();
        // Dual mode is on only when the task's httpDnsOnly value is exactly "false". A null, empty
        // or any other value means httpdns only.
        boolean isDualMode = !TextUtils.isEmpty(httpDnsOnly) && "false".equals(httpDnsOnly);
        CallStats stats = new CallStats(isDualMode, false, false, 0);
        int finalCode = 0;
        int ret;
        boolean dnsTimeout = false;
        boolean httpdnsTimeout = false;
        try {
            LogUtil.i("Call [call] 执行任务");
            LogUtil.i("Call [call] timeout = " + mParentTask.getmTimeout());
            // The task timeout is in seconds. For example, 3 gives 3000 ms, which is used both for
            // waiting on DNS and for the httpdns task's poll.
            long allWaitingTime = mParentTask.getmTimeout() * 1000L;
            LogUtil.i("thread id=" + Thread.currentThread().getId() + ", taskId=" + mParentTask.getmTaskId());
            LogUtil.i("Call [call] mParentTask=" + mParentTask.toString());
            //data
            mResult.addDomain(mDomain);
            this.httpdnsResultQueue = new SynchronousQueue<Integer>();
            this.httpdnsIps = new ArrayList<String>();
            LogUtil.i("Call [call] use configContent");
            String configContent = AnyCastProxy.getInstance().getConfigContent();
            if (!TextUtils.isEmpty(configContent)) {
                try {
                    JSONObject configJson = new JSONObject(configContent);
                    LogUtil.i("Call [call] configJson=" + configJson.toString() + ", area=" + mParentTask.getmOversea());
                    // Area "0" takes the "mainland" array and any other non-empty area takes
                    // "oversea". An empty area, a missing array or a parse error leaves the list
                    // empty, and the httpdns task then returns 100 straight away.
                    if (!TextUtils.isEmpty(mParentTask.getmOversea())) {
                        if ("0".equals(mParentTask.getmOversea())) { // 国内域名
                            if (configJson.has("mainland")) {
                                JSONArray mainlandArray = configJson.optJSONArray("mainland");
                                if (mainlandArray != null && mainlandArray.length() > 0) {
                                    for (int i = 0; i < mainlandArray.length(); i++) {
                                        httpdnsIps.add(mainlandArray.optString(i));
                                    }
                                }
                            }
                        } else if (configJson.has("oversea")) { // 海外域名
                            JSONArray mainlandArray = configJson.optJSONArray("oversea");
                            if (mainlandArray != null && mainlandArray.length() > 0) {
                                for (int i = 0; i < mainlandArray.length(); i++) {
                                    httpdnsIps.add(mainlandArray.optString(i));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("Call [call] configContent parse Exception=" + e);
                }
            }
            //1、执行dns解析
            Callable<Integer> dnsTask = new Callable<Integer>() {
                @Override
                public Integer call() {
                    LogUtil.i("Call [dnsCallable] 执行dns解析 start");
                    // writeDnsResult returns 1000 when the system lookup found addresses and 10000
                    // when it found none. These values are what mergeCode adds to the httpdns
                    // code.
                    int code =  writeDnsResult(mResult, Utils.dns(mDomain));
                    mResult.setmDomain(mDomain);
                    mResult.setmTaskId(mParentTask.getmTaskId());
                    mResult.setmCall(Call.this);
                    LogUtil.i("Call [dnsCallable] 执行dns解析 done, code=" + code);
                    return code;
                }
            };
            NetResponseHandler handler = buildHandler();
            //2、执行httpdns解析
            Callable<Integer> httpdnsTask = new Callable<Integer>() {
                @Override
                public Integer call() {
                    // The httpdns task reports 10 for success and 100 for failure. 100 is also
                    // used when there are no IPs, when the poll times out (null) and when the task
                    // is interrupted.
                    if (httpdnsIps == null || httpdnsIps.isEmpty()) {
                        LogUtil.i("Call [httpdnsCallable] ip列表为空，直接失败");
                        return 100;
                    } else {
                        //执行httpdns解析方案
                        LogUtil.i("Call [httpdnsCallable] 执行httpdns解析 start, ip=" + httpdnsIps.get(0));
                        // The request starts on another thread before the poll, and the answer
                        // arrives through the queue. Offering only succeeds while this thread is
                        // waiting in poll.
                        execWithHandler(httpdnsIps.get(0), handler);
                        try {
                            Integer code = httpdnsResultQueue.poll(allWaitingTime, TimeUnit.MILLISECONDS);
                            code = code == null ? 100 : code;
                            LogUtil.i("Call [httpdnsCallable] 执行httpdns解析 done, code=" + code);
                            return code;
                        } catch (InterruptedException e) {
                            // Sets the interrupt flag again, since catching the exception clears
                            // it; cancel(true) and shutdownNow are what interrupt this thread.
                            Thread.currentThread().interrupt();
                            LogUtil.i("Call [httpdnsCallable] interrupted");
                            return 100;
                        }
                    }
                }
            };
            Future<Integer> dnsFuture = null;
            long start = System.currentTimeMillis();
            if (isDualMode) {
                // DNS lookup runs only in dual mode. Otherwise dnsFuture stays null and rCode keeps
                // 10000, which mergeCode reads as a DNS failure but ignores outside dual mode.
                dnsFuture = es.submit(dnsTask);
            }

            Future<Integer> httpdnsFuture = es.submit(httpdnsTask);
            int rCode = 10000;
            if (dnsFuture != null) {
                try {
                    // The DNS result is awaited first, while the httpdns task is already running
                    // on the second thread.
                    rCode = dnsFuture.get(allWaitingTime, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    dnsTimeout = true;
                    LogUtil.i("Call [call] dns超时");
                    dnsFuture.cancel(true);
                } catch (Exception e) {
                    LogUtil.i("Call [call] dns异常=" + e);
                }
            }
            // The httpdns wait gets whatever is left of the overall budget, but never less than
            // 500 ms. For example, with a 3000 ms budget and 2800 ms spent on DNS, 200 ms remain,
            // so the wait is 500 ms.
            long httpdnsWaitingTime = Math.max(500L, allWaitingTime - (System.currentTimeMillis() - start));
            // On a timeout or any other failure of the get, this default of 100 stays, which means
            // an httpdns failure.
            int hCode = 100;
            try {
                hCode = httpdnsFuture.get(httpdnsWaitingTime, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                httpdnsTimeout = true;
                LogUtil.i("Call [call] httpdns超时");
                httpdnsFuture.cancel(true);
            } catch (Exception e) {
                LogUtil.i("Call [call] httpdns异常=" + e);
            }
            synchronized (mResult) {
                finalCode = mergeCode(rCode, hCode, isDualMode);
                // The stats are rebuilt here to record the final timeout flags, and the server
                // status is read from the result that was just merged.
                stats = new CallStats(isDualMode, dnsTimeout, httpdnsTimeout, readServerStatus());
                mResult.setmCode(finalCode);
                mResult.seal();
            }
            ret = 0;
        } catch (Exception e) {
            LogUtil.i("Call [call] Exception=" + e.toString());
            e.printStackTrace();
            synchronized (mResult) {
                finalCode = 1;
                mResult.setmCode(finalCode);
                mResult.seal();
            }
            stats = new CallStats(isDualMode, dnsTimeout, httpdnsTimeout, readServerStatus());
            ret = 1;
        } finally {
            es.shutdownNow();
        }
        // Runs after the finally block, so the pool has been shut down before the callback, and it
        // runs on both the normal path and the exception path.
        onResult(finalCode, stats);
        return ret;
    }

    /**
     * Does nothing when the IP is empty or there is no parent task, and the httpdns task then
     * waits out its poll.
     */
    private void execWithHandler(final String ip, final NetResponseHandler responseHandler) {
        if (TextUtils.isEmpty(ip) || mParentTask == null) {
            return;
        }
        Thread httpdnsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String tmpArea = mParentTask.getmOversea();
                    // An empty area returns without offering a code, so the waiting httpdns task
                    // only gets 100 when its poll times out.
                    if (TextUtils.isEmpty(tmpArea)) {
                        return;
                    }
                    if ("0".equals(tmpArea)) {
                        currentType = 1;
                        //国内域名走httpdns解析
                        execHttpDnsWithHandler(ip, responseHandler);
                    } else {
                        //发起doh请求
                        currentType = 2;
                        execDohWithHandler(ip, responseHandler);
                    }
                } catch (Throwable e) {
                    LogUtil.e("Call [execWithHandler] 解析线程异常=" + e);
                    // Any Throwable while starting a request reports failure at once, instead of
                    // leaving the poll to time out.
                    httpdnsResultQueue.offer(100);
                }
            }
        });

        httpdnsThread.setName("httpdnsThread");
        httpdnsThread.start();
    }

    private synchronized void execDohWithHandler(final String ip, final NetResponseHandler responseHandler ) {
        LogUtil.i("Call [call] doh start");
        // Skips the request if a fallback to httpdns has already switched the type back to 1.
        if (currentType == 1) {
            //NO_OP
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", mDomain);
        params.put("type", "a");
        // The query asks the resolver for A records of mDomain, added as encoded name/type
        // parameters. The "?" is only appended when the encoded string is non-empty.
        StringBuilder builder = new StringBuilder(DOH_URL);
        String qs = Utils.encodeQs(params);
        if (!TextUtils.isEmpty(qs)) {
            builder.append("?").append(qs);
        }
        String domain = mDomain;
        HashMap<String, Object> reqHeaders = new HashMap<String, Object>();
        reqHeaders.put("Accept", "application/dns-json");
        NetRequest netRequest = new DohRequest(builder.toString(), reqHeaders);


        Map<String, Object> reqParams = new HashMap<String, Object>();
        reqParams.put("domain", domain);
        netRequest.setIp(ip);
        netRequest.setmParams(reqParams);
        netRequest.setmConnectTimeOut(mParentTask.getmTimeout() * 1000);
        netRequest.setmReadTimeOut(mParentTask.getmTimeout() * 1000);
        LogUtil.i("Call [execDoh] request=" + netRequest.toString());
        LogUtil.saveClientLog(
                "func", "httpdns",
                "step", "httpdns_doh_start",
                "httpdns_version", HTTPDNS_VERSION,
                "raw_info", netRequest.toJSONString());
        final String currIp = ip;
        // This wrapper forwards a DoH answer only while the type is still 2, so an answer that
        // arrives after the run has fallen back to httpdns is ignored.
        netRequest.setmNetResponseHandler(new NetResponseHandler() {

            @Override
            public void onHandle(int code, String content) {
                LogUtil.i("Call [execDoh] doh currentType=" + currentType + ",ip:" + currIp );
                if (currentType == 2) {
                    responseHandler.onHandle(code, content);
                }
            }
        });
        NetProxy.getInstance().sendRequest(netRequest);
    }

    private synchronized void execHttpDnsWithHandler(final String ip, final NetResponseHandler responseHandler) {
        LogUtil.i("Call [execHttpdns] 执行httpdns解析");
        // Refuses to send while DoH is the active type. The DoH failure path resets the type to 1
        // before it calls here.
        if (currentType == 2) {
            return;
        }
        String urlRealPath = "/v2/";
        String url = "https://" + ip + urlRealPath;
        host = "httpdns.mainland.example";
        HashMap<String, Object> reqHeaders = new HashMap<String, Object>();
        reqHeaders.put("AUTH-TOKEN", mParentTask.getmToken());
        reqHeaders.put("AUTH-PROJECT", mParentTask.getmProjectCode());

        // The appid is sent as X-NTES-PROJECT only when the proxy's game id is the literal string
        // "null" and the task has an appid. Otherwise the game id is sent.
        if ("null".equals(HttpDNSProxy.getInstance().getmJFGameId())
                && !TextUtils.isEmpty(mParentTask.getmAppid()))
            reqHeaders.put("X-NTES-PROJECT", mParentTask.getmAppid());
        else
            reqHeaders.put("X-NTES-PROJECT", HttpDNSProxy.getInstance().getmJFGameId());

        reqHeaders.put("X-NTES-SDK", mParentTask.getmSource());
        String tmpArea = mParentTask.getmOversea();
        // The host is chosen by area: "0" keeps the mainland host and any other non-empty area
        // uses the overseas host. The same host is later used by the diagnosis fallback.
        if (!TextUtils.isEmpty(tmpArea)) {
            if ("0".equals(tmpArea)) {
                host = "httpdns.mainland.example";
            } else {
                host = "httpdns.overseas.example";
            }
            LogUtil.i("Call [execHttpdns] 执行httpdns解析 host=" + host);
        }
        NetRequest netRequest = new NetHttpdnsResquest(url, host, "GET", reqHeaders, null);
        Map<String, Object> reqParams = new HashMap<String, Object>();
        reqParams.put("domain", mDomain);
        netRequest.setmParams(reqParams);
        netRequest.setIp(ip);
        // The task timeout in seconds is converted to milliseconds and used for both the connect
        // and the read timeout.
        netRequest.setmConnectTimeOut(mParentTask.getmTimeout() * 1000);
        netRequest.setmReadTimeOut(mParentTask.getmTimeout() * 1000);
        LogUtil.i("Call [execHttpdns] request=" + netRequest.toString());
        LogUtil.saveClientLog(
                "func", "httpdns",
                "step", "httpdns_server_start",
                "httpdns_version", HTTPDNS_VERSION,
                "raw_info", netRequest.toJSONString());
        // The shared handler from buildHandler receives this response directly, without the type
        // filter that the DoH wrapper adds.
        netRequest.setmNetResponseHandler(responseHandler);
        NetProxy.getInstance().sendRequest(netRequest);
    }

    public Task getmParentTask() {
        return mParentTask;
    }

    public void setmParentTask(Task mParentTask) {
        this.mParentTask = mParentTask;
    }

    public String getmDomain() {
        return mDomain;
    }

    public void setmDomain(String mDomain) {
        this.mDomain = mDomain;
    }

    /**
     * <code>
     * 应在全部获取请求结果之后进行调用
     * 结果码与描述的对应关系
     * 0 成功（双通道时 dns 与 httpdns 均成功）
     * 1 dns 与 httpdns 均失败，或其他情况
     * 2 dns 成功，httpdns 失败，服务端无 status
     * 3 httpdns 成功，dns失败
     * 10xxx httpdns 失败，xxx 为服务端返回的 status
     * 20xxx dns 成功，httpdns 失败，xxx 为服务端返回的 status
     * </code>
     *
     * @param dnsCode     dns 解析结果码
     * @param httpdnsCode httpdns 解析结果码
     * @param isDualMode  是否同时执行 dns 与 httpdns
     * @return 最终结果码
     */
    int mergeCode(int dnsCode, int httpdnsCode, boolean isDualMode) {
        // In dual mode the two codes are added so each pair has its own sum. DNS gives 1000 or
        // 10000 and httpdns gives 10 or 100, so the sums are 1010, 10100, 10010 or 1100. For
        // example, when DNS fails, httpdns fails and the server status is 403, the sum is 10100
        // and the result is 10403.
        int ret = 0;
        int serverStatus = readServerStatus();
        if (isDualMode) {
            int code = dnsCode + httpdnsCode;
            if (1010 == code) {
                // dns 与 httpdns 均成功
                ret = 0;
            } else if (10100 == code) {
                // dns 与 httpdns 均失败
                ret = serverStatus == 0 ? 1 : 10000 + serverStatus;
            } else if (10010 == code) {
                // Any sum that is not listed here, such as one built from the 10000 default when
                // the DNS wait failed in dual mode, maps to 1.
                ret = 3;
            } else if (1100 == code) {
                // #2 dns 成功，httpdns 失败
                ret = serverStatus == 0 ? 2 : 20000 + serverStatus;
            } else {
                // 上面情况之外，边角逻辑
                ret = 1;
            }
        } else {
            // Outside dual mode only the httpdns code matters. For example, a failure with server
            // status 500 gives 10500, and a failure with no status gives 1.
            if (10 == httpdnsCode) {
                ret = 0;
            } else {
                ret = (serverStatus != 0 ? 10000 + serverStatus : 1);
            }
        }
        LogUtil.i("Call [mergeCode] dnsCode=" + dnsCode + ", httpdnsCode=" + httpdnsCode + ", isDualMode=" + isDualMode + ", finalCode=" + ret);
        return ret;
    }

    /**
     * <execCode>
     * 使用dns解析域名，成功返回1000，失败返回10000
     * </execCode>
     */
    static int writeDnsResult(Result result, ArrayList<String> dnsIpsList) {
        // An "addrs" entry is added to the result even when the lookup found nothing; in that case
        // it is an empty array.
        JSONObject dnsRet = new JSONObject();
        JSONArray dnsAddrs = new JSONArray();
        if (dnsIpsList != null && dnsIpsList.size() > 0) {
            LogUtil.i("Call [dnsCallable] dnsIpsList=" + dnsIpsList.toString());
            for (int i = 0; i < dnsIpsList.size(); i++) {
                dnsAddrs.put(dnsIpsList.get(i));
            }
        }
        try {
            dnsRet.put("addrs", dnsAddrs);
        } catch (JSONException e) {
            LogUtil.i("Call [dnsCallable] JSONException=" + e.toString());
        }
        result.addDnsIps(dnsRet);
        return (dnsAddrs.length() > 0) ? 1000 : 10000;
    }

    /**
     * Reads the "status" field of the result's "httpdnsips" object. It returns 0 when that object
     * or field is missing, and mergeCode treats 0 as no server status.
     */
    private int readServerStatus() {
        JSONObject httpdnsips = mResult.getResult().optJSONObject("httpdnsips");
        if (httpdnsips == null) {
            return 0;
        }
        return httpdnsips.optInt("status", 0);
    }

    /**
     * 解析完成日志字段。
     *
     * @param code     最终 code
     * @param stats    本次调用统计快照（isDualMode / dnsTimeout / httpdnsTimeout / serverStatus）
     * @param rawObj   result JSON 字符串
     */
    static String[] buildDoneLogExtras(int code, CallStats stats, String rawObj) {
        // The returned array alternates keys and values in pairs, the format that saveClientLog
        // takes for the other log calls in this file.
        return new String[]{
                "func", "httpdns",
                "step", "httpdns_done",
                "httpdns_version", HTTPDNS_VERSION,
                "httpdns_code", String.valueOf(code),
                "dual_mode", String.valueOf(stats.isDualMode),
                "dns_timeout", String.valueOf(stats.dnsTimeout),
                "httpdns_timeout", String.valueOf(stats.httpdnsTimeout),
                "server_status", String.valueOf(stats.serverStatus),
                "raw_info", rawObj
        };
    }

    /**
     * onResult 负责解析尾部：写完成日志 + 走 mTaskCallback 通知业务层。
     * <p>
     * 注意：mResult.seal() 已在调用尾部的 synchronized(mResult) 块里保证执行，
     * 这里不重复调用。
     */
    private void onResult(int finalCode, CallStats stats) {
        // Without a parent task there is no callback to notify, so nothing is logged either.
        if (mParentTask == null) {
            return;
        }
        // Logging and the callback each have their own try block, so a logging failure still lets
        // the task callback run.
        try {
            String rawObj = mResult == null ? "null" : mResult.rawJson();
            String[] extras = buildDoneLogExtras(finalCode, stats, rawObj);
            LogUtil.saveClientLog(extras);
            LogUtil.i("Call [onResult] finalCode=" + finalCode + ", mResult=result:" + rawObj);
        } catch (Exception e) {
            LogUtil.e("Call [onResult] log exception=" + e);
        }
        try {
            mParentTask.getmTaskCallback().onResult(finalCode, this, mResult);
        } catch (Exception e) {
            LogUtil.e("Call [onResult] callback exception=" + e);
        }
    }

    @Override
    public String toString() {
        // Returns an empty string when there is no parent task; otherwise it shows only the
        // domain.
        if (mParentTask == null) {
            return "";
        }
        return "mDomain:" + mDomain;
    }

    /**
     * 调用统计快照。
     */
    static final class CallStats {
        /**
         * An immutable snapshot. call() starts with a default instance and replaces it once the
         * timeout flags and server status are known.
         */
        final boolean isDualMode;
        final boolean dnsTimeout;
        final boolean httpdnsTimeout;
        final int serverStatus;

        CallStats(boolean isDualMode, boolean dnsTimeout, boolean httpdnsTimeout, int serverStatus) {
            this.isDualMode = isDualMode;
            this.dnsTimeout = dnsTimeout;
            this.httpdnsTimeout = httpdnsTimeout;
            this.serverStatus = serverStatus;
        }
    }
}
