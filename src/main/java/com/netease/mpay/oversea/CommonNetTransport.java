/*
 * Carries out HttpClientBase requests through the CommonNet client. The int method is mapped to a
 * NetMethod, the call runs with the given timeouts, and the reply becomes an HttpResponse with a
 * non-null body and one value per header. Each outcome is logged to the tracker: success with its
 * HTTP code, failure with -8 plus a tracker error code. Every failure becomes a RequestException
 * whose code comes from the exception type, and it is rethrown without a checked declaration.
 */
package com.netease.mpay.oversea;

import android.os.SystemClock;

import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transport implementation backed by {@link CommonNet}.
 */
public class CommonNetTransport extends HttpClientBase {

    @Override
    protected HttpResponse doRequest(int method, String url, HashMap headers, byte[] body,
                                     ResolveDnsResult dnsResult, int connectTimeoutMs,
                                     int readTimeoutMs) {
        try {
            // The start time is taken before the call, so the tracker records the elapsed time for
            // both success and failure.
            long startTime = SystemClock.elapsedRealtime();
            try {
                Response response = CommonNet.getInstance().http(
                        toNetMethod(method),
                        url,
                        headers,
                        body,
                        new NetConfig(connectTimeoutMs, readTimeoutMs));
                if (response == null) {
                    throw buildError(url, startTime, method,
                            new IOException("CommonNet returned no response."));
                }
                // An httpCode of -1 with no throwable also counts as a failure and is wrapped in
                // an IOException.
                if (response.throwable != null || response.httpCode == -1) {
                    Throwable cause = response.throwable != null ? response.throwable
                            : new IOException("Could not retrieve response code from CommonNet.");
                    throw buildError(url, startTime, method, cause);
                }
                HttpResponse httpResponse = new HttpResponse();
                httpResponse.code = response.httpCode;
                httpResponse.body = response.httpBodyBytes == null ? new byte[0] : response.httpBodyBytes;
                httpResponse.headers = flattenHeaders(response.headers);
                OverseaTracker.getInstance().logServerApi(url, startTime, httpResponse.code, 0,
                        HttpRequestHelper.HttpMethod2.toMethodName(method), false, "commonnet", 0);
                return httpResponse;
            } catch (HttpRequestHelper.RequestException e) {
                throw e;
            } catch (Throwable t) {
                throw buildError(url, startTime, method, t);
            }
        } catch (Throwable t) {
            // The outer catch only rethrows through sneakyThrow, which lets checked throwables
            // leave a method that declares none.
            throw sneakyThrow(t);
        }
    }

    private HttpRequestHelper.RequestException buildError(String url, long startTime, int method,
                                             Throwable t) {
        String httpMethod = HttpRequestHelper.HttpMethod2.toMethodName(method);
        // SSL failures bypass errorCodeOf, are logged with app code -3, and are converted by
        // fromSslException.
        if (t instanceof javax.net.ssl.SSLException) {
            OverseaTracker.getInstance().logServerApi(url, startTime, -8,
                    -3, httpMethod, false,
                    "commonnet", 0);
            return fromSslException((javax.net.ssl.SSLException) t);
        }
        int errorCode = errorCodeOf(t);
        OverseaTracker.getInstance().logServerApi(url, startTime, -8,
                toAppErrorCode(errorCode), httpMethod, false, "commonnet", 0);
        return new HttpRequestHelper.RequestException(errorCode, t.getMessage());
    }

    static int errorCodeOf(Throwable t) {
        if (t instanceof SocketTimeoutException) {
            // For example, "connect timed out" yields 12, while "Read timed out" or a null message
            // yields 13.
            String msg = t.getMessage();
            // connect timeouts and read timeouts get separate codes
            return msg != null && msg.toLowerCase().contains("connect")
                    ? 12
                    : 13;
        }
        if (t instanceof UnknownHostException) {
            return 14;
        }
        if (t instanceof ConnectException) {
            return 2;
        }
        // Any other throwable, including a plain IOException, maps to 3.
        return 3;
    }

    /** Collapses CommonNet's multi-valued headers to the first value per name. */
    private static HashMap flattenHeaders(Map headers) {
        HashMap out = new HashMap();
        if (headers == null) {
            return out;
        }
        for (Object entry : headers.entrySet()) {
            Map.Entry<String, List<String>> kv = (Map.Entry<String, List<String>>) entry;
            List<String> values = kv.getValue();
            // A header whose value list is null or empty is kept with a null value; for ["a","b"]
            // only "a" is kept.
            out.put(kv.getKey(), values == null || values.isEmpty() ? null : values.get(0));
        }
        return out;
    }

    static com.netease.ntunisdk.evonet.NetMethod toNetMethod(int method) {
        // 1, 2 and 3 map to POST, PUT and DELETE; anything else, 0 included, becomes GET.
        switch (method) {
            case 2:
                return com.netease.ntunisdk.evonet.NetMethod.PUT;
            case 3:
                return com.netease.ntunisdk.evonet.NetMethod.DELETE;
            case 1:
                return com.netease.ntunisdk.evonet.NetMethod.POST;
            default:
                return com.netease.ntunisdk.evonet.NetMethod.GET;
        }
    }

    /** Maps the request error codes onto the tracker error codes. */
    static int toAppErrorCode(int errorCode) {
        // A connect timeout (12) and a ConnectException (2) both log as -1, and code 3 falls
        // through to -9.
        switch (errorCode) {
            case 12:
                return -1;
            case 13:
                return -2;
            case 14:
                return -4;
            case 2:
                return -1;
            default:
                return -9;
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
