/*
 * Holds the shared state of one outgoing HTTP request (URL, method, headers, parameters, timeouts
 * and a result callback) and declares the two steps each subclass supplies: exce builds and sends
 * the request, and handleResponse turns the reply into a callback. The NetProxy worker thread
 * calls exce, and the subclasses here call handleResponse from inside exce. Configure a request
 * fully before adding it to the NetProxy queue, because the worker reads these fields on its own
 * thread.
 */
package com.netease.rum.net;

import com.netease.ntunisdk.okhttp3.Response;
import com.netease.rum.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest {
    private static final String TAG = "BaseRequest";
    protected String mUrl = null;//请求url
    protected String mMethod = "POST"; //请求方式 GET || POST
    protected HashMap<String,Object> mHeaderMap = new HashMap<String,Object>();//头
    /**
     * Timeouts are in milliseconds: 5*1000 gives 5000 ms. The int setters widen their argument to
     * long.
     */
    protected long mConnectTimeOut = 5*1000;//连接超时
    protected long mReadTimeOut = 5*1000;//读取超时
    protected Map<String, Object> mParamsMap = new HashMap<String, Object>();
    /**
     * Optional. Each handleResponse checks it for null before reporting. NetProxy.add also uses it
     * to report a full queue with code -1.
     */
    private NetCallbackImpl mNetCallbackImpl = null;//网络回调

    public BaseRequest() {
    }
    ///////////////////////////////////////get,set//////////////////////////////////////////////////
    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String url) {
        LogUtil.i("RUM","NetRequest [setmUrl] url = " + url);

        this.mUrl = url;
    }

    public String getmMethod() {
        return mMethod;
    }

    public void setmMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    public long getmConnectTimeOut() {
        return mConnectTimeOut;
    }

    public void setmConnectTimeOut(int mConnectTimeOut) {
        this.mConnectTimeOut = mConnectTimeOut;
    }

    public long getmReadTimeOut() {
        return mReadTimeOut;
    }

    public void setmReadTimeOut(int mReadTimeOut) {
        this.mReadTimeOut = mReadTimeOut;
    }

    public Map<String, Object> getmParams() {
        return mParamsMap;
    }

    public void setmParams(Map<String, Object> mParams) {
        this.mParamsMap = mParams;
    }

    public HashMap<String, Object> getmHeaderMap() {
        return mHeaderMap;
    }

    public void setmHeaderMap(HashMap<String, Object> mHeaderMap) {
        this.mHeaderMap = mHeaderMap;
    }

    public NetCallbackImpl getmNetCallbackImpl() {
        return mNetCallbackImpl;
    }

    public void setmNetCallbackImpl(NetCallbackImpl mNetCallback) {
        this.mNetCallbackImpl = mNetCallback;
    }

    @Override
    public String toString() {
        // The header and parameter maps are appended only when they are non-null, because
        // setmHeaderMap and setmParams can replace them with null.
        String result = "BaseRequest " + "mUrl=" + mUrl + ", mMethod=" + mMethod;

        if( mHeaderMap != null ) {
            result = result + ", mHeaderMap=" + mHeaderMap.toString();
        }

        if( mParamsMap != null ) {
            result = result + ", mParams=" + mParamsMap.toString();
        }


        return result;
    }
    //======================================== get,set  end ===================================//

    /**
     * 发起请求
     */
    public abstract void exce();

    /**
     * 请求处理
     */
    public abstract void handleResponse(Response response);
}
