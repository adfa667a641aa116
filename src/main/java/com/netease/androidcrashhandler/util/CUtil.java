/*
 * File helpers shared by the kit. newReportDir makes each report folder and seeds it with the
 * device file and a snapshot of parameters, conditions and tags, while str2File, copyFile and copy
 * do the writing. All report folders live under InitProxy.sUploadFilePath, so init must run first.
 */
package com.netease.androidcrashhandler.util;

import com.netease.androidcrashhandler.CustomTagManager;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;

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

    /**
     * Returns false instead of throwing, for example when the device file is missing because
     * startHuntingCrash has not written it yet.
     */
    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.e("trace", "CUtil [copyFile] " + e);
            return false;
        }
    }

    /**
     * Copies until end of stream in 8192-byte chunks and closes neither stream; the caller owns
     * both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * A new report folder &lt;type&gt;_&lt;time&gt; in the upload folder, holding the device file and
     * the parameter file; answers its path.
     */
    public static String newReportDir(String type) {
        // Example: type ANR gives a folder named ANR_ followed by the current milliseconds;
        // ZipProxy later names the zip after this folder and recovers the type from the part
        // before the last underscore.
        File dir = new File(InitProxy.sUploadFilePath, type + "_" + System.currentTimeMillis());
        dir.mkdirs();
        copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, dir.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        copyParamFile(dir.getAbsolutePath());
        return dir.getAbsolutePath();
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
        // An existing file is overwritten; conditions and tags are nested objects beside the
        // top-level parameters.
        str2File(json.toString(), dirPath, PARAM_FILE_NAME);
    }

    public static boolean str2File(String content, String dirPath, String fileName) {
        File dir = new File(dirPath);
        // Creating the folder first lets callers pass a path that does not exist yet; content is
        // written as UTF-8.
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
