// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk, not served): a request to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
