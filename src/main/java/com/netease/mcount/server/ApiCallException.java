/*
 * Single error type thrown by the server tasks. It carries only a message, and fromException logs
 * and converts any caught failure into it.
 */
package com.netease.mcount.server;

import com.netease.mcount.net.HttpFacade;
import com.netease.mcount.util.DebugLog;

/**
 * ClientLog服务调用异常类型，包含返回的失败信息
 *
 */
public final class ApiCallException extends Exception {

    private final String message;

    private ApiCallException(String detailMessage) {
        super(detailMessage);
        this.message = detailMessage;
    }

    public String getDetailMessage(){
        return message;
    }

    public static ApiCallException fromMessage(String message) {
        return new ApiCallException(message);
    }

    /**
     * An existing ApiCallException is logged and returned unchanged. An HttpException uses
     * getErrorMessage, because its getMessage holds only "Error Code: n". Any other exception
     * keeps getMessage, which can be null.
     */
    public static ApiCallException fromException(Exception e) {
        if(e instanceof ApiCallException) {
            ApiCallException ce = (ApiCallException)e;
            DebugLog.logError("ApiCallException: fetch resp failed: " + ce.getDetailMessage());
            return ce;
        } else if(e instanceof HttpFacade.HttpException) {
            HttpFacade.HttpException he = (HttpFacade.HttpException)e;
            DebugLog.logError("ApiCallException: fetch resp failed: " + he.getErrorMessage());
            return ApiCallException.fromMessage(he.getErrorMessage());
        } else {
            DebugLog.logError("ApiCallException: fetch resp failed: " + e.getMessage());
            return ApiCallException.fromMessage(e.getMessage());
        }
    }
}
