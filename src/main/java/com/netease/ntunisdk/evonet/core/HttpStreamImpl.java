/*
 * Opens a streaming HTTP connection and, on an exception or an HTTP code that DomainManager flags
 * for failover, changes how the URL is reached and tries again. The public connectStream times a
 * whole call, retries included, and reports it; the private one makes one attempt and hands
 * failures to handleFailoverStrategyStream. That handler moves the DomainInfo between IP direct,
 * fallback domain, fallback IP and local DNS states, then re-enters through retryConnectStream
 * with retryCount raised by one. One DomainInfo object travels through all retries, so wrapperUrl
 * and wrapperConnection see the state just set. State switches run in blocks synchronized on this
 * instance.
 */
package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Code;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.StreamResponse;
import com.netease.ntunisdk.evonet.base.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Stream API 实现
 * 
 * <p>失败时按 Domain → IP → Fallback → IP → Local DNS 进行容灾切换。</p>
 */
public class HttpStreamImpl {

    /** 最大重试次数 */
    private static final int MAX_RETRY_COUNT = 10;
    
    /**
     * Every attempt, retries included, opens its HttpURLConnection through this object.
     */
    private final HttpImpl httpImpl;
    
    public HttpStreamImpl(HttpImpl httpImpl) {
        this.httpImpl = httpImpl;
    }
    
    /**
     * 建立流式连接（公开接口，带耗时自动统计）
     * 
     * @param method 请求方法
     * @param url 请求 URL
     * @param headers 请求头
     * @param body 请求体
     * @param connectTimeout 连接超时（毫秒）
     * @param readTimeout 读取超时（毫秒）
     * @param followRedirects 是否自动跟随重定向
     * @return StreamResponse 流式响应
     */
    public StreamResponse connectStream(NetMethod method, String url, 
                                        Map<String, String> headers,
                                        byte[] body, int connectTimeout, int readTimeout,
                                        boolean followRedirects) {
        // Timing starts before the first attempt, so costTime covers every failover retry made by
        // the private overload, not only the final connection.
        long startTime = System.currentTimeMillis();
        // A null DomainInfo makes the first attempt look one up from SDKContext, and retryCount 0
        // enables the one-time IP lookup in handleFailoverStrategyStream.
        StreamResponse response = connectStream(method, url, null, headers, body, 
                                                connectTimeout, readTimeout, followRedirects, 0);
        // 统计 Stream 请求耗时
        long costTime = System.currentTimeMillis() - startTime;
        // Reporting runs after the response is built, and traceServerApi swallows its own errors,
        // so a failed report never replaces the response returned here.
        traceServerApi(method, url, response, costTime);
        return response;
    }
    
    /**
     * 上报 Stream 请求结果与耗时
     */
    private void traceServerApi(NetMethod method, String url, StreamResponse response, long costTime) {
        // Catching Throwable keeps any failure in building or sending the report from reaching the
        // caller of connectStream.
        try {
            NetworkSliceData data = new NetworkSliceData();
            data.method = method == null ? null : method.display;
            data.url = url;
            data.queueName = "";
            // A null response or a negative httpCode is reported as 0; a 503 is reported as 503, a
            // value such as -1 as 0.
            data.status_code = response != null && response.httpCode >= 0 ? response.httpCode : 0;
            // Code 31 is what the failover-code path sets, so such responses report rawcode 0 next
            // to their real status; a 503 carrying code 31 gives status_code 503 and rawcode 0.
            int rawCode = response == null || response.code == 31 ? 0 : response.code;
            data.rawcode = rawCode;
            String rawMsg = response == null ? null : response.message;
            data.raw_msg = rawMsg;
            
            Logger.traceServerApiFinal(data, 1, costTime, data.status_code, rawCode, rawMsg);
        } catch (Throwable e) {
            Logger.logStackTrace(e);
        }
    }
    
