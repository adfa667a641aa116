/*
 * Sends HTTP requests and multipart or raw file uploads over HttpURLConnection, and turns each
 * answer into a Response. The public connect wraps a conditional-GET cache around a private
 * recursive connect. That private connect makes one attempt per call, records it as a
 * NetworkSliceData in a list shared by the whole request, and on failure asks
 * handleFailoverStrategy for the next route. The strategy calls back into connect with retryCount
 * one higher, so the retry chain is plain recursion capped by MAX_RETRY_COUNT. Route state lives
 * in the DomainInfo shared between attempts. Uploads make a single attempt and are traced with one
 * slice.
 */
package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Code;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.Response;
import com.netease.ntunisdk.evonet.UploadProgressCallback;
import com.netease.ntunisdk.evonet.base.Cache;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.httpdns.net.TlsSniSocketFactory;
import com.netease.pharos.diagnose.ExecutorProxy;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * The HTTP engine of CommonNet on HttpURLConnection.
 *
 * <p>A request that fails (an exception that DomainManager counts as failover, or an HTTP
 * failover code) is retried along Domain → IP → Fallback → IP → Local DNS, the same route as
 * HttpStreamImpl; every hop is reported, and a failed request starts a Pharos diagnose when the
 * diagnose config allows it.</p>
 */
public class HttpImpl {

    /** 最大重试次数 */
    private static final int MAX_RETRY_COUNT = 10;

    /**
     * Shorthand with no preset DomainInfo, an empty queue name and redirects followed, so the
     * route is looked up from the URL.
     */
    public Response connect(NetMethod method, String url, Map<String, String> headers, byte[] body,
                            int connectTimeout, int readTimeout, int cacheMode) {
        return connect(method, url, null, headers, body, connectTimeout, readTimeout, cacheMode, "", true);
    }

    /**
     * With a cache mode, a GET sends the cached ETag / Last-Modified, a 304 answers with the cached
     * response, and a 200 is cached.
     */
    public Response connect(NetMethod method, String url, DomainInfo domainInfo, Map<String, String> headers,
                            byte[] body, int connectTimeout, int readTimeout, int cacheMode,
                            String queueName, boolean followRedirects) {
        // The start time covers every hop, retries included, for the summary trace.
        long startTime = System.currentTimeMillis();
        Response cached = null;
        Map<String, String> requestHeaders = headers;
        // Only GETs take part in caching. Other methods, or CACHE_MODE_NONE, go out with the
        // caller's headers unchanged.
        if (cacheMode != NetConfig.CACHE_MODE_NONE && method == NetMethod.GET) {
            cached = Cache.getInstance().getResponse(url);
            if (cached != null) {
                // The headers are copied before the validators are added, so the caller's map is
                // never changed.
                requestHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
                String etag = cached.getHeaderProperty(Consts.ETAG);
                String lastModified = cached.getHeaderProperty(Consts.LAST_MODIFIED);
                if (!TextUtils.isEmpty(etag)) {
                    requestHeaders.put(Consts.IF_NONE_MATCH, etag);
                }
                if (!TextUtils.isEmpty(lastModified)) {
                    requestHeaders.put(Consts.IF_MODIFIED_SINCE, lastModified);
                }
            }
        }

        // Every attempt appends one slice here. After a domain failure followed by an IP retry,
        // for example, the list holds two entries in that order.
        List<NetworkSliceData> slices = new ArrayList<>();
        Response response = connect(method, url, domainInfo, requestHeaders, body, connectTimeout, readTimeout,
                followRedirects, queueName, slices, 0);

        // A 304 replaces the response only when a cached entry supplied the validators; a 304
        // without one is returned as it came.
        if (cached != null && response.httpCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            response = cached;
        } else if (cacheMode != NetConfig.CACHE_MODE_NONE && response.code == 0 && response.httpCode == HttpURLConnection.HTTP_OK) {
            Cache.getInstance().writeResponse(response, cacheMode);
            // A binary body is also saved to httpBodyFile when the response names one. Text
            // bodies, held in httpBody, are not written here.
            if (response.httpBodyFile != null && response.httpBodyBytes != null) {
                Utils.writeFile(response.httpBodyFile, response.httpBodyBytes);
            }
        }

        // One summary trace covers all the hops of this request.
        Logger.traceServerApiResult(slices, System.currentTimeMillis() - startTime, 0, 0, null);
        // A failed final result starts the diagnose probe, whichever hop it came from.
        if (response.code != 0) {
            startDiagnose(url);
        }
        return response;
    }

