/*
 * Routes log lines to UniSdkUtils when the host uses UniSDK, and to android.util.Log otherwise,
 * with "CommonNet" as the default tag. It also reports request outcomes through the client log
 * proxy that SDKContext holds. The trace methods turn NetworkSliceData into JSON records carrying
 * func "common-net", a step name and the slice's own JSON under raw_info, then pass them to
 * saveClientLog. Slices flagged as log upload requests are never traced, so a log upload does not
 * produce further reports. Failures while tracing are caught and written as warnings, never thrown
 * to the caller.
 */
package com.netease.ntunisdk.evonet.base;

import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.evonet.core.NetworkSliceData;
import com.netease.ntunisdk.evonet.core.SDKContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Logger {

    private static final String TAG = "CommonNet";

    /**
     * 业务层调用更改isDebug
     */
    public static void setDebug(boolean isDebug) {
        // Writes straight into the static UniSdkUtils.isDebug field.
        UniSdkUtils.isDebug = isDebug;
    }

    /**
     * 接入了UniSDK时使用UniSdkUtils输出日志，否则使用android.util.Log
     */
    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // Checked on every call, so a change in SDKContext applies from the next line logged.
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    /**
     * Prints the full trace into a string and logs it at warning level; null is ignored.
     */
    public static void logStackTrace(Throwable e) {
        if (e == null) {
            return;
        }
        StringWriter es = new StringWriter();
        PrintWriter ps = new PrintWriter(es);
        e.printStackTrace(ps);
        ps.flush();
        w(es.toString());
    }

    /**
     * Sends the text unchanged as one client log entry; null is dropped.
     */
    public static void traceDiagnose(String message) {
        if (message == null) return;
        try {
            saveClientLog(message);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, t.getMessage());
        }
    }

    /**
     * 上报单个请求（NetworkSliceData）的结果。
     */
    public static void traceServerApi(NetworkSliceData slice) {
        if (slice == null) {
            return;
        }
        if (slice.isLogUploadReq()) {
            i("current request is log upload request, skip traceServerApi");
            return;
        }
        traceServerApiFinal(slice,
                1,
                slice.elapsed_time,
                slice.status_code,
                slice.rawcode,
                slice.raw_msg);
    }

    /**
     * 上报一组请求的汇总结果，多于一个请求时先逐个上报每一跳。
     *
     * @param sliceList:      所有请求的详情，最终结果取最后一个
     * @param elapsed:        总耗时
     * @param alternativeStatus, alternativeRawCode, alternativeRawmsg: 上报用的状态；
     * 状态与rawcode均为0时改用最后一个请求自身的状态
     */
    public static void traceServerApiResult(List<NetworkSliceData> sliceList, long elapsed, int alternativeStatus, int alternativeRawCode, String alternativeRawmsg) {
        if (sliceList == null || sliceList.isEmpty()) {
            return;
        }

        NetworkSliceData lastNetworkSliceData = sliceList.get(sliceList.size() - 1);
        if (lastNetworkSliceData.isLogUploadReq()) {
            /** 此 Slice 是上传日志请求的返回, 不再上报日志 **/
            return;
        }

        int statusCode;
        int rawCode;
        String rawMsg;
        statusCode = alternativeStatus;
        rawCode = alternativeRawCode;
        rawMsg = alternativeRawmsg;

        // Both values must be zero to fall back, so a zero status with a non-zero rawcode is
        // reported as given, message included.
        if (alternativeStatus == 0 && alternativeRawCode == 0) {
            // 直接取 last 自身的状态
            statusCode = lastNetworkSliceData.status_code;
            rawCode = lastNetworkSliceData.rawcode;
            rawMsg = lastNetworkSliceData.raw_msg;
        }

        // No hop record is written for a single slice, because the final record already describes
        // it.
        if (sliceList.size() > 1) {
            for (int idx = 0; idx < sliceList.size(); ++idx) {
                traceServerApiHop(sliceList.get(idx), idx + 1);
            }
        }
        traceServerApiFinal(
                lastNetworkSliceData,
                sliceList.size(),
                elapsed,
                statusCode,
                rawCode,
                rawMsg);
    }

    /**
     * Per-attempt record: the slice's JSON plus an attempt number counted from 1, with status and
     * timing left as the slice holds them.
     */
    public static void traceServerApiHop(NetworkSliceData slice, int currentAttempt) {
        if (slice == null) {
            return;
        }
        if (slice.isLogUploadReq()) {
            /** 此 Slice 是上传日志请求的返回, 不再上报日志 **/
            return;
        }
        try {
            JSONObject vBody = buildServerApiBody(slice, "commonnet-server-api");
            JSONObject info = vBody.getJSONObject("raw_info");
            info.put("attempt", currentAttempt);
            d(vBody.toString());
            String ret = vBody.toString();
            saveClientLog(ret);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, t.getMessage());
        }
    }

    /**
     * Replaces the slice's status, rawcode, message and elapsed time in raw_info with the given
     * values and adds the attempt count; a null message is sent as "".
     */
    public static void traceServerApiFinal(NetworkSliceData slice, int attempts, long elapsed, int alternativeStatus, int alternativeRawCode, String alternativeRawmsg) {
        if (slice == null) {
            return;
        }
        if (slice.isLogUploadReq()) {
            /** 此 Slice 是上传日志请求的返回, 不再上报日志 **/
            return;
        }

        try {
            JSONObject vBody = buildServerApiBody(slice, "server-api");
            JSONObject info = vBody.getJSONObject("raw_info");
            info.put("status_code", alternativeStatus);
            info.put("rawcode", alternativeRawCode);
            info.put("raw_msg", alternativeRawmsg == null ? "" : alternativeRawmsg);
            info.put("elapsed_time", elapsed);
            info.put("attempts", attempts);
            d(vBody.toString());
            String ret = vBody.toString();
            saveClientLog(ret);
        } catch (Throwable t) {
            UniSdkUtils.w(TAG, t.getMessage());
        }
    }

    /**
     * Both callers pass a non-null slice, so raw_info is present for the getJSONObject calls that
     * follow.
     */
    private static JSONObject buildServerApiBody(NetworkSliceData slice, String step) throws JSONException {
        JSONObject vBody = new JSONObject();
        vBody.put("func", "common-net");
        vBody.put("step", step);
        if (slice != null) {
            vBody.put("raw_info", slice.toJson());
        }
        return vBody;
    }

    /**
     * 通过客户端日志代理上报；单个参数原样上报，偶数个参数按键值对组成json上报
     */
    public static void saveClientLog(String... message) {
        Proxy<Void, String> logproxy = SDKContext.getInstance().getClientLogProxy();
        if (logproxy == null) return;

        if (message == null || message.length != 1) {
            JSONObject vBody = new JSONObject();
            try {
                if (message != null && message.length > 1 && message.length % 2 == 0) {
                    for (int i = 0; i < message.length; ) {
                        vBody.putOpt(message[i], message[i + 1]);
                        i = i + 2;
                    }
                }
                logproxy.exec(vBody.toString());
            } catch (Throwable t) {
                UniSdkUtils.w(TAG, t.getMessage());
            }
        } else {
            logproxy.exec(message[0]);
        }
    }
}
