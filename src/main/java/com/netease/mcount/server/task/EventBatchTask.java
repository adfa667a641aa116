/*
 * Posts a batch of client events to the client-log endpoint as {"gameid","data"}. The body is
 * signed with HMAC-SHA256 using the JF_LOG_KEY property and optionally gzipped. Nothing is sent
 * when the game id or the log key is empty. A response is accepted when its HTTP status passes
 * CommonUtils.isSuccessCode and its body code is 200 or 400.
 */
package com.netease.mcount.server.task;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.mcount.model.ClientEvent;
import com.netease.mcount.net.HttpFacade;
import com.netease.mcount.net.HttpRequest;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.GzipUtils;
import com.netease.mcount.util.SdkClientLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatchTask extends BaseTask {
    private final List events;
    private final String logKey;
    private final String gameId;
    private final boolean compress;

    public EventBatchTask(Context context, final String appKey, final String appSecret, List events) {
        super(context, appKey, appSecret);
        this.events = events;
        // Both properties are read once at construction; send checks them before building
        // anything.
        this.gameId = ClientLogAgent.getInst().getPropStr("JF_GAMEID");
        this.logKey = ClientLogAgent.getInst().getPropStr("JF_LOG_KEY");
        // The compress flag comes from the config loaded at construction and stays fixed for this
        // task's life.
        this.compress = clientConfig.loadConfig(context).compress;
    }

    private HashMap buildHeaders() {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        if(compress) {
            headers.put("X-Content-Encoding", "gzip");
        }
        CommonUtils.addTaskIdHeader(headers);
        return headers;
    }

    @Override
    protected JSONObject getBody() {
        JSONObject data = new JSONObject();

        JSONArray jsonArray = ClientEvent.toJsonArray(events, clientConfig);
        // With no events, an empty object is returned, so "{}" is signed and posted.
        if (jsonArray.length() < 1) {
            return data;
        }

        try {
            log("postEvents : size = " + jsonArray.length() + "; events = " + jsonArray);
            data.put("gameid", gameId);
            data.put("data", jsonArray);
        } catch (JSONException e) {
            DebugLog.logException(e);
        }

        return data;
    }

    public JSONObject send() throws ApiCallException {
        if(TextUtils.isEmpty(gameId) || TextUtils.isEmpty(logKey)) {
            log("mGameId or mJfLogKey is isEmpty, ignore this request.");
            // An empty JSONObject is returned instead of an exception, so callers cannot tell a
            // skipped request from an empty success by type alone.
            return new JSONObject();
        }
        String absUrl = SdkClientLog.buildClientLogUrl(getPath());

        try {
            HttpFacade.HttpResponse response;
            // getMethod returns 1 here, so this branch runs only in a subclass. BaseTask.getParams
            // returns null there, so no query string is added.
            if (getMethod() == 0) {
                log("fetch: "+absUrl);
                response = HttpFacade.send(new HttpRequest(getMethod(), absUrl, null, getParams()).setConnectTimeout(30*1000).setReadTimeout(30*1000));
            } else {
                JSONObject data = getBody();
                String dataStr = data.toString();
                HashMap headers = buildHeaders();
                // The signature is computed over the uncompressed JSON text, not over the gzipped
                // bytes that are sent when compress is on.
                headers.put("Gas3-Clientlog-Signature", CommonUtils.signHmacSha256(logKey, dataStr));
                log("fetch: "+absUrl+"\n" + dataStr);
                Object body = compress ? GzipUtils.gzip(dataStr) : dataStr;
                response = HttpFacade.send(new HttpRequest(1, absUrl, headers, body).setConnectTimeout(30 * 1000).setReadTimeout(30 * 1000));
            }

            String respData = new String(response.content);
            log("fetch resp: "+respData);
            if (!CommonUtils.isSuccessCode(response.code)) {
                throw ApiCallException.fromMessage(String.format("httpCode:%s", response.code));
            } else {
                JSONObject respObj = new JSONObject(respData);

                int bodyCode = respObj.getInt("code");
                // For example, {"code":500,"status":"busy"} fails with "code:500, status:busy",
                // while a body code of 400 returns the response object as a success.
                if (bodyCode != 200 && bodyCode != 400) {
                    String msg = respObj.optString("status");
                    throw ApiCallException.fromMessage(String.format("code:%s, status:%s", bodyCode, msg));
                }
                return respObj;
            }
        } catch (Exception e) {
            throw ApiCallException.fromException(e);
        }
    }

    protected String getPath() {
        // Produces "/client/sdk/clientlog_batch", which SdkClientLog.buildClientLogUrl turns into
        // the full URL.
        final String versionCode = "client";
        return String.format("/%s/sdk/clientlog_batch", versionCode);
    }
    protected int getMethod() {
        return 1;
    }
}