    /**
     * 建立流式连接（内部实现）
     * 
     * @param method 请求方法
     * @param url 请求 URL
     * @param headers 请求头
     * @param body 请求体
     * @param connectTimeout 连接超时（毫秒）
     * @param readTimeout 读取超时（毫秒）
     * @param followRedirects 是否自动跟随重定向
     * @param retryCount 重试序号（0 = 第一次尝试）
     * @return StreamResponse 流式响应
     */
    private StreamResponse connectStream(NetMethod method, String url, 
                                        DomainInfo domainInfo, Map<String, String> headers,
                                        byte[] body, int connectTimeout, int readTimeout,
                                        boolean followRedirects, int retryCount) {
        // 检查最大重试次数
        if (retryCount >= MAX_RETRY_COUNT) {
            // Each retry adds one to retryCount, so calls with 0 through 9 open connections, at
            // most ten attempts; the call that reaches 10 returns error 20 without opening
            // anything, and the failover step that made that retry receives it as its result.
            Logger.w(String.format("[流式容灾结束] 达到最大重试次数: %d (URL: %s)", MAX_RETRY_COUNT, url));
            return StreamResponse.error(20, 
                "Max retry count reached", null);
        }
        
        // 验证并修正超时参数
        if (connectTimeout <= 0) {
            // Zero or negative timeouts fall back to 5000 ms each; connectTimeout 0 and
            // readTimeout 3000 become 5000 and 3000.
            connectTimeout = 5000;
        }
        if (readTimeout <= 0) {
            readTimeout = 5000;
        }
        
        // 获取 DomainInfo（首次请求时获取，重试时复用）
        DomainInfo info = domainInfo;
        // Retries pass in the DomainInfo the failover step just switched; only the first attempt
        // asks SDKContext, which may give null, and a null info is later replaced by
        // handleFailoverStrategyStream creating one.
        if (info == null) {
            info = SDKContext.getInstance().getDomainInfo(url);
        }
        
        // 实际请求地址，获取失败或为空时使用原 URL
        String requestUrl = url;
        // Declared outside the try so every catch branch can disconnect it and log its Host
        // header; it stays null if opening the connection throws.
        HttpURLConnection conn = null;
        try {
            // 1. 替换为实际请求地址
            String wrappedUrl = DomainManager.getInstance().wrapperUrl(url, info);
            // An empty result from wrapperUrl leaves the original url in use; otherwise the
            // rewritten address follows the current state of info.
            if (!TextUtils.isEmpty(wrappedUrl)) {
                requestUrl = wrappedUrl;
            }
            Logger.d(String.format("stream request: %s (重试: %d, 状态: %s)",
                requestUrl, retryCount, info != null ? info.getStatusName() : "null"));
            
            // 2. 创建 HttpURLConnection
            conn = httpImpl.openConnection(requestUrl, connectTimeout, readTimeout);
            
            // 3. 设置请求方法
            conn.setInstanceFollowRedirects(followRedirects);
            // method must be non-null here; a null method throws inside the try and ends in the
            // generic Exception branch with code 20.
            conn.setRequestMethod(method.value);
            
            // 4. 由 DomainManager 设置连接相关请求头
            DomainManager.getInstance().wrapperConnection(requestUrl, conn, info);

        // Logged after wrapperConnection so any Host header it set is visible before the caller's
        // headers are added.
        Logger.d(new StringBuilder("stream diagnostic before headers: url=")
            .append(requestUrl)
            .append(", method=")
            .append(method.value)
            .append(", retryCount=")
            .append(retryCount)
            .append(", followRedirects=")
            .append(followRedirects)
            .append(", domain=")
            .append(info != null ? info.getDomain() : "null")
            .append(", status=")
            .append(info != null ? info.getStatusName() : "null")
            .append(", activeIp=")
            .append(info != null ? info.getCurrentActiveIp() : "null")
            .append(", fallback=")
            .append(info != null ? info.getCurrentFallbackDomain() : "null")
            .append(", Host=")
            .append(conn.getRequestProperty("host"))
            .toString());
            
            // 5. 添加请求头
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    // addRequestProperty appends rather than replaces, so a caller header with the
                    // same name as one set by wrapperConnection adds a second value instead of
                    // overriding it.
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
            
            Logger.d(new StringBuilder("stream diagnostic after headers: url=")
                .append(requestUrl)
                .append(", headerKeys=")
                .append(headers != null ? headers.keySet() : "null")
                .append(", Host=")
                .append(conn.getRequestProperty("host"))
                .append(", User-Agent=")
                .append(conn.getRequestProperty("User-Agent"))
                .append(", Referer=")
                .append(conn.getRequestProperty("Referer"))
                .append(", Accept=")
                .append(conn.getRequestProperty("Accept"))
                .append(", Range=")
                .append(conn.getRequestProperty("Range"))
                .toString());
            
            // 6. 设置请求体（如果有）
            if (body != null && body.length > 0) {
                // Output is enabled only for a non-empty body; a null or zero-length body sends no
                // request body.
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
                conn.getOutputStream().flush();
            }
            
            // 7. 返回流式响应（不立即读取 body）
            StreamResponse response;
            Logger.d("stream diagnostic before response: url=" + requestUrl
                + ", Host=" + conn.getRequestProperty("host")
                + ", contentEncoding=" + conn.getRequestProperty("Accept-Encoding")
                + ", connection=" + conn.getRequestProperty("Connection"));
            // getResponseCode sends the request and waits for the status line, so most connection
            // and timeout exceptions surface here into the catch branches below; the body itself
            // is not read.
            response = new StreamResponse(conn);
            response.httpCode = conn.getResponseCode();
            response.contentType = conn.getContentType();
            response.headers = conn.getHeaderFields();
            Logger.d(new StringBuilder("stream diagnostic response metadata: url=")
                .append(requestUrl)
                .append(", httpCode=")
                .append(response.httpCode)
                .append(", contentType=")
                .append(response.contentType)
                .append(", contentLength=")
                .append(conn.getContentLength())
                .append(", responseHeaders=")
                .append(response.headers)
                .toString());
            // Code 0 marks a completed exchange whatever the HTTP status; only the failover-code
            // path below changes it.
            response.code = 0;
            try {
                // A failed status message read is ignored so an otherwise usable response is still
                // returned, with message left unset.
                response.message = conn.getResponseMessage();
            } catch (IOException e) {
                // Ignore
            }
            
            // 8. 命中容灾 HTTP 码时标记 IP 失败并尝试容灾
            if (DomainManager.getInstance().isFailoverHttpCode(url, response.httpCode)) {
                // The trigger check is keyed by the original url rather than the rewritten
                // requestUrl, whatever route this attempt took.
                Logger.i(String.format("[流式容灾-5xx] HTTP %d 命中容灾触发码 (URL: %s)", 
                    response.httpCode, requestUrl));
                // This marked response is what the caller gets if failover yields nothing usable,
                // and traceServerApi reports it with rawcode 0.
                response.code = 31;
    
                // 标记当前 IP 访问失败
                DomainManager.getInstance().onIpAccessFailure(info);
                
                try {
                    // The retry runs while conn is still open, so this response can still be
                    // returned with its body if failover does not help.
                    StreamResponse failoverResponse = handleFailoverStrategyStream(method, url, info, headers, body, 
                                                       connectTimeout, readTimeout, followRedirects, retryCount);
                    // A failover result counts only when non-null with a non-zero httpCode;
                    // otherwise this attempt's still-open response is returned.
                    if (failoverResponse != null && failoverResponse.httpCode != 0) {
                        // The current connection is closed only when the failover response
                        // replaces it; otherwise its body stream goes to the caller.
                        disconnectQuietly(conn);
                        return failoverResponse;
                    }
                } catch (Throwable t) {
                    Logger.logStackTrace(t);
                }
                
                // 容灾未得到有效响应时，返回当前响应
                try {
                    try {
                        // For codes of 400 and above getInputStream throws IOException, so the
                        // error stream is used; any other failure leaves bodyStream unset and the
                        // response is still returned.
                        response.bodyStream = conn.getInputStream();
                    } catch (IOException e) {
                        response.bodyStream = conn.getErrorStream();
                    }
                } catch (Throwable t) {
                    Logger.w("stream read 5xx body failed: " + t.getMessage());
                }
                return response;
            }
            
            // 9. 根据 httpCode 获取 body_stream
            // HTTP 错误时读取 error stream
            if (response.httpCode >= 400) {
                // Codes from 400 up are read from the error stream, which can be null when the
                // server sent no body; lower codes use the normal input stream.
                response.bodyStream = conn.getErrorStream();
            } else {
                response.bodyStream = conn.getInputStream();
            }
            
            // 10. 返回成功响应
            return response;
        } catch (SocketTimeoutException e) {
            // The subclass catches sit before IOException because SocketTimeoutException,
            // SSLException and ConnectException are all IOExceptions; moving them below would send
            // them to the code 17 branch. The branches differ only in the code returned when
            // failover gives nothing, here 22.
            return handleStreamException(
                e,
                22,
                method,
                url,
                info,
                headers,
                body,
                connectTimeout,
                readTimeout,
                followRedirects,
                retryCount,
                conn
            );
        } catch (SSLException e) {
            return handleStreamException(
                e,
                11,
                method,
                url,
                info,
                headers,
                body,
                connectTimeout,
                readTimeout,
                followRedirects,
                retryCount,
                conn
            );
        } catch (ConnectException e) {
            return handleStreamException(
                e,
                12,
                method,
                url,
                info,
                headers,
                body,
                connectTimeout,
                readTimeout,
                followRedirects,
                retryCount,
                conn
            );
        } catch (IOException e) {
            // Only the plain IOException branch logs the full route state, original and rewritten
            // URLs and Host header included, before handing off like the others.
            Logger.w(new StringBuilder("stream IOException diagnostic: originalUrl=")
                .append(url)
                .append(", requestUrl=")
                .append(requestUrl)
                .append(", method=")
                .append(method != null ? method.value : "null")
                .append(", retryCount=")
                .append(retryCount)
                .append(", domain=")
                .append(info != null ? info.getDomain() : "null")
                .append(", status=")
                .append(info != null ? info.getStatusName() : "null")
                .append(", activeIp=")
                .append(info != null ? info.getCurrentActiveIp() : "null")
                .append(", fallback=")
                .append(info != null ? info.getCurrentFallbackDomain() : "null")
                .append(", Host=")
                .append(conn != null ? conn.getRequestProperty("host") : "null")
                .append(", error=")
                .append(e)
                .toString());
            return handleStreamException(
                e,
                17,
                method,
                url,
                info,
                headers,
                body,
                connectTimeout,
                readTimeout,
                followRedirects,
                retryCount,
                conn
            );
        } catch (Exception e) {
            // Any other exception, such as a runtime error during connection setup, is mapped to
            // code 20.
            return handleStreamException(
                e,
                20,
                method,
                url,
                info,
                headers,
                body,
                connectTimeout,
                readTimeout,
                followRedirects,
                retryCount,
                conn
            );
        }
    }

