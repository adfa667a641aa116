/*
 * Downloads an offline-resource JSON descriptor with an HTTP GET and turns it into an
 * OfflineResourceData that holds a CDN prefix and a list of url/md5 file entries. fetchSync sends
 * the request, readInputStream collects the body under a size cap, and parseJson builds the data.
 * Any failure along this path is logged and returned as null. fetchAsync runs fetchSync on the
 * injected worker executor and reports a null result through onFailure and any other result
 * through onSuccess.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.fetcher;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ITaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.util.JsonUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceProject;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.ProjectFetchRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基于 HttpURLConnection 的线上资源描述信息获取实现
 *
 * 设计要点：
 * 1. 接口隔离：对外暴露2种能力（fetchSync / fetchAsync），内部实现私有
 * 2. 异常收口：网络异常 / HTTP 错误 / JSON 解析异常，统一捕获并返回 null
 * 3. 大小限制：响应超过 MAX_RESPONSE_SIZE 时按失败处理
 * 4. 无业务判断：不做白名单过滤、不做策略判定，只管"拿到并解析"
 */
public class HttpOfflineResourceFetcher implements IOfflineResourceFetcher {

    private static final String TAG = "HttpOfflineResourceFetcher";

    /**
     * Connections give up after 10 s and each read after 15 s; either timeout throws an exception
     * that fetchSync turns into null.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * The 10 MiB cap is compared against the number of characters collected in readInputStream,
     * not against raw stream bytes.
     */
    private static final int MAX_RESPONSE_SIZE = 10 * 1024 * 1024;

    /**
     * fetchAsync posts its work to this executor, so callbacks run on the executor's thread rather
     * than the caller's.
     */
    private final ITaskExecutor mWorkerExecutor;

    public HttpOfflineResourceFetcher(ITaskExecutor workerExecutor) {
        mWorkerExecutor = workerExecutor;
    }

    @Override
    public void fetchAsync(ProjectFetchRequest request, FetchCallback callback) {
        // With a null callback the fetch still runs, but its result is dropped.
        mWorkerExecutor.execute(() -> {
            OfflineResourceData data = fetchSync(request.getJsonUrl());
            if (callback != null) {
                // Success depends only on fetchSync returning non-null, so an HTTP error, an
                // oversized body and unparsable JSON all reach onFailure with the same URL-bearing
                // message.
                if (data != null) {
                    callback.onSuccess(request, data);
                } else {
                    callback.onFailure(request, "Fetch failed for " + request.getJsonUrl());
                }
            }
        });
    }

    @Override
    public OfflineResourceData fetchSync(String offlineResourceJsonUrl) {
        // An empty URL is rejected before any connection is opened.
        if (offlineResourceJsonUrl.isEmpty()) {
            OfflineResourceLog.w(TAG, "fetchSync: offlineResourceJsonUrl is empty");
            return null;
        }

        // The isDebug guard avoids building the log string when debug output is off, even though d
        // checks the flag itself.
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "fetchSync: starting GET " + offlineResourceJsonUrl);
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            // A malformed URL throws here and is handled by the catch below like a network error.
            URL url = new URL(offlineResourceJsonUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);

            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success; any other status, including other 2xx codes,
            // returns null without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                OfflineResourceLog.w(TAG, "fetchSync: HTTP error, code = " + responseCode
                        + ", url = " + offlineResourceJsonUrl);
                return null;
            }

            inputStream = connection.getInputStream();
            String response = readInputStream(inputStream);

            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "fetchSync: response = " + response);
            }

            // parseJson catches its own exceptions, so data is null here only when the body is not
            // a valid JSON object.
            OfflineResourceData data = parseJson(response);

            if (data != null) {
                OfflineResourceLog.i(TAG, "fetchSync: completed, cdnPrefix = "
                        + data.getCdnPrefix()
                        + ", fileCount = " + data.getFileListOrEmpty().size());
            }

            return data;

        } catch (Exception e) {
            OfflineResourceLog.e(TAG, "fetchSync: failed, url = " + offlineResourceJsonUrl, e);
            return null;
        } finally {
            // The finally block runs on every return path, including the early ones above, so the
            // stream is closed and the connection released each time.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    OfflineResourceLog.e(TAG, "fetchSync: failed to close inputStream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private OfflineResourceData parseJson(String json) {
        try {
            JSONObject rootObject = new JSONObject(json);

            String cdnPrefix = "";
            // If the "project" object or its "cdnPrefix" is missing, the prefix stays empty; this
            // only logs a warning and the data is still returned.
            JSONObject projectObject = rootObject.optJSONObject("project");
            if (projectObject != null) {
                cdnPrefix = JsonUtil.getString(projectObject, "cdnPrefix", "");
            }
            if (cdnPrefix.isEmpty()) {
                OfflineResourceLog.w(TAG, "parseJson: cdnPrefix is empty");
            }

            JSONArray fileListArray = rootObject.optJSONArray("fileList");
            List<OfflineResourceData.OfflineFile> fileList = new ArrayList<>();
            // Entries that are not objects, or whose url is absent or empty, are skipped. For
            // example, [{"url":"a.js","md5":"x"}, 3, {"md5":"y"}] yields one file. md5 is passed
            // through unchecked.
            if (fileListArray != null) {
                for (int i = 0; i < fileListArray.length(); i++) {
                    JSONObject fileObject = fileListArray.optJSONObject(i);
                    if (fileObject == null) {
                        continue;
                    }
                    String url = JsonUtil.getString(fileObject, "url");
                    String md5 = JsonUtil.getString(fileObject, "md5");
                    if (url != null && !url.isEmpty()) {
                        fileList.add(new OfflineResourceData.OfflineFile(url, md5));
                    }
                }
            }

            OfflineResourceProject project = new OfflineResourceProject(cdnPrefix);
            OfflineResourceData data = new OfflineResourceData(project, fileList);

            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "parseJson: cdnPrefix = " + cdnPrefix
                        + ", fileCount = " + fileList.size());
            }

            return data;

        } catch (Exception e) {
            OfflineResourceLog.e(TAG, "parseJson: failed to parse JSON", e);
            return null;
        }
    }

    private String readInputStream(InputStream inputStream) throws IOException {
        // readLine strips line terminators, so lines are joined without separators; the JSON still
        // parses because line breaks only separate tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            builder.append(line);

            // The check runs after each line is appended, so one very long line is read in full
            // before it can trip the limit; going over it throws, and fetchSync returns null.
            if (builder.length() > MAX_RESPONSE_SIZE) {
                throw new IOException("Response too large, exceeded " + MAX_RESPONSE_SIZE + " bytes");
            }
        }

        return builder.toString();
    }
}
