/*
 * Carries the result of a streamed HTTP request: the status, an error code and message, headers
 * and an open body stream tied to the connection that produced it. The caller reads bodyStream and
 * must then call close, which closes the stream and disconnects. error builds a response with no
 * connection, for failures that happen before any connection exists.
 */
package com.netease.ntunisdk.evonet;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class StreamResponse implements Closeable {

    private HttpURLConnection connection;

    // constants
    public static final int CODE_OK = 0;
    public static final int CODE_SSL_ERROR = 11;
    public static final int CODE_CONNECT_FAILED = 12;
    public static final int CODE_IO_ERROR = 17;
    public static final int CODE_UNKNOWN_ERROR = 20;
    public static final int CODE_CONNECT_TIMEOUT = 22;
    public static final int CODE_READ_TIMEOUT = 24;
    public static final int CODE_GATEWAY_ERROR = 31;

    // return param
    public int httpCode = -1;   // http status code
    public int code = StreamResponse.CODE_OK;            // error code
    public String message = null;          // error message
    public Throwable throwable = null;     // 异常信息

    public Map<String, List<String>> headers;

    // header
    public String contentType;    // 响应Content-Type

    // body
    public InputStream bodyStream;

    public StreamResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Leaves httpCode at -1 and bodyStream null, so close on the result does nothing.
     */
    public static StreamResponse error(int code, String message, Throwable throwable) {
        StreamResponse streamResponse = new StreamResponse(null);
        streamResponse.code = code;
        streamResponse.message = message;
        streamResponse.throwable = throwable;
        return streamResponse;
    }

    @Override
    public void close() {
        if (bodyStream != null) {
            try {
                bodyStream.close();
            } catch (Exception e) {
                // IGNORE exception
            }
            bodyStream = null;
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // IGNORE exception
            }
            connection = null;
        }
    }

}
