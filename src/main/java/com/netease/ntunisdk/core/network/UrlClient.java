/*
 * Performs one blocking HTTP request and returns status, body and headers as a UrlResponse. fetch
 * rejects incomplete requests, times the call and logs it. fetchUrlRaw opens the connection and
 * applies the DNS result and headers before writing any body, because writing connects and fixes
 * the request headers. The stream and connection are released in finally whatever the outcome.
 */
package com.netease.ntunisdk.core.network;

import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlClient {

    private static UrlResponse fetchUrlRaw(UrlMethod method, String urlString, HashMap<String, String> headers, byte[] content, int connectTimeout, int readTimeout, ResolveDnsResult resolveDnsResult) throws UrlException {

        // A non-empty rewritten URL from the DNS result replaces the caller's URL entirely.
        if (resolveDnsResult != null && !TextUtils.isEmpty(resolveDnsResult.url))
            urlString = resolveDnsResult.url;
        LoggingCore.detail("fetchUrlRaw: " + urlString);
        UrlResponse urlResponse = null;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty ("Accept-Charset" ,"UTF-8"); //设置编码
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(method.methodName);
            //httpdns
            if (resolveDnsResult != null) resolveDnsResult.wrap(urlConnection);
            //addRequestProperty
            if(headers != null && headers.size() > 0) {
                // addRequestProperty appends rather than replaces, so a caller header named like
                // one set above is sent alongside it.
                Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    urlConnection.addRequestProperty(key, headers.get(key));
                }
            }
            //write content
            if (content != null) {
                // setDoOutput has to precede getOutputStream. Opening the output stream connects,
                // so every request property must already be set.
                urlConnection.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(content);
                out.close();
            }

            urlResponse = new UrlResponse();
            urlResponse.code = urlConnection.getResponseCode();
            // A -1 code means the reply was not valid HTTP; throwing here sends it through the
            // same catch path as network errors.
            if( urlResponse.code == -1 ) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            // getInputStream throws for error statuses such as 404. The error stream then supplies
            // the body, and if it is null, content stays null.
            try {
                is = urlConnection.getInputStream();
            }
            catch (IOException e) {
                is = urlConnection.getErrorStream();
            }
            if(is != null) {
                urlResponse.content = Utils.readFully(is);
            }

            urlResponse.headers = new HashMap<>();
            Set<Map.Entry<String, List<String>>> headerEntry = urlConnection.getHeaderFields().entrySet();
            for(Map.Entry<String, List<String>> entry: headerEntry) {
                // getHeaderField keeps only the last value of a repeated header; the status line
                // arrives under a null key.
                urlResponse.headers.put(entry.getKey(), urlConnection.getHeaderField(entry.getKey()));
            }

        } catch (Exception e) {
            // Every failure, including the bad-response-code case, is handed to throwUrlException.
            UrlException.throwUrlException(e);
            urlResponse = null;
        } finally {
            // Close errors are swallowed so they cannot hide the result or the original exception.
            if(is != null) {
                try {
                    is.close();
                }
                catch (Exception e) {
                }
            }
            if(urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch(Exception e) {
                }
            }
        }

        return urlResponse;

    }

    public UrlResponse fetch(UrlRequest request) throws UrlException {
        // Rejects the request with code 4 before any network work if the request, its method or
        // its URL is missing.
        if(request == null || request.method == null || TextUtils.isEmpty(request.url)) {
            throw new UrlException(4, "the host is null!!!");
        }

        UrlResponse response;
        long st = System.currentTimeMillis();
        response = fetchUrlRaw(request.method, request.url, request.headers, request.body, request.connectTimeout, request.readTimeout, request.resolveDnsResult );
        long et = System.currentTimeMillis();
        // The body is logged decoded with the platform default charset, alongside the elapsed
        // milliseconds for the network call only.
        LoggingCore.detail(request.toString() + " \n " + response.code + " : " + (response.content == null ? "null" : new String(response.content)) + "\ncost:" + (et - st) + "ms");
        return response;
    }
}
