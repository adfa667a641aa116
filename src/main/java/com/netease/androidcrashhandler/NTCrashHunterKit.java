/*
 * Front of the crash kit, a single instance reached through sharedKit. init sets up the context
 * and upload folder through InitProxy, and startHuntingCrash, which needs init, writes the device
 * file, installs the Java handler and posts leftover zips. Parameters and conditions live in
 * concurrent maps that CUtil copies into every report folder. postFile builds a report of a
 * caller-chosen type from a file and hands it to ZipProxy.
 */
package com.netease.androidcrashhandler;

import android.content.Context;
import android.text.TextUtils;

import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.other.NTAssociatedFile;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The crash kit: gathers the game's parameters, captures Java crashes and main-thread stalls,
 * and posts each report, zipped, to the upload URL.
 */
public class NTCrashHunterKit {
    private static final String TAG = "trace";
    /** The endpoint used while no upload URL is set. */
    public static final String DEFAULT_URL = "https://crashhunter.example/upload";
    /**
     * Codes passed to CrashHunterCore.callbackToUser with a Java crash and with a main-thread
     * stall.
     */
    public static final int EVENT_JAVA_CRASH = 1;
    public static final int EVENT_ANR = 2;

    private static final NTCrashHunterKit sKit = new NTCrashHunterKit();

    private final Map<String, String> mParams = new ConcurrentHashMap<>();
    private final Map<String, String> mConditions = new ConcurrentHashMap<>();
    /**
     * Volatile because ZipProxy reads it on its upload thread as each post starts, so a new URL
     * applies to posts not yet begun.
     */
    private volatile String mUrl = DEFAULT_URL;
    private NTEventOccurCallBack mCallBack;

    private NTCrashHunterKit() {
    }

    public static NTCrashHunterKit sharedKit() {
        return sKit;
    }

    public void init(Context context) {
        InitProxy.getInstance().init(context);
    }

    public void setParam(String key, String value) {
        // A null value is stored as an empty string because ConcurrentHashMap rejects null values;
        // a null key still throws.
        mParams.put(key, value == null ? "" : value);
    }

    public Map<String, String> getParams() {
        return new HashMap<>(mParams);
    }

    /**
     * The engine's native crash callback (library and method); a Java-side kit cannot call it, so
     * it is sent with the parameters as so_<key>.
     */
    public void setSoParam(String key, String value) {
        setParam("so_" + key, value);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setNTEventOccurCallBack(NTEventOccurCallBack callBack) {
        mCallBack = callBack;
    }

    public NTEventOccurCallBack getNTEventOccurCallBack() {
        return mCallBack;
    }

    /**
     * Writes the device file, takes over uncaught exceptions and posts the reports that earlier
     * runs left behind. Needs init first.
     */
    public void startHuntingCrash() {
        Context context = InitProxy.getInstance().getContext();
        if (context == null) {
            LogUtils.e(TAG, "NTCrashHunterKit [startHuntingCrash] init first");
            return;
        }
        // The device file is written before the handler is installed so a crash report can copy
        // it; leftover zips are queued last, on ZipProxy's upload thread.
        DiInfo.write(context);
        AndroidCrashHandler.getInstance().install();
        ZipProxy.getInstance().uploadZipFiles(InitProxy.sUploadFilePath);
    }

    public String getUploadFileDir() {
        return InitProxy.sUploadFilePath;
    }

    /**
     * A file for postFile named fileName, holding content, or the bytes of the file at filePath
     * when that is not empty.
     */
    public NTAssociatedFile initWithFile(String fileName, String content, String filePath) {
        return new NTAssociatedFile(fileName, content, filePath);
    }

    /**
     * Posts the file as a report of the given type, with the device file, the parameters and
     * extraParams (may be null).
     */
    public void postFile(NTAssociatedFile file, Map<String, String> extraParams, String type) {
        // Without init the upload folder path is empty, and the post is dropped without a log
        // line.
        if (file == null || TextUtils.isEmpty(InitProxy.sUploadFilePath)) {
            return;
        }
        String dir = CUtil.newReportDir(type);
        if (extraParams != null) {
            CUtil.str2File(new JSONObject(extraParams).toString(), dir, "extra_params.json");
        }
        // A path wins over content: the file at it is copied into the report under fileName, and
        // if the copy fails the report goes without it. Otherwise content is written, or an empty
        // file when content is null.
        if (!TextUtils.isEmpty(file.getFilePath())) {
            CUtil.copyFile(file.getFilePath(), dir + "/" + file.getFileName());
        } else {
            CUtil.str2File(file.getContent() == null ? "" : file.getContent(), dir, file.getFileName());
        }
        ZipProxy.getInstance().zipAndUploadTypeFile(type, dir, InitProxy.sUploadFilePath);
    }

    /** Conditions are sent with every report while they are bound. */
    public void safelyBindCondition(String key, String value) {
        mConditions.put(key, value == null ? "" : value);
    }

    /** Unbinds the key only while it is still bound to this value. */
    public void safelyUnbindCondition(String key, String value) {
        // Example: with scene bound to battle, unbinding scene with menu leaves it bound, while
        // unbinding with battle removes it. A null value matches the empty string stored for null.
        mConditions.remove(key, value == null ? "" : value);
    }

    public Map<String, String> getConditions() {
        return new HashMap<>(mConditions);
    }

    /** JSON commands with a methodId: detectANR, captureThreadBacktrace, custom tags... */
    public void ntExtendFunc(String info) {
        CrashHunterCore.getInstance().extendFuncHandler(info);
    }
}
