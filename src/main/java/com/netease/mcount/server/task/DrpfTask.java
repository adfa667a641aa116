/*
 * Uploads a list of DRPF events to a given URL as a JSON array, gzipped when the DRPF config's
 * compress flag is set. When there are no events it returns "ignore" without any network call;
 * otherwise it returns the response text. An HTTP 400 is accepted alongside CommonUtils's success
 * codes.
 */
package com.netease.mcount.server.task;

import com.netease.mcount.DRPFAgent;
import com.netease.mcount.drpf.DrpfEvent;
import com.netease.mcount.net.HttpFacade;
import com.netease.mcount.net.HttpRequest;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.GzipUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrpfTask {
    private final String url;
    private final List events;
    private final boolean compress;

    public DrpfTask(String url, List events) {
        this.url = url;
        this.events = events;
        // The compress flag is read once, so later changes to the DRPF config do not affect this
        // task.
        this.compress = DRPFAgent.getInst().getConfig().compress;
    }

    private HashMap buildHeaders() {
        HashMap headers = new HashMap();
        headers.put("X-Content-Type", "application/list");
        if(compress) {
            headers.put("X-Content-Encoding", "gzip");
        }
        CommonUtils.addTaskIdHeader(headers);
        return headers;
    }

    public String execute() throws ApiCallException {
        final String absUrl = url;
        try {
            JSONObject data = buildBody();
            JSONArray jsonArray = data.optJSONArray("data");
            // buildBody leaves out "data" when the event array is empty, which is how this check
            // detects an empty batch.
            if(jsonArray == null) {///过滤掉没有data字段的请求，避免无效上传
                return "ignore";
            }
            HashMap headers = buildHeaders();

            Object body;
            // With compress on, the gzip output is the body; otherwise the JSONArray object is
            // sent and BaseHttpClient converts it to its JSON text.
            if(compress) {
                body = GzipUtils.gzip(jsonArray.toString());
            } else {
                body = jsonArray;
            }
            DebugLog.logDebug("DRPFTask: fetch: " + absUrl + "\n" + jsonArray);
            HttpFacade.HttpResponse response = HttpFacade.send(new HttpRequest(1, absUrl, headers, body).setConnectTimeout(30*1000).setReadTimeout(30*1000));

            // Decodes with the platform default charset.
            String respData = new String(response.content);
            DebugLog.logDebug("DRPFTask: fetch resp: "+respData);

            if (!isSuccessCode(response.code)) {
                throw ApiCallException.fromMessage(String.format("code:%s, content:%s", response.code, respData));
            } else {
                return respData;
            }
        } catch (Exception e) {
            throw ApiCallException.fromException(e);
        }
    }

    protected JSONObject buildBody() {
        JSONObject data = new JSONObject();
        JSONArray jsonArray = DrpfEvent.toJsonArray(events);
        // An empty array yields an empty object, which execute treats as nothing to send.
        if (jsonArray.length() < 1) {
            return data;
        } else {
            try {
                data.put("data", jsonArray);
            } catch (JSONException e) {
                DebugLog.logException(e);
            }
            return data;
        }

    }

    private boolean isSuccessCode(int code) {
        // Treats 400 as success in addition to CommonUtils's codes.
        return CommonUtils.isSuccessCode(code) || code == 400;
    }
}
