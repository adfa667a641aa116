/*
 * Singleton that holds crash-reporting flags and a thread-snapshot quota, and packs thread
 * backtraces for upload. Each snapshot goes into a new timestamped BACKTRACE_SNAPSHOT folder under
 * InitProxy.sUploadFilePath. The folder gets a copy of the current DiInfo file, the parameter
 * files, a backtrace.stack file and, when hardening is reported, a decode dump. ZipProxy then zips
 * and uploads it. extendFuncHandler parses a JSON command and routes it by methodId to ANR
 * detection, snapshot capture or custom tags, while callbackToUser forwards events to the kit's
 * registered callback.
 */
package com.netease.androidcrashhandler;

import com.netease.androidcrashhandler.GameThreadHeartBeat.GameThreadHeartBeatManager;
import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;

import org.json.JSONObject;

public class CrashHunterCore {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance
     * handed out by getInstance.
     */
    private static CrashHunterCore sCrashHunterCore = new CrashHunterCore();
    /**
     * Quota for captureThreadBackTraceLimit; it starts at 0, so that method refuses every capture
     * until setCaptureThreadBackTraceLimit raises it.
     */
    private long captureThreadBackTraceLimit = 0;
    /**
     * Counts only successful captures made through captureThreadBackTraceLimit; nothing in this
     * class resets it.
     */
    private long captureThreadCount = 0;
    private boolean isChildProcess = false;
    private boolean mBlueStackEnable = false;
    private boolean mMuMuEnable = false;
    /**
     * Library logging defaults to on, while the emulator flags default to off.
     */
    private boolean mEnableLibLog = true;

    private CrashHunterCore() {}

    /**
     * 获取CrashHunterCore的单例
     */
    public static CrashHunterCore getInstance() {
        return sCrashHunterCore;
    }

    /**
     * 线程快照捕获回溯栈
     */
    public boolean captureThreadBackTrace(long tid) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");

        // The millisecond timestamp keeps snapshots in separate folders; two calls in the same
        // millisecond would share one.
        File pkgFilesDirPath = new File(InitProxy.sUploadFilePath, "BACKTRACE_SNAPSHOT" + "_" + System.currentTimeMillis());
        if (!pkgFilesDirPath.exists()) {
            pkgFilesDirPath.mkdirs();
        }

        //根据参数名拷贝参数值文件
        CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, pkgFilesDirPath.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        CUtil.copyParamFile(pkgFilesDirPath.getAbsolutePath());
        File captureDirPath = new File(pkgFilesDirPath.getAbsoluteFile(), "backtrace.stack");

        // Native capture writes the stack into backtrace.stack inside the folder, limited to the
        // frame count from ConfigCore.
        boolean captureResult = AndroidCrashHandler.getInstance().captureStackBackTrace(captureDirPath.getAbsolutePath(), tid, ConfigCore.getInstance().getThreadSnapshotFrameMax());

