/*
 * Runs an ApiRequest2 over HTTP for one activity and app id. It gathers the request's params plus
 * any extra params, sends them through HttpRequestHelper with shared timeouts, and lets the
 * request parse the response. A transport failure either triggers an HttpDns mode switch and a
 * full retry, or becomes a dialog error whose code toErrorCode derives.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.httpdns.HttpDns;

import java.util.ArrayList;

public class RequestExecutor {
    private Activity activity;
    private String appId;
    private LoginTask3.RequestContext extraInfo;

    public RequestExecutor(Activity activity, String appId, LoginTask3.RequestContext extraInfo) {
        this.activity = activity;
        this.appId = appId;
        this.extraInfo = extraInfo;
    }

    public Object execute(ApiRequest2 request) throws ActionException {
        try {
            ArrayList params = request.getParams(activity);
            if (params != null && extraInfo != null) {
                // Extra params are appended to the list getParams returned; a null params list
                // skips them.
                params.addAll(extraInfo.extraParams);
            }
            HttpResponse httpResponse = HttpRequestHelper.request(request.getHttpMethod(), request.getUrl(),
                    request.buildHeaders(activity),
                    request.getCommonParams(activity, appId),
                    params,
                    HttpTimeouts.readTimeoutMs,
                    HttpTimeouts.connectTimeoutMs);
            return request.execute(activity, httpResponse);
        } catch (HttpRequestHelper.RequestException e) {
            // While switchHttpDnsMode reports a switch, the whole request is rebuilt and sent
            // again by recursion.
            if (!HttpDns.getInstance().switchHttpDnsMode(request.getUrl())) {
                int errCode = toErrorCode(e.getErrorCode());
                throw new ActionException.DialogActionException(new ErrorInfo(errCode, null));
            } else {
                return this.execute(request);
            }
        }
    }

    private int toErrorCode(int httpCode) {
        // Example: helper code 12 or 13 gives 10023, 14 gives 10024, and any other code gives
        // 10004, the value ErrorInfo.isNetworkError tests.
        int errCode = 10004;
        switch (httpCode) {
            case 12:
            case 13:
                errCode = 10023;
                break;
            case 14:
                errCode = 10024;
                break;
            default:
                break;
        }
        return errCode;
    }
}
