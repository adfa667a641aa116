/*
 * Gives each non-main process on Android 9 and later its own WebView data directory suffix, then
 * checks the WebView lock file. handleWebViewDir builds candidate lock-file paths from the process
 * name and passes the first one that exists to tryLockOrRecreateFile. That method tries to take
 * the file lock and, when another process holds it, deletes the file and has createFile recreate
 * it. getCurProcessName supplies the process name that picks the suffix.
 */
package com.netease.messiah;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 针对Android 9.0以上系统，WebView设置数据存储后缀
 *
 */
public class WebViewUtil {
    /**
     * Has to run before any WebView is created in the process, because a data directory suffix can
     * only be set before first use; below API 28 it returns at once.
     */
    public static void handleWebViewDir(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Set<String> dirSet = new HashSet();
            String dataDir = context.getDataDir().getAbsolutePath();
            String curProcessName = getCurProcessName(context);
            String suffix;
            // An empty process name falls back to the package name, and the check below then
            // compares the package name with "", finds them different and treats the process as a
            // secondary one.
            if (TextUtils.isEmpty(curProcessName)) {
                suffix = context.getPackageName();
            } else {
                suffix = curProcessName;
            }
            // WebView appends the suffix to its directory names with a leading underscore
            String dirSuffix = "_" + suffix;
            // Only a process whose name differs from the package name gets a suffix; the main
            // process checks both the plain and the suffixed directory names, in both the
            // app_webview and app_hws_webview forms.
            if (!TextUtils.equals(context.getPackageName(), curProcessName)) {
                WebView.setDataDirectorySuffix(suffix);
                dirSet.add(dataDir + "/app_webview" + dirSuffix + "/webview_data.lock");
                dirSet.add(dataDir + "/app_hws_webview" + dirSuffix + "/webview_data.lock");
            } else {
                dirSet.add(dataDir + "/app_webview/webview_data.lock");
                dirSet.add(dataDir + "/app_webview" + dirSuffix + "/webview_data.lock");
                dirSet.add(dataDir + "/app_hws_webview/webview_data.lock");
                dirSet.add(dataDir + "/app_hws_webview" + dirSuffix + "/webview_data.lock");
            }
            // HashSet iteration order is unspecified, so which existing lock file is handled is
            // not fixed; at most one file is handled per call.
            for (String path : dirSet) {
                File file = new File(path);
                if (file.exists()) {
                    tryLockOrRecreateFile(file);
                    break;
                }
            }
        } catch (Exception throwable) {
                throwable.printStackTrace();
        }
    }

    private static void tryLockOrRecreateFile(File file) {
        try {
            // tryLock returns null when another process holds the lock; a lock that is obtained is
            // released at once, since only its availability matters here.
            FileLock fileLock = new RandomAccessFile(file, "rw").getChannel().tryLock();
            if (fileLock != null) {
                fileLock.close();
            } else {
                createFile(file, file.delete());
            }
        } catch (Exception throwable) {
            throwable.printStackTrace();
            // On any failure the file is deleted if present, and recreated only when that delete
            // succeeded.
            createFile(file, file.exists() ? file.delete() : false);
        }
    }

    private static void createFile(File file, boolean isCreateNewFile) {
        try {
            // Creates the file only when the caller's delete succeeded and nothing has reappeared
            // at the path; a failed delete leaves things as they are.
            if (!isCreateNewFile || file.exists()) {
                return;
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCurProcessName(Context context) {
        String processName = "";
        // From API 28 the name comes straight from Application; older versions scan the running
        // processes for this pid and return "" when the list is null or no entry matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        List<ActivityManager.RunningAppProcessInfo> processInfoList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processInfoList == null) {
            return processName;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
            if (appProcess == null || appProcess.pid != pid) {
                continue;
            }
            return appProcess.processName;

        }
        return processName;
    }
}
