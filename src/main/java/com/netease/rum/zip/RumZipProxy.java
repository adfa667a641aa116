/*
 * Singleton front end for zipping upload files. init stores the upload directory. Each zip method
 * builds a name from a six-character Util.createRandom prefix plus a fixed suffix, and has ZipBase
 * write that archive into the directory. zipCommonFiles and zipContextFiles return only the name
 * and drop ZipBase's result code, while zipRumFiles passes the code and full path to a callback as
 * JSON.
 */
package com.netease.rum.zip;

import android.text.TextUtils;

import com.netease.rum.check.CheckResult;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 这是压缩代理类
 *
 */
public class RumZipProxy {

    private final static String TXT_FILE = ".txt";
    private final static String CAP_FILE = ".lag";

    private static RumZipProxy sRumZipProxy;

    /**
     * Output directory for every archive; it stays null until init gets a non-empty path, so init
     * must run before any zip method.
     */
    private String mUploadFilePath = null;
    private ZipBase mZipBase = null;

    private RumZipProxy() {
        mZipBase = new ZipBase();
    }

    public static RumZipProxy getInstance() {
        if (sRumZipProxy == null) {
            sRumZipProxy = new RumZipProxy();
        }
        return sRumZipProxy;
    }

    /**
     * 压缩模块初始化
     *
     */
    public void init(String uploadFilePath) {
        LogUtil.i("RUM", "RumZipProxy [init] start");
        LogUtil.i("RUM", "RumZipProxy [init] mUploadFilePath=" + uploadFilePath);

        CheckResult.getInstance().setZipModuleEnterModule(ZipBase.INIT);
        // An empty path keeps whatever directory an earlier init stored, though the entry status
        // is still reported.
        if (TextUtils.isEmpty(uploadFilePath)) {
            return;
        }

        mUploadFilePath = uploadFilePath;
    }


    /**
     * 压缩上传目录下文件名包含 common 的 txt 文件
     *
     */
    public String zipCommonFiles() {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");

        String fileName = Util.createRandom(6) + "_common_android.zip";
        // Only .txt files here whose names contain common are packed, and ZipBase deletes those
        // originals once the archive succeeds.
        mZipBase.zipFilesFromFilter(mUploadFilePath, "common", mUploadFilePath + File.separator + fileName, TXT_FILE);
        return fileName;
    }

    public String zipContextFiles(String path) {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");

        String fileName = Util.createRandom(6) + "_context_android.zip";
        mZipBase.zipFromDir(path, mUploadFilePath + File.separator + fileName);
        return fileName;
    }

    /**
     * 压缩上下文目录下的文件
     *
     */
    public void zipRumFiles(ZipCallbackImpl callback, String path) {
        LogUtil.i("RUM", "RumZipProxy [zipRumContext] start");

        if (callback == null) {
            return;
        }

        // The full path is kept for the callback; code is SUCCESS 0, FAIL -1 or UNKNOWN -2, the
        // last also when path holds no unexpired file.
        String zipFullName = mUploadFilePath + File.separator + Util.createRandom(6) + "_context_android.zip";
        int code = mZipBase.zipFromDir(path, zipFullName);
        LogUtil.i("RUM", "RumZipProxy [zipRumContext] result=" + code);
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("zipFileName", zipFullName);
        } catch (Exception e) {
            LogUtil.w("RUM", "RumZipProxy [zipRumContext] Exception=" + e.toString());
            e.printStackTrace();
        }

        LogUtil.i("RUM", "RumZipProxy [zipRumContext] info=" + json.toString());
        callback.onZipCallback(json);
    }


}