    private Response connect(NetMethod method, String url, DomainInfo domainInfo, Map<String, String> headers,
                             byte[] body, int connectTimeout, int readTimeout, boolean followRedirects,
                             String queueName, List<NetworkSliceData> slices, int retryCount) {
        // Attempts run with retryCount 0 to 9. A call with 10 ends the chain without touching the
        // network.
        if (retryCount >= MAX_RETRY_COUNT) {
            Logger.w(String.format("[容灾结束] 达到最大重试次数: %d (URL: %s)", MAX_RETRY_COUNT, url));
            return error(url, Code.Net_Error_UnknownException, "Max retry count reached", null);
        }
        // A zero or negative timeout means the default from Consts.
        if (connectTimeout <= 0) {
            connectTimeout = Consts.CONNECT_TIMEOUT;
        }
        if (readTimeout <= 0) {
            readTimeout = Consts.READ_TIMEOUT;
        }

        // A preset DomainInfo, as on retries, keeps the route that failover chose. Otherwise the
        // current one for this URL is fetched, and the code below allows it to be null.
        DomainInfo info = domainInfo;
        if (info == null) {
            info = SDKContext.getInstance().getDomainInfo(url);
        }

        String requestUrl = url;
        NetworkSliceData slice = new NetworkSliceData();
        // A null method is recorded as null here. The setRequestMethod call below then throws, and
        // the catch handles it as an ordinary failure.
        slice.method = method == null ? null : method.display;
        slice.queueName = queueName == null ? "" : queueName;
        long hopStart = System.currentTimeMillis();
        HttpURLConnection conn = null;
        Response response;
        try {
            // DomainManager may rewrite the URL for the route held in info; an empty result keeps
            // the original URL.
            String wrappedUrl = DomainManager.getInstance().wrapperUrl(url, info);
            if (!TextUtils.isEmpty(wrappedUrl)) {
                requestUrl = wrappedUrl;
            }
            slice.url = requestUrl;
            // The slice records whether this hop went by IP, along with the route details from
            // info.
            slice.http_dns = info != null && info.isIpMode();
            slice.wrapDomainInfo(info);
            Logger.d(String.format("request: %s (重试: %d, 状态: %s)",
                    requestUrl, retryCount, info != null ? info.getStatusName() : "null"));

            // Redirect handling and the method are set before DomainManager adjusts the
            // connection. Caller headers come last through addRequestProperty, so they add to
            // existing values instead of replacing them.
            conn = openConnection(requestUrl, connectTimeout, readTimeout);
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setRequestMethod(method.value);
            DomainManager.getInstance().wrapperConnection(requestUrl, conn, info);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null or empty body opens no output stream at all, so a GET and an empty POST
            // behave alike here.
            if (body != null && body.length > 0) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.flush();
                out.close();
            }

            // readResponse gets the original URL, not the rewritten one, so Response.url stays
            // what the caller asked for.
            response = readResponse(conn, url);
            slice.status_code = response.httpCode;
            slice.elapsed_time = System.currentTimeMillis() - hopStart;
            slices.add(slice);

            // The failover-code check is also keyed on the original URL.
            if (DomainManager.getInstance().isFailoverHttpCode(url, response.httpCode)) {
                Logger.i(String.format("[容灾-5xx] HTTP %d 命中容灾触发码 (URL: %s)", response.httpCode, requestUrl));
                // The HTTP answer is kept but marked as a gateway error, so the public connect
                // neither caches it nor treats it as success.
                response.code = Code.Net_Error_GatewayError;
                slice.rawcode = response.code;
                DomainManager.getInstance().onIpAccessFailure(info);
                // handleFailoverStrategy updates info and, for some routes, retries at once. When
                // it only switches the route, it returns null and this request ends with the
                // current answer.
                Response failoverResponse = handleFailoverStrategy(method, url, info, headers, body, connectTimeout,
                        readTimeout, followRedirects, queueName, slices, retryCount);
                // A failover without an HTTP answer keeps this response.
                if (failoverResponse != null && failoverResponse.httpCode != 0) {
                    return failoverResponse;
                }
            }
            return response;
        } catch (Throwable e) {
            Logger.logStackTrace(e);
            int code = Code.convertExceptionCode(e);
            // The cause chain is searched for the SNI factory's host check failure before the
            // slice is recorded.
            reportHostVerifyFailure(e, url);
            slice.url = requestUrl;
            slice.rawcode = code;
            slice.raw_msg = e.getMessage();
            slice.elapsed_time = System.currentTimeMillis() - hopStart;
            slices.add(slice);
            // Only exception codes that DomainManager marks for failover lead to a reroute. Any
            // other code ends the request with this error.
            if (DomainManager.getInstance().checkNeedHandleFailover(code)) {
                Response failoverResponse = handleFailoverStrategy(method, url, info, headers, body, connectTimeout,
                        readTimeout, followRedirects, queueName, slices, retryCount);
                // Unlike the HTTP-status branch, any non-null retry result wins here, even one
                // without a status.
                if (failoverResponse != null) {
                    return failoverResponse;
                }
            }
            return error(url, code, e.getMessage(), e);
        } finally {
            // The retry runs inside the try, so this connection is disconnected only after the
            // whole nested retry chain returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads status, headers and the whole body (the error body for error statuses); text bodies
     * become httpBody in the response's charset, others httpBodyBytes.
     */
    private Response readResponse(HttpURLConnection conn, String url) throws IOException {
        Response response = new Response();
        response.url = url;
        response.httpCode = conn.getResponseCode();
        response.message = conn.getResponseMessage();
        response.contentType = conn.getContentType();
        response.headers = conn.getHeaderFields();
        InputStream in;
        // HttpURLConnection throws from getInputStream for error statuses (400 and above). The
        // body is then read from the error stream, which can be null.
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
        }
        byte[] bytes = new byte[0];
        // With no stream, the body stays an empty array.
        if (in != null) {
            try {
                // A body declared as gzip is unzipped before it is read.
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                bytes = Utils.readAll(in);
            } finally {
                Utils.closeQuietly(in);
            }
        }
        // The text-or-bytes split follows Utils.isTextContent, so a missing Content-Type yields a
        // text body.
        if (Utils.isTextContent(response.contentType)) {
            response.httpBody = new String(bytes, charsetOf(response.contentType));
        } else {
            response.httpBodyBytes = bytes;
        }
        // Code 0 means the HTTP exchange completed, whatever the status; connect judges the status
        // afterwards.
        response.code = 0;
        return response;
    }

