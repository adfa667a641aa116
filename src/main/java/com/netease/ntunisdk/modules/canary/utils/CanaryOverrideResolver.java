/*
 * Reads an optional JSON override file and turns it into a Result of environment name, debug flag
 * and host. The file is looked for in the app's external files directory, or in the internal one
 * when external storage is unavailable. A missing file, an unreadable file and malformed JSON all
 * give the same empty defaults, so callers never see an exception. The file is read again on every
 * call and nothing is cached.
 */
package com.netease.ntunisdk.modules.canary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 覆盖配置解析：读取应用外部文件目录（无则内部文件目录）下的 UNISDK_CANARY_CONTROL 文件，
 * JSON 格式 {"env": "服务端环境名", "debug": true, "host": "灰度服务域名[:端口]"}。
 * 文件不存在或无法解析时使用默认值：env 为空、非 debug、按地区解析域名。
 */
public final class CanaryOverrideResolver {

    private static final String TAG = "CanaryOverrideResolver";
    public static final String FILE_NAME = "UNISDK_CANARY_CONTROL";

    private CanaryOverrideResolver() {}

    /**
     * Each field falls back on its own, so a file holding only {"debug": true} gives env "",
     * isDebug true and host "".
     */
    public static final class Result {
        public final String envName;
        public final boolean isDebug;
        /**
         * Host of the canary service; empty when RegionResolver picks it by region.
         */
        public final String host;

        Result(String envName, boolean isDebug, String host) {
            this.envName = envName;
            this.isDebug = isDebug;
            this.host = host;
        }
    }

    public static Result resolve(Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir != null ? dir : context.getFilesDir(), FILE_NAME);
        // A directory with this name also fails the check and is treated as no file.
        if (!file.isFile()) {
            return new Result("", false, "");
        }
        try {
            JSONObject json = new JSONObject(readFile(file));
            LogHelper.i(TAG, "Override file found: " + json);
            return new Result(json.optString("env", ""), json.optBoolean("debug", false), json.optString("host", ""));
        } catch (Exception e) {
            LogHelper.e(TAG, "Override file unreadable: " + file, e);
            return new Result("", false, "");
        }
    }

    private static String readFile(File file) throws java.io.IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length, so reading stops at that many bytes; if
            // fewer arrive, say 10 of 12, only the 10 read are decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1) {
                offset += n;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
