/*
 * Shared request path for HTTP clients: request checks the host, may swap it for a resolved URL,
 * places parameters by method code, hands the finished URL and body to the subclass's doRequest,
 * and logs the exchange with its duration. Method 1 appends getParams to the query and
 * form-encodes postParams into a UTF-8 body; method 0 puts everything in the query with no body;
 * any other code fails with error 5. Subclasses supply doRequest, may override resolveHost, and
 * use buildError and fromSslException to turn transport failures into RequestException values.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpClientBase {

    /**
     * Implemented by subclasses to perform the actual transfer; resolveDnsResult is passed
     * through, possibly null, so the subclass can reuse the resolution made in request.
     */
    protected abstract HttpResponse doRequest(int method,
                                              String url,
                                              HashMap headers,
                                              byte[] body,
                                              ResolveDnsResult resolveDnsResult,
                                              int connectionTimeout,
                                              int soTimeout) throws HttpRequestHelper.RequestException;

    public HttpResponse request(int method,
                                String host,
                                HashMap headers,
                                ArrayList getParams,
                                ArrayList postParams,
                                int connectionTimeout,
                                int soTimeout) throws HttpRequestHelper.RequestException {

        // 校验有效的host
        if(TextUtils.isEmpty(host)){
            throw new HttpRequestHelper.RequestException(4, "the host is null!!!");
        }

        // 解析dns
        String url = host;
        // The base resolveHost returns null, so the host is used as given unless a subclass
        // overrides it.
        ResolveDnsResult resolveDnsResult = resolveHost(url);
        if(resolveDnsResult != null && !TextUtils.isEmpty(resolveDnsResult.url)) {
            url = resolveDnsResult.url;
        }

        // 构建url
        StringBuilder urlBuilder = new StringBuilder(url);

        byte[] bodyArray = null;
        // 根据请求方法设置参数
        if (method == 1) {
            if (getParams != null) {
                String getQueryString = ParamEncoder.buildQuery(getParams);
                if (!TextUtils.isEmpty(getQueryString)) {
                    // Uses & when the URL already has a query: base p?a=1 with query b=2 gives
                    // p?a=1&b=2, while base p gives p?b=2.
                    urlBuilder.append(url.contains("?")?"&":"?");
                    urlBuilder.append(getQueryString);
                }
            }
            // A null or empty postParams list leaves bodyArray null, so no body is sent.
            if (postParams != null && postParams.size() > 0) {
                try {
                    bodyArray = encodeBody(postParams, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new HttpRequestHelper.RequestException(1, e.getMessage());
                }
            }
        }
        else if (method == 0) {
            if (postParams == null) {
                postParams = new ArrayList();
            }
            if (getParams != null) {
                // This adds the get parameters to the caller's own postParams list when one was
                // passed in, and the post parameters come first in the query.
                postParams.addAll(getParams);
            }
            String queryString = ParamEncoder.buildQuery(postParams);
            if (!TextUtils.isEmpty(queryString)) {
                urlBuilder.append(url.contains("?")? "&":"?");
                urlBuilder.append(queryString);
            }
        }
        else {
            throw new HttpRequestHelper.RequestException(5, method + " is not a valid request method");
        }

        long timeStart = System.currentTimeMillis();
        String finalUrl = urlBuilder.toString();
        HttpResponse response = doRequest(method, finalUrl, headers, bodyArray, resolveDnsResult, connectionTimeout, soTimeout);

        StringBuilder sbLog = new StringBuilder();
        sbLog.append(finalUrl);
        if (finalUrl.contains("?")) {
            // The body is shown in the log as if it were extra query parameters; it is not added
            // to the URL that was requested.
            sbLog.append(bodyArray != null ? "&" + new String(bodyArray) : "");
        }
        else {
            sbLog.append(bodyArray != null ? "?" + new String(bodyArray) : "");
        }
        sbLog.append(" \n ").append(response.code).append(" : ").append(new String(response.body)).append("\n")
                .append("cost:" + (System.currentTimeMillis()-timeStart));
        Logger2.debug(sbLog.toString());
        return response;
    }

    // 构造错误
    protected HttpRequestHelper.RequestException buildError(Exception e) {
        // The error type depends on current connectivity rather than on e: 6 while a network is
        // available, 8 otherwise.
        int errType = ParamEncoder.isNetworkAvailable() ? 6 : 8;
        return new HttpRequestHelper.RequestException(errType, e.getMessage());
    }

    /**
     * A TLS failure: 8 when the certificate is out of its dates, 6 for any other certificate or
     * handshake failure.
     */
    protected HttpRequestHelper.RequestException fromSslException(javax.net.ssl.SSLException e) {
        // Walks e and each nested cause, so a date failure wrapped inside other exceptions still
        // gives 8; the message is always e's own.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof java.security.cert.CertificateExpiredException
                    || t instanceof java.security.cert.CertificateNotYetValidException) {
                return new HttpRequestHelper.RequestException(8, e.getMessage());
            }
        }
        return new HttpRequestHelper.RequestException(6, e.getMessage());
    }

    protected ResolveDnsResult resolveHost(String host){
        return null;
    }

    // 转码
    private byte[] encodeBody(ArrayList nameValues, String code) throws UnsupportedEncodingException {
        String postBodyString = ParamEncoder.encodeParams(nameValues, code);
        // Encodes with the same charset the parameters were escaped with; an unknown charset name
        // surfaces in request as error 1.
        return postBodyString.getBytes(code);
    }

}
