/*
 * Lazily created singleton that uploads the zip archives found in one directory, with at most one
 * batch in flight. init records check flags and stores the directory path. upload hands that path
 * to UploadBase.uploadFromFilter together with a callback. The callback tallies each file's
 * response code into CheckResult and calls back into Rum after every file. The busy flag set by
 * upload is cleared only from the batch-completion callback, and only when its result is true.
 */
package com.netease.rum.upload;

import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.check.CheckResult;
import com.netease.rum.util.LogUtil;

public class RumUploadProxy {

    private static RumUploadProxy sRumUploadProxy;
    /**
     * Directory scanned by upload; it stays null until init receives a non-empty path.
     */
    private String mUploadFilePath = null;
    private UploadBase mUploadBase = null;
    // 为耗时操作加锁, 防止其未执行完毕,而继续被执行
    private volatile boolean mIsStart = false;
    private final static String ZIP_FILE = ".zip";

    private RumUploadProxy() {
        mUploadBase = new UploadBase();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RumUploadProxy getInstance() {
        if (sRumUploadProxy == null) {
            sRumUploadProxy = new RumUploadProxy();
        }
        return sRumUploadProxy;
    }

    public void init(String uploadFilePath) {
        LogUtil.i("RUM", "RumUploadProxy [init] start");
        LogUtil.i("RUM", "RumUploadProxy [init] uploadFilePath=" + uploadFilePath);

        // 检测
        CheckResult.getInstance().setUploadModuleEnterModule(1);
        CheckResult.getInstance().setUploadModuleCheckInit(1);

        // An empty path keeps whatever path was stored before, and the check flags above are set
        // in either case.
        if (TextUtils.isEmpty(uploadFilePath)) {
            return;
        }

        this.mUploadFilePath = uploadFilePath;
    }

    public synchronized void upload() {
        LogUtil.i("RUM", "RumUploadProxy [upload] start");
        LogUtil.i("RUM", "RumUploadProxy [upload] mIsStart=" + mIsStart);
        // A second call while a batch is outstanding returns at once; nothing is queued for later.
        if (mIsStart) {
            LogUtil.w("RUM", "RumUploadProxy [upload] 已经在执行中");
            return;
        }

        // Set before the call because an empty directory reports completion synchronously, inside
        // uploadFromFilter, and that callback must be able to clear it. The trailing
        // "_android.zip" argument limits the scan to names containing that text.
        mIsStart = true;

        // 使用callback形式
        mUploadBase.uploadFromFilter(mUploadFilePath, ZIP_FILE, Const.URL.UPLOAD_URL,
                new MultipleFileUploadCallBackImpl() {
                    @Override
                    public void onUploadResult(boolean result) {
                        LogUtil.i("RUM", "RumUploadProxy [upload] [onUploadResult] start");
                        // uploadFromFilter always passes true, and for the last file it does so
                        // before that file's onFileUploadResult arrives.
                        if (result) {
                            mIsStart = false;
                        }
                    }

                    @Override
                    public void onFileUploadResult(int code, String fileName) {
                        LogUtil.i("RUM", "RumUploadProxy [upload] [onFileUploadResult] start");
                        LogUtil.i("RUM",
                                "RumUploadProxy [upload] [onFileUploadResult] 上传结果 code=" + code + ", fileName="
                                        + fileName);

                        // Only code 200 counts as a success; every other code is tallied as a
                        // failure.
                        if (code == 200) {
                            CheckResult.getInstance().addUploadModuleSucCount();
                        } else {
                            CheckResult.getInstance().addUploadModuleFailCount();
                        }

                        // 上传一个文件后创建一个运行态文件
                        Rum.sharedInstance().getRumRuntimeState2File(0L);
                    }

                }, "_android.zip");
    }

}
