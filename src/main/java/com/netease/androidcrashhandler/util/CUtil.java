package com.netease.androidcrashhandler.util;

import com.netease.androidcrashhandler.CustomTagManager;
import com.netease.androidcrashhandler.NTCrashHunterKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers of the kit.
 */
public class CUtil {
    /** The name of the parameter file in a report. */
    public static final String PARAM_FILE_NAME = "params.json";

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("trace", "CUtil [copyFile] " + e);
            return false;
        }
    }

    /**
     * Writes the kit's parameters, its bound conditions and the custom tags, as they are now, into
     * the folder of a report.
     */
    public static void copyParamFile(String dirPath) {
        JSONObject json = new JSONObject(NTCrashHunterKit.sharedKit().getParams());
        try {
            json.put("conditions", new JSONObject(NTCrashHunterKit.sharedKit().getConditions()));
            json.put("custom_tags", new JSONObject(CustomTagManager.getInstance().getTags()));
        } catch (JSONException e) {
            LogUtils.e("trace", "CUtil [copyParamFile] " + e);
        }
        str2File(json.toString(), dirPath, PARAM_FILE_NAME);
    }

    public static boolean str2File(String content, String dirPath, String fileName) {
        File dir = new File(dirPath);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtils.e("trace", "CUtil [str2File] " + e);
            return false;
        }
    }
}
