/*
 * Sends network requests through one lazily created shared instance to NetCenter.excute; one
 * method passes the response to the request's own handle method, the other returns it to the
 * caller.
 */
package com.netease.ntunisdk.httpdns.net;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

public class NetProxy {

    private static final String TAG = "Net_Proxy";

    private static NetProxy mNetproxy;

    private NetProxy(){

    }

    /**
     * Builds the instance on first call and returns that same object afterwards.
     */
    public static NetProxy getInstance(){
        if(mNetproxy == null){
            mNetproxy = new NetProxy();
        }

        return mNetproxy;
    }

    public void sendRequest(NetRequest netRequest) {
        LogUtil.i("NetProxy [sendRequest]");
        NetResponse response = NetCenter.excute(netRequest);
        // The request handles its own response here, so nothing is returned.
        netRequest.handle(response);
    }

    public NetResponse sendRequestAsync(NetRequest netRequest) {
        LogUtil.i("NetProxy [sendRequestAsync]");
        NetResponse response = NetCenter.excute(netRequest);
        return response;
    }
}
