/*
 * Reads a saved account list from a per-app data file and keeps a transferred flag in private
 * SharedPreferences. getHistoryAccounts catches every Throwable, so a missing file or any read or
 * parse error leaves the empty list.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class HistoryAccountStore {

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("sp_nesh_auto_account", Context.MODE_PRIVATE);
    }

    public List getHistoryAccounts(Context context) {
        Logger2.info("Vendor_InApp Enter getHistoryAccounts...");
        List historyAccounts = new ArrayList();
        String path = context.getDir("neshusers", Context.MODE_PRIVATE).getAbsolutePath();
        // The file name starts with the app id, so each app id keeps its own history in the shared
        // directory.
        File dataFile = new File(path, LoginHistory.getAppId(context) + "neshhistoryaccounts.dat");
        if (!dataFile.exists()) {
            return historyAccounts;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dataFile);
            // The buffer is sized from the file length, and the bytes are decoded as UTF-8 before
            // parsing.
            byte[] data = new byte[(int) dataFile.length()];
            fis.read(data);
            historyAccounts = LoginHistory.parseHistory(new String(data, "UTF-8"));
        } catch (Throwable e) {
            Logger2.log(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return historyAccounts;
    }

    public boolean hasTransferred(Context context) {
        // False until setTransferred has stored true; nothing in this class sets it back to false.
        boolean ret = getPrefs(context).getBoolean("__has_transferred", false);
        Logger2.info("Vendor_InApp Enter hasTransferred... " + ret);
        return ret;
    }

    public void setTransferred(Context context) {
        Logger2.info("Vendor_InApp Enter setTransferred...");
        // apply() writes asynchronously, so later reads in this process see the value at once
        // while the disk write may come later.
        getPrefs(context).edit().putBoolean("__has_transferred", true).apply();
    }
}