    /**
     * Shared failure path for every exception branch: whether failover runs is decided by a code
     * derived from the exception itself, while streamCode is returned only when failover is
     * skipped or yields null.
     */
    private StreamResponse handleStreamException(
            Throwable e,
            int streamCode,
            NetMethod method,
            String url,
            DomainInfo info,
            Map<String, String> headers,
            byte[] body,
            int connectTimeout,
            int readTimeout,
            boolean followRedirects,
            int retryCount,
            HttpURLConnection conn) {
        Logger.logStackTrace(e);
        int failoverCode = Code.convertExceptionCode(e);
        Logger.d("stream connectStream failed, streamCode=" + streamCode + ", failoverCode=" + failoverCode);
        // Called for every exception type; what counts as a host verify failure is decided inside
        // HttpImpl.
        HttpImpl.reportHostVerifyFailure(e, url);
        // The failed connection is closed before any retry, so each retry opens its own connection
        // and this one is not left open.
        disconnectQuietly(conn);
        if (DomainManager.getInstance().checkNeedHandleFailover(failoverCode)) {
            Logger.d("stream start handleFailoverStrategy");
            StreamResponse failoverResponse = handleFailoverStrategyStream(method, url, info, headers, body,
                    connectTimeout, readTimeout, followRedirects, retryCount);
            // Unlike the HTTP-code path, any non-null failover result is accepted here, including
            // an error from a later attempt such as the retry cap's code 20.
            if (failoverResponse != null) {
                return failoverResponse;
            }
        }
        // When failover returns null, for example after switching to an IP or local DNS without
        // retrying, the caller gets this attempt's code, such as 22 for a timeout.
        return StreamResponse.error(streamCode, e.getMessage(), e);
    }