    /**
     * Example: for text/html; charset="GBK", the part charset="GBK" loses its first 8 characters
     * and its quotes, giving GBK. With no charset part, the answer is UTF-8.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    return p.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Builds a failure Response that carries only the URL, code, message and cause; no HTTP fields
     * are set here.
     */
    private static Response error(String url, int code, String message, Throwable e) {
        Response response = new Response();
        response.url = url;
        response.code = code;
        response.message = message;
        response.throwable = e;
        return response;
    }

    /**
     * Platform caching is switched off, so the only caching is the validator handling in connect.
     * send uses the same setup.
     */
    public HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestProperty(Consts.HEADER_ACCEPT_CHARSET, Consts.DEFAULT_PARAMS_ENCODING);
        return conn;
    }

    /**
     * Reports a certificate name mismatch raised by the SNI socket factory to the client log.
     */
    public static void reportHostVerifyFailure(Throwable e, String url) {
        Throwable t = e;
        // The loop stops at the first link in the cause chain that the factory recognizes. If none
        // does, it reaches null and nothing is logged.
        while (t != null && !TlsSniSocketFactory.isFactoryVerifyFailure(t)) {
            t = t.getCause();
        }
        if (t != null) {
            Logger.saveClientLog("func", "common-net", "step", "host_verify_failure", "url", url, "raw_msg", t.getMessage());
        }
    }

    /**
     * Probes the host of a failed request when the diagnose config is on and lists it; the result
     * goes to the client log.
     */
    private static void startDiagnose(String url) {
        if (SDKContext.getInstance().getDiagnoseConfig() == null) {
            return;
        }
        try {
            // A fresh UUID labels each diagnose run, and only results with a non-negative code are
            // logged.
            PharosDiagnose.triggerDiagnose(url, UUID.randomUUID().toString(), result -> {
                if (result != null && result.optInt("code") >= 0) {
                    Logger.traceDiagnose(result.toString());
                }
            }, new ExecutorProxy() {
                @Override
                public void run(Runnable runnable) {
                    // Each run gets a new thread of its own, so a diagnose never blocks the
                    // request thread that triggered it.
                    new Thread(runnable, "CommonNetDiagnose").start();
                }
            });
        } catch (Throwable t) {
            Logger.logStackTrace(t);
        }
    }

    //==========================容灾========================================

    private synchronized void fetchFallbackAndSpeedTest(DomainInfo info) {
        // Refreshes the server list, looks up fallback domains for info and, when info allows it,
        // starts a speed test. It is synchronized on this HttpImpl, so concurrent failovers run
        // these steps one at a time.
        DomainManager.getInstance().fetchServerList();
        DomainManager.getInstance().lookupFallbackAccDomain(info, null);
        if (info.supportSpeedTest()) {
            SpeedTestManager.getInstance().performSpeedTest(info);
        }
    }

    private Response retryConnect(NetMethod method, String url, DomainInfo info, Map<String, String> headers,
                                  byte[] body, int connectTimeout, int readTimeout, boolean followRedirects,
                                  String queueName, List<NetworkSliceData> slices, int retryCount) {
        // This is the only place retryCount grows, which keeps the MAX_RETRY_COUNT cap in force on
        // every route.
        return connect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects, queueName,
                slices, retryCount + 1);
    }

    /**
     * Picks the next route after a failure and retries, or returns null so the caller answers with
     * its own error: Domain → IP → Fallback → IP → Local DNS.
     */
    private Response handleFailoverStrategy(NetMethod method, String url, DomainInfo domainInfo,
                                            Map<String, String> headers, byte[] body, int connectTimeout,
                                            int readTimeout, boolean followRedirects, String queueName,
                                            List<NetworkSliceData> slices, int retryCount) {
        // A null info means the request went out on the plain domain with no route record yet.
        DomainInfo info = domainInfo;
        if (info == null) {
            Logger.i(String.format("[容灾-步骤1] 初次失败，创建 DomainInfo (URL: %s)", url));
            info = SDKContext.getInstance().getOrCreateDomain(url);
            // IP direct is tried only when the IP lookup succeeds and info can switch. Otherwise
            // the fallback and speed-test path is taken.
            if (DomainManager.getInstance().lookupIps(url) && info.switchToFirstIpDirect()) {
                Logger.i(String.format("[容灾-步骤1] 切换到 IP 直连 (域名: %s, IP: %s)", info.getDomain(), info.getCurrentActiveIp()));
                return retryConnect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                        queueName, slices, retryCount);
            }
            fetchFallbackAndSpeedTest(info);
            return tryFallbackOrBestIp(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                    queueName, slices, retryCount);
        }

        // Only the first attempt (retryCount 0) tries IPs here. For example, a domain-mode info
        // failing at retryCount 2 skips this and goes by its current mode.
        if (retryCount < 1) {
            if (DomainManager.getInstance().lookupIps(url) && info.switchToFirstIpDirect()) {
                Logger.i(String.format("[容灾-步骤1] 切换到最佳IP (域名: %s, IP: %s)", info.getDomain(), info.getCurrentActiveIp()));
                return retryConnect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                        queueName, slices, retryCount);
            }
        }

        // After an IP-mode failure, the IP is reported as failed, then fallback domains or the
        // best IP are tried.
        if (info.isIpMode()) {
            Logger.i(String.format("[容灾-步骤2] IP 直连失败 (域名: %s, IP: %s)", info.getDomain(), info.getCurrentActiveIp()));
            DomainManager.getInstance().onIpAccessFailure(info);
            fetchFallbackAndSpeedTest(info);
            return tryFallbackOrBestIp(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                    queueName, slices, retryCount);
        }

        if (info.isFallbackDomain()) {
            Logger.i(String.format("[容灾-步骤3] Fallback 失败 (域名: %s, Fallback: %s)", info.getDomain(), info.getCurrentFallbackDomain()));
            return handleFallbackFailure(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                    queueName, slices, retryCount);
        }

        // Any other mode, such as local DNS, ends the chain after a server-list refresh whose
        // errors are only logged.
        try {
            DomainManager.getInstance().fetchServerList();
        } catch (Throwable e) {
            Logger.logStackTrace(e);
        }
        return null;
    }

    /**
     * A fallback domain is retried at once. Switching to IP or to local DNS only changes info for
     * later requests and returns null, so the current request ends with its own result.
     */
    private synchronized Response tryFallbackOrBestIp(NetMethod method, String url, DomainInfo info,
                                                      Map<String, String> headers, byte[] body, int connectTimeout,
                                                      int readTimeout, boolean followRedirects, String queueName,
                                                      List<NetworkSliceData> slices, int retryCount) {
        if (info.hasMoreFallbackDomains() && info.switchToFallbackDomain()) {
            Logger.i("[容灾-步骤2] 切换到 Fallback 成功: " + info.getCurrentFallbackDomain());
            return retryConnect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                    queueName, slices, retryCount);
        }
        if (info.hasValidIp() && info.switchToIpDirect()) {
            Logger.i("[容灾-步骤4] 切换到 IP，连接结束");
            return null;
        }
        Logger.i("[容灾-步骤4] 无可用 IP，切换到 Local DNS");
        info.switchToLocalDns();
        return null;
    }

    private synchronized Response handleFallbackFailure(NetMethod method, String url, DomainInfo info,
                                                        Map<String, String> headers, byte[] body, int connectTimeout,
                                                        int readTimeout, boolean followRedirects, String queueName,
                                                        List<NetworkSliceData> slices, int retryCount) {
        // The sub-stage records whether the current fallback domain was tried by name (FALLBACK)
        // or by its IPs (FALLBACK_IP).
        DomainInfo.FailoverState state = info.getFailoverState();
        int subStage = state.getCurrentSubStage();
        if (subStage == DomainInfo.FailoverState.SUB_STAGE_FALLBACK) {
            String fallbackDomain = info.getCurrentFallbackDomain();
            // When the fallback domain's IPs can be looked up, the same fallback is retried by IP
            // before moving on. A failed lookup goes straight to the next fallback.
            if (!TextUtils.isEmpty(fallbackDomain) && DomainManager.getInstance().lookupIps(fallbackDomain)) {
                state.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP);
                Logger.i("[容灾-步骤3.1] 重试 IP");
                return retryConnect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                        queueName, slices, retryCount);
            }
        } else if (subStage != DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP) {
            return null;
        }

        // After the IP attempt on a fallback fails, the next fallback domain is taken and tried by
        // name first.
        if (info.hasMoreFallbackDomains()) {
            info.switchToFallbackDomain();
            info.nextFallbackDomain();
            state.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK);
            Logger.i("[容灾-步骤3.2] 下一个 Fallback:" + info.getCurrentFallbackDomain());
            return retryConnect(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects,
                    queueName, slices, retryCount);
        }
        // With no fallbacks left, the best IP or local DNS is set for later requests, and this
        // request ends.
        if (info.hasValidIp() && info.switchToBestIpDirect()) {
            Logger.i("[容灾-步骤3.3] 有可用 IP，切换到 Best IP，连接结束");
            return null;
        }
        Logger.i("[容灾-步骤3.4] 无可用 IP，切换到 LOCAL DNS，连接结束");
        info.switchToLocalDns();
        return null;
    }

    //==========================上传========================================

    /**
     * multipart/form-data POST: the form fields, then the file under fileKey.
     */
    public Response upload(String url, Map<String, String> headers, File file, String fileKey,
                           Map<String, String> formFields, int connectTimeout, int readTimeout,
                           UploadProgressCallback progressCallback) {
        // A missing path or a directory fails before any connection is opened.
        if (file == null || !file.isFile()) {
            return error(url, Code.Net_Error_FileNotFound, "file not found: " + file, null);
        }
        // A random boundary makes a clash with field or file content unlikely.
        String boundary = "----CommonNet" + UUID.randomUUID().toString().replace("-", "");
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            if (formFields != null) {
                for (Map.Entry<String, String> field : formFields.entrySet()) {
                    // Each field becomes its own part: a boundary line, Content-Disposition with
                    // the name, a blank line, the value, then CRLF.
                    head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            // Only the file part's header goes into head. send streams the file bytes between head
            // and tail, and tail closes the multipart body with the final boundary.
            head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            return send(url, headers, "multipart/form-data; boundary=" + boundary, head.toByteArray(), file, tail,
                    connectTimeout, readTimeout, progressCallback);
        } catch (IOException e) {
            return error(url, Code.convertExceptionCode(e), e.getMessage(), e);
        }
    }

    /**
     * The file as the raw POST body; fileKey names it in Content-Disposition.
     */
    public Response uploadBinary(String url, Map<String, String> headers, File file, String fileKey,
                                 int connectTimeout, int readTimeout, UploadProgressCallback progressCallback) {
        if (file == null || !file.isFile()) {
            return error(url, Code.Net_Error_FileNotFound, "file not found: " + file, null);
        }
        // The headers are copied so that the Content-Disposition added below does not change the
        // caller's map.
        Map<String, String> allHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        allHeaders.put("Content-Disposition", "attachment; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"");
        // An empty head and tail make the body exactly the file bytes.
        return send(url, allHeaders, "application/octet-stream", new byte[0], file, new byte[0], connectTimeout,
                readTimeout, progressCallback);
    }

    private Response send(String url, Map<String, String> headers, String contentType, byte[] head, File file,
                          byte[] tail, int connectTimeout, int readTimeout, UploadProgressCallback progressCallback) {
        // Uploads make one attempt with no failover and are traced with a single slice.
        long startTime = System.currentTimeMillis();
        NetworkSliceData slice = new NetworkSliceData();
        slice.method = NetMethod.POST.display;
        slice.url = url;
        HttpURLConnection conn = null;
        Response response;
        try {
            conn = openConnection(url, connectTimeout > 0 ? connectTimeout : Consts.CONNECT_TIMEOUT,
                    readTimeout > 0 ? readTimeout : Consts.READ_TIMEOUT);
            conn.setRequestMethod(NetMethod.POST.value);
            conn.setDoOutput(true);
            // Fixed-length streaming sends without buffering the whole body, but the bytes written
            // must add up to exactly total. A file that changes size during the upload makes the
            // write or close fail.
            long total = head.length + file.length() + tail.length;
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", contentType);
            // Caller headers are set after Content-Type with setRequestProperty, so a Content-Type
            // from the caller replaces the one built here.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(head);
            // Progress counts from the head size. Example: head 200, file 10000 and tail 40 give
            // total 10240. With 8192-byte reads, the callbacks report 8392 and then 10200, so the
            // last report falls short of total by the tail.
            long written = head.length;
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    written += len;
                    if (progressCallback != null) {
                        progressCallback.onProgress(written, total);
                    }
                }
            } finally {
                in.close();
            }
            out.write(tail);
            out.flush();
            out.close();
            response = readResponse(conn, url);
            slice.status_code = response.httpCode;
        } catch (FileNotFoundException e) {
            response = error(url, Code.Net_Error_FileNotFound, e.getMessage(), e);
        } catch (Throwable e) {
            Logger.logStackTrace(e);
            response = error(url, Code.convertExceptionCode(e), e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The slice is filled from the final response on both the success and the failure paths.
        slice.rawcode = response.code;
        slice.raw_msg = response.message;
        slice.elapsed_time = System.currentTimeMillis() - startTime;
        Logger.traceServerApi(slice);
        return response;
    }
}
