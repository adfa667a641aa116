/*
 * Transport behind BaseHttpClient that sends requests through FetchUrl and converts the results
 * into HttpFacade types. Before sending, it can attach a DNS result obtained from HttpDnsHelper.
 * DNS setup and mode switching are forwarded to HttpDnsHelper together with the shared static
 * appContext.
 */
package com.netease.mcount.net;

import com.netease.mcount.net.HttpFacade.HttpException;
import com.netease.mcount.net.HttpFacade.HttpResponse;
import com.netease.ntunisdk.core.network.FetchUrl;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.core.network.UrlException;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlRequest;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.util.HashMap;

public class FetchUrlClient extends BaseHttpClient {
    @Override
    protected void initDns(String key) {
        HttpDnsHelper.init(appContext, key);
    }

    @Override
    public boolean switchDnsMode(String key) {
        return HttpDnsHelper.switchDnsMode(appContext, key);
    }

    @Override
    protected HttpResponse execute(int method, String url, HashMap headers, byte[] data, int connectTimeoutMS, int readTimeoutMS, boolean resolveDns) throws HttpException {
        try {
            UrlMethod m;
            // Maps the facade's method codes onto FetchUrl methods. Because this throw sits inside
            // the try, toException rewraps it as code 12 with message "Error Code: 5".
            if (method == 0) {
                m = UrlMethod.GET;
            } else if (method == 1) {
                m = UrlMethod.POST;
            } else {
                throw new HttpException(5, method + " is not a valid request method");
            }

            // data is null for GET and for a POST with no payload.
            final UrlRequest request = new UrlRequest(m, url, headers, null, null, connectTimeoutMS, readTimeoutMS).addPostDataBytes(data);
            if (resolveDns) {
                // When HttpDnsHelper returns null, for instance because the DNS component is
                // missing, the request goes out without a resolved address.
                ResolveDnsResult dnsResult = HttpDnsHelper.resolve(url);
                if (dnsResult != null) {
                    request.setResolveDnsResult(dnsResult);
                }
            }
            UrlResponse response = FetchUrl.fetchUrl(request);

            // This exception is also caught below and rewrapped by toException; since it is not a
            // UrlException, it leaves as code 12.
            if (!UrlResponse.isCodeOK(response.code)) {
                throw new HttpException(12, "response code != 200 or 201");
            }
            return toResponse(response);
        } catch (Exception e) {
            throw toException(e);
        }
    }

    /**
     * Copies the status code, body and headers references into the facade's response holder.
     */
    private static HttpResponse toResponse(UrlResponse response) {
        HttpResponse out = new HttpResponse();
        out.code = response.code;
        out.content = response.content;
        out.headers = response.headers;
        return out;
    }

    /**
     * UrlException codes 1 to 6 and 9 keep their numbers, and every other code or exception type
     * becomes 12. Code 11 is never produced, so HttpFacade treats each failure from this class as
     * retryable.
     */
    private static HttpException toException(Exception e) {
        if (e instanceof UrlException) {
            UrlException urlException = (UrlException) e;
            int code;
            switch (urlException.getCode()) {
                case 1:
                    code = 1;
                    break;
                case 2:
                    code = 2;
                    break;
                case 3:
                    code = 3;
                    break;
                case 4:
                    code = 4;
                    break;
                case 5:
                    code = 5;
                    break;
                case 6:
                    code = 6;
                    break;
                case 9:
                    code = 9;
                    break;
                default:
                    code = 12;
            }
            return new HttpException(code, urlException.getMsg());
        } else
            return new HttpException(12, e.getMessage());
    }
}
