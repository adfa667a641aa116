/*
 * Entry point for sending an HttpRequest. send makes one attempt through a new FetchUrlClient. On
 * a retryable HttpException it asks the client to switch DNS mode and, if the switch succeeds,
 * tries exactly once more. init sets the static context that every later client instance reads.
 */
package com.netease.mcount.net;

import android.content.Context;

import java.util.HashMap;

/**
 * http请求接口，会根据需要进行重试逻辑
 */
public abstract class HttpFacade {
    public static void init(Context context, final String key) {
        getClient().init(context, key);
    }

    public static final class HttpException extends Exception {
        private final int errorCode;
        private final String errorMessage;
        public HttpException(int errorCode, String errorMessage) {
            // getMessage carries only "Error Code: n"; the descriptive text is available through
            // getErrorMessage.
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isRetryable() {
            // Only code 11 stops a retry; every other code allows one.
            return 11 != errorCode;
        }
    }

    public static final class HttpResponse {
        public int code;
        public byte[] content;
        public HashMap headers;
    }

    public static HttpResponse send(HttpRequest request) throws HttpException {
        return sendWithRetry(request, true);
    }

    /**
     * @param request
     *            http请求数据
     * @param retryable
     *            是否需要处理重试逻辑，如果retryable为true，则遇到可重试的异常会切换DNS模式后继续重试，最多共两次。如果retryable为false，则遇到所有异常均不处理重试逻辑，直接按照原异常类型抛出
     */
    private static HttpResponse sendWithRetry(HttpRequest request, boolean retryable) throws HttpException {
        try {
            return getClient().request(request.method, request.url, request.headers, request.nameValuePairs, request.objectData, request.connectTimeout, request.readTimeout, request.resolveDns);
        } catch (HttpException e) {
            if(!retryable || !e.isRetryable()){
                throw e;
            }
            // The request URL is passed as the key argument. For example, a first failure with
            // code 12 triggers a switch; if the switch returns true, the second attempt runs with
            // retryable false, so its failure is thrown as is, allowing at most two attempts.
            if(getClient().switchDnsMode(request.url)) {
                return sendWithRetry(request, false);
            } else {
                throw e;
            }
        }
    }

    private static BaseHttpClient getClient() {
        // A new client is created on each call; the only state that carries over between instances
        // is BaseHttpClient's static context.
        return new FetchUrlClient();
    }
}
