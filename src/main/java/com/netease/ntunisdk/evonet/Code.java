/*
 * Integer error codes for network failures, with convertExceptionCode mapping a thrown exception
 * to one of them. That method returns only 10, 11, 12, 13, 14, 16, 17, 18 or 22, so the other
 * constants come from elsewhere.
 */
package com.netease.ntunisdk.evonet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public class Code {
    public static final int Net_Error = 10;
    public static final int Net_Error_SSLException = 11;
    public static final int Net_Error_ConnectException = 12;
    public static final int Net_Error_UnsupportedEncodingException = 13;
    public static final int Net_Error_ProtocolException = 14;
    public static final int Net_Error_IllegalAccessError = 15;
    public static final int Net_Error_NullPointerException = 16;
    public static final int Net_Error_IOException = 17;
    public static final int Net_Error_IllegalStateException = 18;
    public static final int Net_Error_ClassCastExceptionException = 19;
    public static final int Net_Error_UnknownException = 20;
    public static final int Net_Error_UnsupportedMobileNetworkException = 21;
    public static final int Net_Error_SocketTimeoutException = 22;
    public static final int Net_Error_MaxRetry = 23;
    public static final int Net_Error_ReadTimeout = 24;
    public static final int Net_Error_FileNotFound = 30;
    public static final int Net_Error_GatewayError = 31;

    /**
     * Order matters: SSLException, ConnectException, UnsupportedEncodingException,
     * SocketTimeoutException and ProtocolException are all IOException subclasses, so each is
     * tested before the IOException branch; a SocketTimeoutException gives 22, not 17. A null
     * argument fails every instanceof test and gives 10.
     */
    public static int convertExceptionCode(Throwable e) {
        if (e instanceof SSLException) {
            return Net_Error_SSLException;
        } else if (e instanceof ConnectException) {
            return Net_Error_ConnectException;
        } else if (e instanceof UnsupportedEncodingException) {
            return Net_Error_UnsupportedEncodingException;
        } else if (e instanceof NullPointerException) {
            return Net_Error_NullPointerException;
        } else if (e instanceof SocketTimeoutException) {
            return Net_Error_SocketTimeoutException;
        } else if (e instanceof ProtocolException) {
            return Net_Error_ProtocolException;
        } else if (e instanceof IOException) {
            return Net_Error_IOException;
        } else if (e instanceof IllegalStateException) {
            return Net_Error_IllegalStateException;
        }
        return Net_Error;
    }
}
