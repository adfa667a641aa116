/*
 * Sends HTTP requests through whichever client is available. createClient prefers
 * CommonNetTransport when CommonNetGate reports ready; otherwise, or if that check throws, it
 * falls back to HttpUrlClient. HttpMethod2 maps integer method codes to verb names, and
 * RequestException carries an error code for failed requests.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发送HTTP请求的辅助类
 */
public abstract class HttpRequestHelper {
    /**
     * 发送HTTP请求，并返回响应体
     *
     * @param method            请求方法
     * @return 如果成功, 返回响应体
     * @throws RequestException 如果失败
     */
    public static HttpResponse request(int method, String url, HashMap headers, ArrayList params, ArrayList binaryParams,
                                       int connectTimeout, int socketTimeout) throws RequestException {
        // A new client is built for every call, so a change in CommonNetGate readiness takes
        // effect on the next request.
        return createClient().request(method, url, headers, params, binaryParams, connectTimeout, socketTimeout);
    }

    /**
     * 根据当前环境创建HTTP
     *
     * @return HttpClientBase的实例
     */
    private static HttpClientBase createClient() {
        try {
            if (CommonNetGate.isReady()) {
                return new CommonNetTransport();
            } else {
                return new HttpUrlClient();
            }
        } catch (Throwable t) {
            return new HttpUrlClient();
        }
    }

    /**
     * 辅助类，获取HTTP方法的文本形式
     */
    public static abstract class HttpMethod2 {
        public static String toMethodName(int method) {
            // Codes 1, 2 and 3 map to POST, PUT and DELETE; 0 or any other value gives GET.
            switch (method) {
                case 1:
                    return "POST";
                case 2:
                    return "PUT";
                case 3:
                    return "DELETE";
                default:
                    return "GET";
            }
        }
    }

    /**
     * 当请求失败时，该异常对象描述失败的原因
     */
    public static final class RequestException extends Exception {
        private final int errorCode;
        private final String errorMessage;

        public RequestException(int errorCode, String error) {
            // The exception message holds only the code, e.g. "Error Code: 404"; the text passed
            // in is stored separately in errorMessage.
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.errorMessage = error;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }


}