        if (!captureResult) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] capture fail");
            pkgFilesDirPath.delete();
        }

        // Runs whether or not the capture succeeded, so the decode dump is written even for a
        // failed snapshot.
        if (InitProxy.getInstance().isIsHardened()) {
            AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(pkgFilesDirPath.getAbsolutePath());
        }

        // Only a successful capture is zipped and uploaded.
        if (captureResult) {
            ZipProxy.getInstance().zipAndUploadTypeFile("BACKTRACE_SNAPSHOT", pkgFilesDirPath.getAbsolutePath(), InitProxy.sUploadFilePath);
        }

        // captureThreadBackTraceLimit uses this result to decide whether the attempt uses up
        // quota.
        return captureResult;
    }

    public void captureThreadBackTraceLimit(long tid) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");

        // Example: with limit 3, three successful captures bring the count to 3, so the fourth
        // call returns here; failed captures do not raise the count.
        if (captureThreadCount >= captureThreadBackTraceLimit) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] thread snapshot count is over limit");
            return;
        }

        if (captureThreadBackTrace(tid)) {
            captureThreadCount += 1;
        }
    }

    //原生层捕获回溯栈字符串
    public void sendThreadBackTrace(String js) {

        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");

        // Same folder layout as captureThreadBackTrace, but the stack text arrives ready-made in
        // js, so there is no success check and no quota.
        File pkgFilesDirPath = new File(InitProxy.sUploadFilePath, "BACKTRACE_SNAPSHOT" + "_" + System.currentTimeMillis());
        if (!pkgFilesDirPath.exists()) {
            pkgFilesDirPath.mkdirs();
        }

        //根据参数名拷贝参数值文件
        CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, pkgFilesDirPath.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        CUtil.copyParamFile(pkgFilesDirPath.getAbsolutePath());
        CUtil.str2File(js, pkgFilesDirPath.getAbsolutePath(), "backtrace.stack");

        if (InitProxy.getInstance().isIsHardened()) {
            AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(pkgFilesDirPath.getAbsolutePath());
        }

        // Always zipped and uploaded, whatever js contained.
        ZipProxy.getInstance().zipAndUploadTypeFile("BACKTRACE_SNAPSHOT", pkgFilesDirPath.getAbsolutePath(), InitProxy.sUploadFilePath);

    }

    /**
     * 通用回调
     */
    public void callbackToUser(int cmd,JSONObject params){
        // With no callback registered, the event is dropped without notice.
        NTEventOccurCallBack ntEventOccurCallBack = NTCrashHunterKit.sharedKit().getNTEventOccurCallBack();
        // 如果有回调
        if (ntEventOccurCallBack != null) {
            try {
                // Errors from the callback, or from a null params, are caught here and never reach
                // the caller.
                ntEventOccurCallBack.onNTEventOccurCallBack(cmd, params.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 扩展功能回调
     */
    public void extendFuncHandler(String data) {
        try {
            // Malformed JSON throws and is caught below; a missing methodId becomes an empty
            // string and falls through to default.
            JSONObject jsonObject=new JSONObject(data);
            String methodId = jsonObject.optString("methodId");

            switch (methodId){
                case "detectANR":{
                    // optBoolean gives false when the key is absent, so a command without
                    // "enabled" disables the plugin.
                    boolean enabled = jsonObject.optBoolean("enabled");
                    if(enabled){
                        GameThreadHeartBeatManager.getInstance().startPlugin();
                    }else {
                        GameThreadHeartBeatManager.getInstance().disablePlugin();
                    }
                }
                    break;
                case "suspendDetectANR":{
                    boolean suspend = jsonObject.optBoolean("suspend");
                    GameThreadHeartBeatManager.getInstance().suspendOrResumeGameThreadHeartBeat(suspend);
                }
                    break;
                case "captureThreadBacktrace":{
                    // A missing tid becomes 0 and is passed on as it is.
                    long tid = jsonObject.optLong("tid");
                    captureThreadBackTraceLimit(tid);
                }
                    break;
                case "setCustomTagString":{
                    String tag_key = jsonObject.optString("tag_key");
                    String tag_value = jsonObject.optString("tag_value");
                    CustomTagManager.getInstance().setCustomTag(tag_key,tag_value);
                }
                    break;
                case "setCustomTagNumber":{
                    String tag_key = jsonObject.optString("tag_key");
                    // Takes the numeric overload of setCustomTag; a missing tag_value becomes 0.
                    long tag_value = jsonObject.optLong("tag_value");
                    CustomTagManager.getInstance().setCustomTag(tag_key,tag_value);
                }
                    break;
                case "removeCustomTag":{
                    String tag_key = jsonObject.optString("tag_key");
                    CustomTagManager.getInstance().removeCustomTag(tag_key);
                }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    //setter getter
    public void setCaptureThreadBackTraceLimit(long captureThreadBackTraceLimit) {
        // Does not reset the count, so a limit set below the captures already made blocks further
        // captures.
        this.captureThreadBackTraceLimit = captureThreadBackTraceLimit;
    }

    public boolean isChildProcess() {
        return isChildProcess;
    }

    public void setChildProcess(boolean childProcess) {
        // Only stored here; other code reads it through isChildProcess.
        isChildProcess = childProcess;
    }



    public void setBlueStackEnable(boolean blueStackEnable){
        mBlueStackEnable = blueStackEnable;
    }

    public boolean isBlueStackEnable() {
        return mBlueStackEnable;
    }

    public boolean isEnableLibLog() {
        return mEnableLibLog;
    }

    public boolean isMuMuEnable() {
        return mMuMuEnable;
    }

    public void setMuMuEnable(boolean muMuEnable) {
        mMuMuEnable = muMuEnable;
    }

    public void setEnableLibLog(boolean enableLibLog) {
        mEnableLibLog = enableLibLog;
    }

}
