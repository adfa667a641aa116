package com.netease.ntunisdk.httpdns.net;

/**
 * A request turns the response NetCenter got for it (null when there was none) into a handler
 * call.
 */
public interface NetResquestImpl {
    void handle(NetResponse response);
}
