/*
 * Checks and encodes a request's payload, then hands the transfer to a subclass through execute.
 * init stores the application context in a static field that every instance reads, and then calls
 * the subclass's initDns hook. request accepts method code 1 (POST) or 0 (GET). For POST,
 * name/value pairs become a UTF-8 form body, or an object becomes bytes. For GET, the pairs are
 * appended to the URL as a query string.
 */
package com.netease.mcount.net;

import android.content.Context;

import com.netease.mcount.net.HttpFacade.HttpException;
import com.netease.mcount.net.HttpFacade.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseHttpClient {
    /**
     * Static, so a client created after init still sees the context from an earlier init call; it
     * stays null until init receives a non-null context.
     */
    protected static Context appContext;
    public final void init(Context context, final String key) {
        if (context != null) {
            // Prefers the application context and falls back to the passed context only when
            // getApplicationContext returns null.
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
        }
        initDns(key);
    }

    /**
     * @param nameValuePairs
     *            Data as name/value pairs.
     * @param objectData
     *            Data as a bag. Exclusive with nameValuePairData.
     */
    public HttpResponse request(int method, String url, HashMap headers, ArrayList nameValuePairs, Object objectData, int connectTimeoutMS, int readTimeoutMS, boolean resolveDns) throws HttpException {

        // Pairs and object data are mutually exclusive. Even an empty pair list counts as provided
        // here, so it fails with code 9 when objectData is also set.
        if (nameValuePairs != null && objectData != null) {
            throw new HttpException(9,
                    "Cannot provide both nameValuePairData and objectData simultaneously");
        }

        byte[] data;
        // For POST, a non-empty pair list wins; with no pairs and no object the body is null. For
        // example, pairs (a,1),(b,"x y") give the body bytes of "a=1&b=x+y".
        if (method == 1) {
            if(nameValuePairs != null && !nameValuePairs.isEmpty()){
                try {
                    data = encodeForm(nameValuePairs, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new HttpException(1, e.getMessage());
                }
            } else {
                if(objectData == null){
                    data = null;
                } else {
                    data = toBytes(objectData);
                }
            }
        } else if (method == 0) {
            data = null;
            if(nameValuePairs != null && !nameValuePairs.isEmpty()){
                if(url.contains("?")){
                    throw new HttpException(4, "data and query string are exclusive in GET method");
                }
                url = url + "?" + UrlCodec.buildQuery(nameValuePairs);
            } else if (objectData != null) {
                throw new HttpException(4, "GET method does not support object data");
            }

        } else {
            // Any method code other than 0 or 1 fails with code 5 before the transport is reached.
            throw new HttpException(5, method + " is not a valid request method");
        }

        return execute(method, url, headers, data, connectTimeoutMS, readTimeoutMS, resolveDns);
    }

    /**
     * converting any object into byte array
     */
    private static byte[] toBytes(Object obj) throws HttpException {
        // A byte array, such as gzip output, is sent unchanged. Any other object is sent as the
        // UTF-8 bytes of its toString, so a JSONArray or JSONObject travels as its JSON text;
        // readAll only copies that array.
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        } else {
            try {
                if (obj != null)
                    return UrlCodec.readAll(
                            new ByteArrayInputStream(obj.toString().getBytes("UTF-8")));
                else
                    return null;
            } catch (UnsupportedEncodingException e) {
                throw new HttpException(1, e.getMessage());
            } catch (IOException e) {
                throw new HttpException(4, e.getMessage());
            }
        }
    }

    /**
     * encode nameValuePairs into a byte array
     */
    private byte[] encodeForm(ArrayList nameValuePairs, String charset) throws UnsupportedEncodingException {
        // The same charset drives both the percent-escaping and the string-to-bytes conversion.
        String queryString = UrlCodec.buildQuery(nameValuePairs, charset);
        byte[] bytes = queryString.getBytes(charset);
        return bytes;
    }

    /**
     * Called by init after appContext is set, so implementations may read appContext.
     */
    protected abstract void initDns(final String key);
    /**
     * Receives a body already encoded by request, which is null for GET.
     */
    protected abstract HttpResponse execute(int method, String url, HashMap headers, byte[] data, int connectTimeoutMS, int readTimeoutMS, boolean resolveDns) throws HttpException;
    public abstract boolean switchDnsMode(final String key);
}
