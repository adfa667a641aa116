/*
 * Holds the outcome of one HTTP request: an error code and message, the status, headers, content
 * type and a body kept as text, as raw bytes or as a local file path. Utils.isTextContent on
 * contentType decides which body field is meaningful. toJSON and fromJSON turn the object into
 * JSON text and back, which is how it is persisted. size gives an approximate footprint in KB for
 * an in-memory cache, and getHeaderProperty looks up a header by name without regard to case.
 */
package com.netease.ntunisdk.evonet;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    public int code;            // error code

    public String message;      // error msg

    public String url;          // 请求Url

    public String httpBody;       // HTTP响应信息
    public String httpBodyFile;   // 非文本响应的本地文件路径，同httpBody互斥
    public byte[] httpBodyBytes;  // 响应二进制内容，同httpBody互斥
    public String contentType;    // 响应Content-Type
    public int httpCode;        // HTTP状态码

    /**
     * Maps each header name to all its values; entries with a null name are skipped when printing
     * or serializing.
     */
    public Map<String, List<String>> headers;

    public Throwable throwable;   // 异常信息

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("url:\n").append(url).append("\n");
        sb.append("Response{\n");
        sb.append("  code=").append(code).append(",\n");
        sb.append("  message='").append(message != null ? message : "null").append("',\n");
        sb.append("  httpCode=").append(httpCode).append(",\n");
        sb.append("  contentType='").append(contentType != null ? contentType : "null").append("',\n");

        // An empty map prints the same as a null one, as headers=null.
        if (headers != null && !headers.isEmpty()) {
            sb.append("  headers={\n");
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (key == null) {
                    continue;
                }
                sb.append("    ").append(key).append(": ");
                // One value prints as a quoted string and several as a bracketed list; an empty
                // list leaves only the name and ": ".
                if (values.size() == 1) {
                    sb.append("'").append(values.get(0)).append("',\n");
                } else if (values.size() > 1) {
                    sb.append("[");
                    boolean first = true;
                    for (String value : values) {
                        if (!first) {
                            sb.append(", ");
                        }
                        sb.append("'").append(value).append("'");
                        first = false;
                    }
                    sb.append("],\n");
                }
            }
            sb.append("  },\n");
        } else {
            sb.append("  headers=null,\n");
        }

        // Text content shows the body itself; anything else shows only the byte count and the file
        // path, so a binary body is never dumped into the string.
        if (Utils.isTextContent(contentType)) {
            sb.append("  httpBody='").append(httpBody != null ? httpBody : "null").append("',\n");
        } else {
            String size = httpBodyBytes != null ? String.valueOf(httpBodyBytes.length) + " bytes" : "null";
            sb.append("  httpBodyBytes=[").append(size).append("],\n");
            sb.append("  downloadFile='").append(httpBodyFile != null ? httpBodyFile : "null").append("',\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Builds the form that fromJSON reads back; a JSONException stops the filling and returns
     * whatever keys were already put.
     */
    public JSONObject toJSON() {
        JSONObject res = new JSONObject();
        try {
            if (Utils.isTextContent(contentType)) {
                // Null and empty bodies both become JSON null, so an empty body reads back as
                // null.
                if (httpBody == null || httpBody.isEmpty()) {
                    res.put("httpBody", JSONObject.NULL);
                } else {
                    // 尝试以json形式存储，但是可能会失败
                    try {
                        // A body that parses as a JSON object is nested as an object, and any
                        // other body stays a plain string; fromJSON's optString turns a nested
                        // object back into JSON text, which can differ in whitespace from the
                        // received body.
                        res.put("httpBody", new JSONObject(httpBody));
                    } catch (JSONException e) {
                        res.put("httpBody", httpBody);
                    }
                }
            } else {
                // Only the file path is saved for non-text content; without a path, nothing of the
                // body survives a reload.
                res.put("downloadFile", httpBodyFile == null ? JSONObject.NULL : httpBodyFile);
                // httpBodyBytes 不存储
            }

            if (headers == null || headers.isEmpty()) {
                res.put("headers", JSONObject.NULL);
            } else {
                JSONObject headresObj = new JSONObject();
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    List<String> values = entry.getValue();
                    if (key == null) {
                        continue;
                    }
                    // Mirrors toString: one value becomes a string and several become a JSON
                    // array; a name with an empty list is left out.
                    if (values.size() == 1) {
                        headresObj.put(key, values.get(0));
                    } else if (values.size() > 1) {
                        headresObj.put(key, new JSONArray(values));
                    }
                }
                res.put("headers", headresObj);
            }

            // A null url is written as "" rather than as JSON null.
            String urlStr = url != null ? url : "";
            res.put("url", urlStr);
            res.put("code", code);
            res.put("message", message != null ? message : JSONObject.NULL);
            res.put("httpCode", httpCode);
            res.put("contentType", contentType != null ? contentType : JSONObject.NULL);
        } catch (JSONException e) {
            Logger.logStackTrace(e);
        }
        return res;
    }

    /**
     * Returns null for null or empty input and for any parse failure, logging the stack trace in
     * the second case; missing numbers default to 0 and a missing url to "".
     */
    public static Response fromJSON(String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            Response res = new Response();
            res.code = json.optInt("code", 0);
            res.url = json.optString("url", "");
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves message null rather than the text "null".
            res.message = json.isNull("message") ? null : json.optString("message");

            res.httpBody = json.isNull("httpBody") ? null : json.optString("httpBody");
            res.httpBodyFile = json.isNull("downloadFile") ? null : json.optString("downloadFile");
            res.httpCode = json.optInt("httpCode", 0);
            // A missing key leaves contentType null.
            res.contentType = json.optString("contentType", null);

            // optJSONObject gives null when "headers" is missing or is not an object, and headers
            // then stays null.
            JSONObject headers = json.optJSONObject("headers");
            if (headers != null) {
                res.headers = new HashMap<>();
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = headers.get(key);
                    List<String> strings = new ArrayList<>();
                    // An array is copied element by element, a string becomes a one-element list,
                    // and any other non-null value becomes its toString text.
                    if (value instanceof JSONArray) {
                        JSONArray arr = (JSONArray) value;
                        for (int i = 0; i < arr.length(); ++i) {
                            strings.add(arr.optString(i));
                        }
                    } else if (value instanceof String) {
                        strings.add((String) value);
                    } else {
                        // 可能为null
                        if (!headers.isNull(key)) {
                            strings.add(value.toString());
                        }
                    }
                    // Names whose list ends up empty, such as a JSON null or an empty array, are
                    // not added.
                    if (!strings.isEmpty()) {
                        res.headers.put(key, strings);
                    }
                }
            }
            return res;
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * 查找响应头Header字段，获取所有value拼接后的String
     *
     * @param key 目标字段名（大小写不敏感）
     * @return 匹配的字段值字符串，找不到则返回null
     */
    public String getHeaderProperty(String key) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry == null) {
                continue;
            }
            String k = entry.getKey();
            if (!TextUtils.isEmpty(k) && k.equalsIgnoreCase(key)) {
                List<String> v = entry.getValue();
                StringBuilder sb = new StringBuilder();
                if (v != null) {
                    for (String line : v) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(line);
                    }
                }
                return sb.toString().trim();
            }
        }
        return null;
    }

    /**
     * 缓存大小
     *
     * @return 内存总大小，精确到KB
     */
    public int size() {
        int len = 0;
        len += (url != null ? url.getBytes().length : 0);
        len += (message != null ? message.getBytes().length : 0);
        len += (httpBody != null ? httpBody.getBytes().length : 0);
        len += (httpBodyBytes != null ? httpBodyBytes.length : 0);
        len += (contentType != null ? contentType.getBytes().length : 0);
        len += (httpBodyFile != null ? httpBodyFile.getBytes().length : 0);

        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String k = entry.getKey();
                List<String> v = entry.getValue();
                len += (k != null ? k.getBytes().length : 0);
                if (null != v) {
                    for (String line : v) {
                        len += (line != null ? line.getBytes().length : 0);
                    }
                }
            }
        }
        // 简单一个结构的开销
        len += 1024 + 7;
        return len / 1024;
    }
}
