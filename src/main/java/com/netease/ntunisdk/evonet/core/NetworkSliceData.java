/*
 * Holds the outcome of one network request and serializes it into a JSONObject for reporting. The
 * outcome covers the method, URL, error code, HTTP status, elapsed time and the address that
 * served the request. Call wrapDomainInfo before toJson, so that the reported reqip, backupurl and
 * ip_from show whether a direct IP or a fallback domain was used.
 */
package com.netease.ntunisdk.evonet.core;

import com.netease.ntunisdk.evonet.base.Logger;

import org.json.JSONObject;

public final class NetworkSliceData {
    public int rawcode = 0; // 错误类型信息
    public String method;
    public String url;
    public String raw_msg;
    public int status_code; // 请求结果 200、302 等
    public long elapsed_time;   // in ms
    public boolean http_dns;
    public String ip_from = "direct"; // dns ip 来源
    public String backupurl = ""; //兜底域名
    public String reqip = "0.0.0.0"; //请求ip
    public String queueName = "";

    public NetworkSliceData() {
        raw_msg = "";
    }

    /**
     * Builds a new JSONObject on each call. If a put fails, the failure is logged and the partly
     * filled object is still returned. A null raw_msg is written as an empty string, because
     * org.json removes a key whose value is null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            json.put("url", url);
            json.put("rawcode", rawcode);
            json.put("raw_msg", raw_msg == null ? "" : raw_msg);
            json.put("status_code", status_code);
            json.put("elapsed_time", elapsed_time);
            json.put("http_dns", http_dns);
            json.put("ip_from", ip_from);
            json.put("reqip", reqip);
            json.put("backupurl", backupurl);
            // The key here is "queue_name", while every other key matches its field name.
            json.put("queue_name", queueName);
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
        return json;
    }

    public void wrapDomainInfo(DomainInfo info) {

        if (info != null) {
            if (info.getStatus() == 2) {
                reqip = info.getCurrentActiveIp();
                backupurl = "";
                ip_from = info.getIpFrom();
            } else if (info.getStatus() == 3) {
                reqip = "0.0.0.0";
                backupurl = info.getCurrentFallbackDomain();
                ip_from = "anycast";
            } else {
                ip_from = info.getIpFrom();
            }
        }
    }

    /**
     * 是否为日志上传请求
     */
    public boolean isLogUploadReq() {
        // The constant comes first in the comparison, so a null queueName returns false instead of
        // throwing.
        return "LOG".equals(queueName);
    }

}
