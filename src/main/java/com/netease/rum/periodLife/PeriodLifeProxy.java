/*
 * Runs the periodic collection cycle: a singleton keeps the current output directory, fans period
 * events out to registered listeners, and on each clock callback decides when to send listeners a
 * time tick and when to switch to a new directory. init must run before start, because init finds
 * a leftover non-empty directory from an earlier run and start zips and uploads it before creating
 * a fresh one. mLock guards dirPath so that createDir, sendFileToUpload and getDirPath see one
 * consistent value. mIndex counts callbacks and drives both the refresh interval and the directory
 * interval.
 */
package com.netease.rum.periodLife;

import android.text.TextUtils;

import com.netease.rum.Rum;
import com.netease.rum.clock.ClockProxy;
import com.netease.rum.clock.TimeCallbackImpl;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.rumNative.RumNativeInterface;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.RumUploadProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.RumZipProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodLifeProxy {

    private static final String TAG = "LifeHandlerProxy";
    private static PeriodLifeProxy sLifeHandlerProxy = null;
    /**
     * Current output directory. After init it is a leftover directory or an empty string, and
     * createDir replaces it.
     */
    private String dirPath = null;

    /**
     * Listeners in registration order; the four dispatch methods call them in that order.
     */
    private ArrayList<PeriodLifeListener> lifeEventImplList = new ArrayList<>();
    /**
     * Callback counter. start sets it to 1 before the clock is registered, and each clock callback
     * increments it.
     */
    private int mIndex = 0;
    /**
     * Number of callbacks between listener time ticks. It is used as a modulo divisor, so it must
     * stay positive.
     */
    private int mReFreshTime = 30;//依data接口，默认30
    /**
     * Number of ticks per output directory. A zero value from the config falls back to 30, since
     * it is used as a modulo divisor.
     */
    private int mDirBuildTime = 30;
    /**
     * Lock object guarding reads and writes of dirPath.
     */
    private byte[] mLock = new byte[0];

    private PeriodLifeProxy(){

    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static PeriodLifeProxy getInstance(){
        if(sLifeHandlerProxy == null){
            sLifeHandlerProxy = new PeriodLifeProxy();
        }
        return sLifeHandlerProxy;
    }

    /**
     * The Epi and scene proxies are initialised first, then dirPath is set to the leftover
     * directory (if any) so that start can flush it.
     */
    public void init(){
        EpiDataProxy.getInstance().init();
        ScenesProxy.getInstance().init();
        dirPath = getLastTimeDir();
    }

    public void start(){
        LogUtil.i("RUM", "PeriodLifeProxy [start] start");
        mReFreshTime = ConfigProxy.getInstance().getConfigData().getEpiProbeInterval();
        // Values of zero or below, and Integer.MAX_VALUE, fall back to 30, so the modulo in the
        // clock callback never divides by zero.
        if(mReFreshTime <= 0 || mReFreshTime == Integer.MAX_VALUE){
            mReFreshTime = 30;
        }
        mDirBuildTime = ConfigProxy.getInstance().getConfigData().getEpiProbeTimesPerFile();
        if(mDirBuildTime == 0){
            mDirBuildTime = 30;
        }
        LogUtil.i("RUM", "PeriodLifeProxy [start] epi refresh =" + mReFreshTime + "Dir refresh:" + mDirBuildTime);

        //处理上次遗留的目录
        zipAndUpload(dirPath);

        createDir();
        // The native side is given the new directory before any period starts, so its first writes
        // land there.
        RumNativeInterface.getInstance().setPeriodDataDir(dirPath);

        // Listeners get the period start, then an immediate time tick, without waiting a full
        // refresh interval. mIndex becomes 1 here.
        periodStart(System.currentTimeMillis());
        mIndex ++;
        callOnTime(System.currentTimeMillis());
        ClockProxy.getInstance().addTimeCallbackImpl(1, new TimeCallbackImpl() {
            @Override
            public void onTimeCallback(long timeMills) {
                mIndex++;
                // Because mIndex is already 1, with an interval of 30 the first tick fires after
                // 29 callbacks, at mIndex 30, and then at 60, 90 and so on.
                if (mIndex % mReFreshTime == 0) {
                    LogUtil.i("RUM", "PeriodLifeProxy [start] start 刷新 mIndex=" + mIndex);
                    LogUtil.i("RUM", "PeriodLifeProxy [start] start SrcData.getInstance().getSceneDataJson()=" + SrcData.getInstance().getSceneDataJson().toString());
                    callOnTime(timeMills);
                }
                // Rotation runs on its own multiple; when both intervals divide mIndex, the time
                // tick fires first. The old path is captured before createDir overwrites dirPath.
                // Listeners and the native side move to the new directory before the old one is
                // zipped, so new writes do not go into the directory being compressed.
                if (mIndex % mDirBuildTime == 0) {
                    LogUtil.i("RUM", "PeriodLifeProxy [start] start 打包 mIndex=" + mIndex);

                    //用作zip
                    String curDirPath = dirPath;
                    //创建新目录
                    createDir();
                    // dir改变,通知观察者
                    PeriodLifeProxy.this.onPathChange(dirPath);

                    //将新路径传递到rumNativeLib中同步memstream
                    RumNativeInterface.getInstance().setPeriodDataDir(dirPath);

                    // 关闭之前的文件做文件整理
                    zipAndUpload(curDirPath);
                }

            }
        }, true);
    }

    /**
     * 查找上次采样遗留的非空目录并返回其路径，空目录直接删除
     */
    private String getLastTimeDir() {
        //循环遍历upload目录下的目录
        File file = new File(Rum.sUploadDirAbsolutePath + File.separator);
        File[] files = file.listFiles();// 获取目录下的所有文件或文件夹
        // listFiles returns null when the upload directory is missing or unreadable; in that case
        // the empty string is returned.
        if (files != null) {
            /*reorder to {最新文件,......,最老文件} 按照目录修改时间降序排序*/
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File dir1, File dir2) {
                    // Compares by sign rather than casting the long difference to int, which
                    // avoids overflow. A newer directory yields -1, so the array is sorted newest
                    // first.
                    long diff = dir1.lastModified() - dir2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        //如果 if 中修改为 返回-1 同时此处修改为返回 1  排序时就是降序
                        return 1;
                }

                public boolean equals(Object obj) {
                    return true;
                }
            });

            try {
                for (int i = 0; i < files.length; i++) {
                    File zipFile = files[i];
                    // Only directories with createDir's prefix are considered. Empty ones met
                    // before the newest non-empty one are deleted; older directories after it are
                    // left as they are.
                    if (zipFile.isDirectory() && zipFile.getName().startsWith("rum_context_")) {         //过滤文件夹
                        if (zipFile.listFiles() != null && zipFile.listFiles().length > 0) {
                            LogUtil.i("RUM", "PeriodLifeProxy [clearAndZipLastTimeDir] 有遗留文件:" + zipFile.getAbsolutePath());

                            // 有文件，返回文件夹，做压缩
                            return zipFile.getAbsolutePath();
                        } else {
                            // 如果没有文件，直接删除本文件夹
                            zipFile.delete();
                        }
                    }
                }
            }catch(Throwable e) {
                e.printStackTrace();
            }
        }
        // An empty result means there is nothing to flush; zipAndUpload treats it as a no-op.
        return "";
    }

    /**
     * Copies a file into the current directory under the same name. If the source is missing or no
     * directory exists yet, nothing happens. Holding the lock keeps dirPath from being swapped in
     * the middle of the copy.
     */
    public void sendFileToUpload(String srcFile){
        File file = new File(srcFile);
        if(!file.exists()){
            return;
        }
        synchronized (mLock) {
            if(TextUtils.isEmpty(dirPath)) {
                return;
            }
            Util.copy(srcFile, dirPath + "/" + file.getName(), true);
            LogUtil.i("RUM", "PeriodLifeProxy [sendFileToUpload] copy file:" + srcFile);
        }
    }

    /**
     * Order matters: ftime data is merged into app.perf before zipping, so the archive contains
     * the merged file. The upload is then triggered at once.
     */
    private void zipAndUpload(String dirPath){
        if(TextUtils.isEmpty(dirPath)){
            return;
        }
        LogUtil.i("RUM", "PeriodLifeProxy [zipAndUpload] start===" + dirPath);
        //把新数据加进去
        handleFile(dirPath);
        //压缩
        zip(dirPath);
        //立即上传
        RumUploadProxy.getInstance().upload();
    }

    /**
     * Builds names like rum_context_000000042_ followed by the current millis. nextInt(1000000000)
     * gives 0 to 999999999, so the random part is always nine digits. The prefix is what
     * getLastTimeDir looks for.
     */
    private void createDir(){
        LogUtil.i("RUM", "PeriodLifeProxy [createDir] start");
        synchronized (mLock){
            Random random = new Random();
            String uuid = "rum_context_" + String.format("%09d", random.nextInt(1000000000)) + "_" + System.currentTimeMillis();
            dirPath = Rum.sUploadDirAbsolutePath + File.separator + uuid;
            LogUtil.i("RUM", "PeriodLifeProxy [createDir] dirPath=" + dirPath);
            if(!TextUtils.isEmpty(dirPath)){
                File f = new File(dirPath);
                if(!f.exists()){
                    LogUtil.i("RUM", "PeriodLifeProxy [createDir] 创建目录：" + dirPath);
                    f.mkdirs();
                }
            }
        }
    }

    /**
     * Reads under the lock so the caller never sees a value that createDir is still writing.
     */
    public String getDirPath(){
        synchronized (mLock){
            return this.dirPath;
        }
    }

    public void zip(String dirPath){
        LogUtil.i("RUM", "PeriodLifeProxy [zip] start");
        RumZipProxy.getInstance().zipContextFiles(dirPath);
        LogUtil.i("RUM", "PeriodLifeProxy [zip] end");
    }

    /**
     * Merges the non-empty ftime array from ftime_android.txt into the app.perf JSON under the key
     * ftime, rewrites app.perf, then deletes the ftime file so the data is not merged twice. If
     * either file is empty or missing, or the array is empty, nothing changes. Parse and IO errors
     * are caught and printed.
     */
    private void handleFile(String dirPath){
        LogUtil.i("RUM", "PeriodLifeProxy [handleFile] start");
        try {
            String str = Util.file2Str(dirPath, "app.perf");
            String str2 = "";
            //文件存在并有内容
            if (!TextUtils.isEmpty(str)) {
                JSONObject epiInfoJson = new JSONObject(str);
                LogUtil.i("RUM", "PeriodLifeProxy [handleFile] epiInfoJson=" + epiInfoJson.toString());
                //读取Android的ftime文件中的信息
                str2 = Util.file2Str(dirPath, "ftime_android.txt");
                if(TextUtils.isEmpty(str2)){
                    return;
                }
                JSONObject ftimeInfoJson = new JSONObject(str2);
                LogUtil.i("RUM", "PeriodLifeProxy [handleFile] ftimeInfoJson=" + ftimeInfoJson.toString());
                if(ftimeInfoJson.has("ftime")) {
                    JSONArray jsonArray = ftimeInfoJson.optJSONArray("ftime");
                    if(jsonArray != null && jsonArray.length() > 0) {
                        epiInfoJson.put("ftime", jsonArray);

                        Util.str2File(epiInfoJson.toString(), dirPath, "app.perf", true);
                        File file = new File(dirPath, "ftime_android.txt");
                        if(file.exists())
                            file.delete();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored. Adding the same listener twice makes it receive every event twice.
     */
    public void addLifeEventListener(PeriodLifeListener lifeEventImpl){
        if(lifeEventImpl != null){
            lifeEventImplList.add(lifeEventImpl);
        }
    }

    public void periodStart(long startTimeMills){
        for(int i=0; i<lifeEventImplList.size(); i++){
            lifeEventImplList.get(i).onPeriodStart(startTimeMills);
        }
    }

    public void periodEnd(long endTimeMills){
        for(int i=0; i<lifeEventImplList.size(); i++){
            lifeEventImplList.get(i).onPeriodEnd(endTimeMills);
        }
    }

    /**
     * Called by rotation with the newly created directory.
     */
    public void onPathChange(String newPath){
        for(int i=0; i<lifeEventImplList.size(); i++){
            lifeEventImplList.get(i).onPathChange(newPath);
        }
    }

    public void callOnTime(long curTime){
        for(int i=0; i<lifeEventImplList.size(); i++){
            lifeEventImplList.get(i).onTimeCallback(curTime);
        }
    }
}
