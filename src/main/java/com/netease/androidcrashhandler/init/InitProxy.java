/*
 * Single holder of the application context and the upload folder path. init must run before
 * anything reads sUploadFilePath, which stays empty until then.
 */
package com.netease.androidcrashhandler.init;

import android.content.Context;

import java.io.File;

/**
 * Holds the application context and the folder where reports are gathered before upload.
 */
public class InitProxy {
    /** The folder of reports waiting for upload; empty until init. */
    public static String sUploadFilePath = "";

    private static final InitProxy sInstance = new InitProxy();
    private Context mContext;

    private InitProxy() {
    }

    public static InitProxy getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // The folder is crashhunter inside the app's private files directory, and is created if
        // missing.
        File dir = new File(mContext.getFilesDir(), "crashhunter");
        dir.mkdirs();
        sUploadFilePath = dir.getAbsolutePath();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A hardened (packed) app would need a decode file with each report; this app is not packed.
     */
    public boolean isIsHardened() {
        // Always false, so the hardened-app decode step never applies.
        return false;
    }
}
