/*
 * Reads login history and a transfer marker from a per-app directory in external storage.
 * getHistoryAccounts loads the history file and hands its UTF-8 text to LoginHistory.parseHistory.
 * hasTransferred tests for an empty marker file in the same directory, and setTransferred creates
 * it. Each call resolves the directory again and creates it when it is absent.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SdcardHistoryStore {

    private static File getHistoryDir(Context context) {
        String appId = String.valueOf(LoginHistory.getAppId(context));
        // The path is .Android/data/npsdk/<appId> under the external storage root. The result of
        // mkdirs is not checked, so a failure only shows up later as a missing file.
        File sdcardDir = new File(Environment.getExternalStorageDirectory(), ".Android" + File.separator + "data" + File.separator + "npsdk" + File.separator + appId);
        if (!sdcardDir.exists()) {
            sdcardDir.mkdirs();
        }
        return sdcardDir;
    }

    public List getHistoryAccounts(Context context) {
        Logger2.log("Larkfield_InSdcard Enter getHistoryAccounts...");

        List accounts = new ArrayList();
        File dir = getHistoryDir(context);
        String appId = String.valueOf(LoginHistory.getAppId(context));

        String sdcardFilePath = dir.getAbsolutePath();
        // The history file name is the app id followed by a fixed suffix, so different apps never
        // share a file.
        File sdcardFile = new File(sdcardFilePath, appId + "neshhistoryaccounts.dat");
        if (!sdcardFile.exists()) {
            Logger2.log("Larkfield_InSdcard Exit getHistoryAccounts, sdcardFile not exist.");
            return accounts;
        }

        FileInputStream sdcardFileInputStream = null;
        try {
            sdcardFileInputStream = new FileInputStream(sdcardFile);
            // The buffer is sized to the file length. Any error in reading or parsing is logged,
            // and the empty list created above is returned.
            byte[] bytes = new byte[(int) sdcardFile.length()];
            sdcardFileInputStream.read(bytes);
            String content = new String(bytes, "UTF-8");
            accounts = LoginHistory.parseHistory(content);
        } catch (Throwable e) {
           Logger2.log(e);
        }finally {
            try {
                if(sdcardFileInputStream!=null){
                    sdcardFileInputStream.close();
                }
            }catch (Exception e){

            }
        }

        return accounts;
    }

    public boolean hasTransferred(Context context) {
        File dir = getHistoryDir(context);
        // Only the existence of this marker file matters; it is never read or written.
        File file = new File(dir, "X19oYXNfdHJhbnNmZXJyZWQ=");
        boolean result = file.exists();
        Logger2.log("Larkfield_InSdcard Enter hasTransferred... " + result);
        return result;
    }

    public void setTransferred(Context context) {
        Logger2.log("Larkfield_InSdcard Enter setTransferred...");
        try {
            File dir = getHistoryDir(context);
            File file = new File(dir, "X19oYXNfdHJhbnNmZXJyZWQ=");
            // An existing marker is left alone. An IOException is logged and leaves the marker
            // absent.
            if (!file.exists()) {
                boolean result = file.createNewFile();
                Logger2.log("Larkfield_InSdcard create file success: " + result);
            }
        } catch (IOException e) {
            Logger2.log(e);
        }
    }

}
