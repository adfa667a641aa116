/*
 * Holds one HTTP request's settings, which NetCenter reads when it runs the request and which the
 * shown subclasses read in handle to reach the callback: URL, optional Host header, method,
 * timeouts, params, Range start and end, headers, IP, and the handler to call. handle is empty
 * here, and the subclasses shown override it to turn a NetResponse into a handler call. toString
 * and toJSONString give views for logging.
 */
package com.netease.ntunisdk.httpdns.net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求类
 */
public abstract class NetRequest implements NetResquestImpl {
    private static final String TAG = "NOne_Request";
    private String mUrl;// 请求url
    private String mHost;// 使用httpdns返回的IP和端口访问域名的
    private String mMethod;// 请求类型
    private String mBody;// 请求body
    /**
     * Milliseconds passed to setConnectTimeout, where 0 means no limit.
     */
    private int mConnectTimeOut = 5000;// 建连超时
    /**
     * Milliseconds passed to setReadTimeout, where 0 means no limit.
     */
    private int mReadTimeOut = 5000;// 请求超时
    /**
     * NetCenter joins these as a=1&b=2 into the query for GET or into the body for POST.
     */
    private Map<String, Object> mParams;// 请求参数
    /**
     * "-1" or empty means no Range header is sent. A start with no end gives an open range such as
     * bytes=100-.
     */
    private String mStart = "-1";// 分段下载
    /**
     * "-1" or empty leaves the end of the range open.
     */
    private String mEnd = "-1";// 分段下载
    /**
     * These are applied after NetCenter's defaults, so entries override them. Keys and values are
     * cast to String.
     */
    private HashMap<String, Object> mHeaderMap;// 请求头
    /**
     * Stays null until setmNetResponseHandler is called.
     */
    private NetResponseHandler mNetResponseHandler = null;
    /**
     * The HTTPS hostname verifier compares this with the connection host to decide when to check
     * the certificate against the Host header.
     */
    private String mIp;

    /**
     * Leaves the header map null, so no caller headers are sent.
     */
    public NetRequest(String url, String mHost, String method, String mBody) {
        this.mUrl=url;
        this.mHost=mHost;
        this.mMethod=method;
        this.mBody=mBody;
    }
    public NetRequest(String url, String mHost, String method,HashMap<String, Object> mHeaderMap, String mBody) {
        this.mUrl=url;
        this.mHost=mHost;
        this.mMethod=method;
        this.mHeaderMap=mHeaderMap;
        this.mBody=mBody;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmHost() {
        return mHost;
    }

    public void setmHost(String mHost) {
        this.mHost = mHost;
    }

    public String getmMethod() {
        return mMethod;
    }

    public void setmMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    public String getmBody() {
        return mBody;
    }

    public void setmBody(String mBody) {
        this.mBody = mBody;
    }

    public int getmConnectTimeOut() {
        return mConnectTimeOut;
    }

    public void setmConnectTimeOut(int mConnectTimeOut) {
        this.mConnectTimeOut = mConnectTimeOut;
    }

    public int getmReadTimeOut() {
        return mReadTimeOut;
    }

    public void setmReadTimeOut(int mReadTimeOut) {
        this.mReadTimeOut = mReadTimeOut;
    }

    public Map<String, Object> getmParams() {
        return mParams;
    }

    public void setmParams(Map<String, Object> mParams) {
        this.mParams = mParams;
    }

    public String getmStart() {
        return mStart;
    }

    public void setmStart(String mStart) {
        this.mStart = mStart;
    }

    public String getmEnd() {
        return mEnd;
    }

    public void setmEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public HashMap<String, Object> getmHeaderMap() {
        return mHeaderMap;
    }

    public void setmHeaderMap(HashMap<String, Object> mHeaderMap) {
        this.mHeaderMap = mHeaderMap;
    }

    public NetResponseHandler getmNetResponseHandler() {
        return mNetResponseHandler;
    }

    public void setmNetResponseHandler(NetResponseHandler mResponseHandler) {
        this.mNetResponseHandler = mResponseHandler;
    }

    /**
     * Empty here; the subclasses shown call it first and then run their own handling.
     */
    @Override
    public void handle(NetResponse response) {

    }

    /**
     * Leaves mIp out, although toJSONString includes it. Headers and params appear only when they
     * are set.
     */
    public String toString() {
        String result = "NetRequest mUrl=" + mUrl + ", mHost=" + mHost + ", mMethod=" + mMethod;
        if (mHeaderMap != null) {
            result += (", mHeaderMap=" + mHeaderMap.toString());
        }
        if (mParams != null) {
            result += (", mParams=" + mParams.toString());
        }
        return result;
    }

    /**
     * Any failure is printed, and the object built up to that point is returned as a string.
     */
    public String toJSONString() {
        JSONObject result = new JSONObject();
        try {
            result.put("mUrl",mUrl);
            result.put("mHost",mHost);
            result.put("mMethod",mMethod);
            result.put("mIp",mIp);

            if (mHeaderMap != null) {
                result.put("mHeaderMap", mHeaderMap);
            }
            if (mParams != null) {
                result.put("mParams", mParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }
}