    /**
     * Disconnect errors are discarded so cleanup never masks the result being returned; a null
     * conn is skipped.
     */
    private void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Synchronized on this instance so concurrent failing calls do not run the server list fetch,
     * fallback lookup and speed test at once. Both branches look up fallback domains; the speed
     * test is added only when info supports it, after that lookup.
     */
    private synchronized void fetchFallbackAndSpeedTest(DomainInfo info) {
        DomainManager.getInstance().fetchServerList();
        if (info.supportSpeedTest()) {
            DomainManager.getInstance().lookupFallbackAccDomain(info, null);
            SpeedTestManager.getInstance().performSpeedTest(info);
        } else {
            DomainManager.getInstance().lookupFallbackAccDomain(info, null);
        }
    }

    /**
     * Passes the same info so the next attempt uses the state just switched, and adds one to
     * retryCount, which bounds the recursion through connectStream and the failover handlers.
     */
    private StreamResponse retryConnectStream(NetMethod method, String url, DomainInfo info,
            Map<String, String> headers, byte[] body, int connectTimeout, int readTimeout,
            boolean followRedirects, int retryCount) {
        return connectStream(method, url, info, headers, body, connectTimeout, readTimeout, followRedirects, retryCount + 1);
    }

    /**
     * Returns the response of a retried attempt, or null when no retry was made, leaving the
     * caller to return its own response or error. Trace: a timeout on the first attempt with info
     * in domain state reaches the retryCount < 1 branch; if lookupIps succeeds and
     * switchToFirstIpDirect returns true, the retry runs with retryCount 1 against the first IP.
     */
    private StreamResponse handleFailoverStrategyStream(NetMethod method, String url,
            DomainInfo domainInfo, Map<String, String> headers, byte[] body,
            int connectTimeout, int readTimeout, boolean followRedirects, int retryCount) {
        // 流式访问失败处理策略：Domain → IP → Fallback → IP → LOCAL DNS
        
        // 获取或创建 DomainInfo（如果 domainInfo 为 null，说明是首次失败）
        DomainInfo newDomainInfo = domainInfo;
        if (newDomainInfo == null) {
            // 步骤1.1: 初次失败，创建 DomainInfo 并查询 IP
            Logger.i(String.format("[流式容灾-步骤1] 初次失败，创建 DomainInfo (URL: %s)", url));
            // A null info means the first attempt ran without one; the DomainInfo created here is
            // the object used for every later retry of this call.
            newDomainInfo = SDKContext.getInstance().getOrCreateDomain(url);
            
            // 如果查到 IP 并切换到 IP 直连，直接重试
            if (DomainManager.getInstance().lookupIps(url) && newDomainInfo.switchToFirstIpDirect()) {
                Logger.i(String.format("[流式容灾-步骤1] 切换到 IP 直连 (域名: %s, IP: %s)", 
                    newDomainInfo.getDomain(), newDomainInfo.getCurrentActiveIp()));
                return retryConnectStream(method, url, newDomainInfo, headers, body, 
                    connectTimeout, readTimeout, followRedirects, retryCount);
            }
            
            // 无 IP 可用，获取服务器列表和 fallback 域名
            Logger.i(String.format("[流式容灾-步骤1] 无可用 IP，等待 Fallback (域名: %s)", 
                newDomainInfo.getDomain()));
            fetchFallbackAndSpeedTest(newDomainInfo);
            
            // 尝试 fallback 或 IP
            return tryFallbackOrBestIpStream(method, url, newDomainInfo, headers, body, 
                connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        // 检查是否是第一次失败
        if (retryCount < 1) {
            // 第一次失败：查询 IP，没有获取到 ip 信息时会走到步骤 2
            boolean lookupSuccess = DomainManager.getInstance().lookupIps(url);
            // This extra IP lookup is tried only on the first attempt, retryCount 0; later
            // failures go straight to the state-based steps below.
            if (lookupSuccess && newDomainInfo.switchToFirstIpDirect()) {
                // 成功获取到 IP，使用 IP 直连重试
                Logger.i(String.format("[流式容灾-步骤1] 切换到最佳IP (域名: %s, IP: %s)", 
                    newDomainInfo.getDomain(), newDomainInfo.getCurrentActiveIp()));
                return retryConnectStream(method, url, newDomainInfo, headers, body, 
                    connectTimeout, readTimeout, followRedirects, retryCount);
            }
        }
        
        // 【步骤2】根据当前状态进行不同处理
        
        // 步骤2.1: 如果当前是 IP 状态，切换到 fallback
        if (newDomainInfo.isIpMode()) {
            // An IP-direct failure marks the IP failed, refreshes fallback data, then moves to a
            // fallback domain, or to an IP or local DNS when none is left.
            Logger.i(String.format("[流式容灾-步骤2] IP 直连失败 (域名: %s, IP: %s)", 
                newDomainInfo.getDomain(), newDomainInfo.getCurrentActiveIp()));
            // 标记当前 IP 访问失败
            DomainManager.getInstance().onIpAccessFailure(newDomainInfo);
            // 获取 fallback 并进行测速
            fetchFallbackAndSpeedTest(newDomainInfo);
            // 尝试 fallback 或 IP
            return tryFallbackOrBestIpStream(method, url, newDomainInfo, headers, body, 
                connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        // 步骤2.2: 如果当前是 fallback 状态，处理 fallback 失败
        if (newDomainInfo.isFallbackDomain()) {
            // Fallback failures go through the sub-stage steps in handleFallbackFailureStream
            // instead of repeating the IP lookup.
            Logger.i(String.format("[流式容灾-步骤3] Fallback 失败 (域名: %s, Fallback: %s)", 
                newDomainInfo.getDomain(), newDomainInfo.getCurrentFallbackDomain()));
            return handleFallbackFailureStream(method, url, newDomainInfo, headers, body, 
                connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        // 步骤2.3: 如果当前是 DOMAIN 状态，拉取服务器列表
        try {
            // In plain domain state there is nothing to switch to on this call; the server list is
            // refreshed and any failure is only logged, so null still reaches the caller.
            DomainManager.getInstance().fetchServerList();
        } catch (Throwable e) {
            Logger.logStackTrace(e);
        }
        
        // 返回 null，由调用方返回错误响应
        return null;
    }
    
    /**
     * 尝试切换到 fallback 域名并重试；没有可用 fallback 时切换到 IP，
     * IP 也不可用时切换到 Local DNS。
     */
    private StreamResponse tryFallbackOrBestIpStream(NetMethod method, String url,
            DomainInfo domainInfo, Map<String, String> headers, byte[] body,
            int connectTimeout, int readTimeout, boolean followRedirects, int retryCount) {
        
        // 步骤2.1: 尝试下一个 fallback domain
        boolean switched;
        // The check and the switch run under one lock so they form one step relative to other
        // calls on this instance; the retry itself runs after the lock is released.
        synchronized (this) {
            switched = domainInfo.hasMoreFallbackDomains() && domainInfo.switchToFallbackDomain();
        }
        if (switched) {
            Logger.i("[流式容灾-步骤2] 切换到 Fallback 成功: " + domainInfo.getCurrentFallbackDomain());
            return retryConnectStream(method, url, domainInfo, headers, body, connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        synchronized (this) {
            // 步骤2.3: fallback 不可用，切换到 IP
            Logger.i("[流式容灾-步骤3] 无可用 Fallback, 准备切换到 IP 直连");
            
            // 尝试切换到 IP（使用缓存的 IP 列表）
            if (domainInfo.hasValidIp()) {
                if (domainInfo.switchToIpDirect()) {
                    Logger.i("[流式容灾-步骤4] 切换到 IP，连接结束");
                    // Returning null ends this call without retrying; the IP switch only changes
                    // info, and the caller returns its own error or response.
                    return null;
                }
            }
            
            // IP 也不可用，最后切换到 LOCAL DNS
            Logger.i("[流式容灾-步骤4] 无可用 IP，切换到 Local DNS");
            // Reached both when no valid IP exists and when switchToIpDirect returns false.
            domainInfo.switchToLocalDns();
            
            Logger.i("[流式容灾结束] 降级到 Local DNS");
            return null;
        }
    }
    
    /**
     * 处理 fallback domain 失败：步骤 3.1 尝试 fallback ip，步骤 3.2 切换下一个 fallback，3.3 切到 best ip，3.4 切到 local dns
     */
    private StreamResponse handleFallbackFailureStream(NetMethod method, String url,
            DomainInfo domainInfo, Map<String, String> headers, byte[] body,
            int connectTimeout, int readTimeout, boolean followRedirects, int retryCount) {
        
        DomainInfo.FailoverState state = domainInfo.getFailoverState();
        // Sub-stage FALLBACK means the fallback domain itself was used, FALLBACK_IP means its IPs
        // were tried; any other value returns null without switching.
        int subStage = state.getCurrentSubStage();
        
        // 步骤3.1: 当前是 fallback domain 阶段，查询 fallback domain 的 IP
        if (subStage == DomainInfo.FailoverState.SUB_STAGE_FALLBACK) {
            Logger.i(String.format("[流式容灾-步骤3.1] fallback domain 失败，创建 fallback DomainInfo (URL: %s)", url));
            
            String fallbackDomain = domainInfo.getCurrentFallbackDomain();
            if (!TextUtils.isEmpty(fallbackDomain)) {
                // The lookup is for the fallback host, not the original url; on success the
                // sub-stage moves to FALLBACK_IP before the retry, so a second failure skips this
                // lookup and goes on to the next fallback.
                boolean lookupSuccess = DomainManager.getInstance().lookupIps(fallbackDomain);
                if (lookupSuccess) {
                    // 成功获取到 IP
                    state.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP);
                    Logger.i("[流式容灾-步骤3.1] 重试 IP");
                    return retryConnectStream(method, url, domainInfo, headers, body, 
                        connectTimeout, readTimeout, followRedirects, retryCount);
                }
            }
            // 无可用 IP，进入 3.2 直接切换 fallback
            Logger.i("[流式容灾-步骤3.2] fallback domain 无可用 IP，准备切到下一个 Fallback domain");
        } else if (subStage != DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP) {
            return null;
        }
        
        // 步骤3.2: 切换到下一个 fallback
        boolean switched;
        // Switching, advancing with nextFallbackDomain and resetting the sub-stage to FALLBACK run
        // under one lock so they form one step relative to other calls on this instance.
        synchronized (this) {
            switched = domainInfo.hasMoreFallbackDomains();
            if (switched) {
                domainInfo.switchToFallbackDomain();
                domainInfo.nextFallbackDomain();
                state.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK);
            }
        }
        // Example: fallback A fails, its IP lookup fails, and a second fallback exists, so the
        // retry goes there with sub-stage FALLBACK; if that fails too, step 3.1 runs again for it.
        if (switched) {
            Logger.i("[流式容灾-步骤3.2] 下一个 Fallback:" + domainInfo.getCurrentFallbackDomain());
            
            // 重新尝试
            return retryConnectStream(method, url, domainInfo, headers, body, connectTimeout, readTimeout, followRedirects, retryCount);
        }
        
        synchronized (this) {
            // 步骤3.3: fallback 不可用，切换到 best IP
            if (domainInfo.hasValidIp()) {
                // Like the other IP and local DNS switches, this one makes no retry in the current
                // call, so null is returned and the caller's own result stands.
                if (domainInfo.switchToBestIpDirect()) {
                    Logger.i("[流式容灾-步骤3.3] 有可用 IP，切换到 Best IP，连接结束");
                    return null;
                }
            }
            
            // 步骤3.4: IP 也不可用，最后切换到 LOCAL DNS
            Logger.i("[流式容灾-步骤3.4] 无可用 IP，切换到 LOCAL DNS，连接结束");
            // Reached when no valid IP exists or switchToBestIpDirect returns false; the call ends
            // and the caller's error stands.
            domainInfo.switchToLocalDns();
            return null;
        }
    }
}
