/*
 * Runs as a singleton background thread that samples memory use and flags when it is high. It also
 * records system trim levels and the app's foreground state. init must come first, because the
 * getters use the stored context, and it also registers for component callbacks and caches the
 * device total. startMonitor starts the loop, which calls isMemoryWarn and then waits one second
 * in foreground or thirty seconds in background. Every reading is written into one shared
 * MemoryStatus that the getters update in place and return.
 */
package com.netease.rum.plugin.memory;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import com.netease.rum.MemoryStatus;
import com.netease.rum.Rum;
import com.netease.rum.plugin.AppLifeCallback;
import com.netease.rum.rumNative.RumNativeInterface;
import com.netease.rum.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryMonitorManager extends Thread implements ComponentCallbacks2, AppLifeCallback {
    /**
     * Created eagerly; it is itself the Thread, so startMonitor works once per process, since
     * Thread.start throws IllegalThreadStateException on a second call.
     */
    private static MemoryMonitorManager MANAGER = new MemoryMonitorManager();
    private final String TAG = "[MemoryMonitorManager] ";
    private Context mContext;
    private boolean mRunning = true;
    /**
     * Wait lengths in milliseconds for the loop in run: 1000 in foreground and 30000 in
     * background.
     */
    private final int mInterval = 1000 * 1;
    private final int mBackGroundInterval = 3000 * 10;
    private final int mLowMemoryInterval = 1000 * 1;
    /**
     * Shared result object; callers that keep the returned reference see later updates made by any
     * getter.
     */
    private MemoryStatus status = new MemoryStatus();
    /**
     * False until the first lifecycle callback, so isMemoryWarn returns false and the loop uses
     * the 30 s wait until then.
     */
    private boolean isAppForeground = false;
    private int mSystemCallMemLevel;
    private boolean mSystemCallLowMem;

    public static MemoryMonitorManager getInstance() {
        return MANAGER;
    }

    /**
     * Keeps the application context so the singleton does not hold a shorter-lived one. Before
     * this runs, getters that use mContext fail inside their catch blocks and return the
     * previously stored value.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerComponentCallbacks(this);
        getSystemTotalMemory();
    }

    public void startMonitor() {
        start();
    }

    public MemoryStatus getFullStatus() {
        // Graphics memory is read only on API 23 and later. The native call fills
        // status.native_status, analyze runs on it, and the graphics figure is added to totalPss
        // after that. Any exception is printed and the partly updated status is returned.
        try {
            int graphicsMem = 0;// pss内存里，计算了native的图形信息
            //获取图形内存
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                int pid = Process.myPid();
                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[]{pid});
                // If this stat is missing or not numeric, parseInt throws and the whole try is
                // abandoned, so the native read below is skipped as well.
                String graphics = memInfo[0].getMemoryStat("summary.graphics");
                graphicsMem = Integer.parseInt(graphics);
            }
            RumNativeInterface.getFullMemoryStatus(status.native_status);
            status.analyze();
            status.totalPss += graphicsMem;// 加上图形内存（native ）
            LogUtil.d(TAG + "getFullStatus======" + status.totalPss);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return status;
    }

    public MemoryStatus getStatus() {
        return status;
    }

    /**
     * return pss内存
     */
    public long getPssMemory() {
        try {
            int graphicsMem = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                int pid = Process.myPid();
                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[]{pid});
                String graphics = memInfo[0].getMemoryStat("summary.graphics");
                graphicsMem = Integer.parseInt(graphics);// 加上图形内存（native ）
            }
            // Overwrites totalPss with the native PSS plus graphics memory, without running
            // analyze.
            status.totalPss = RumNativeInterface.getPssMemory() + graphicsMem;
            LogUtil.d(TAG + "getPssMemory======" + status.totalPss);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return status.totalPss;
    }

    public long getSystemTotalMemory() {
        try {
            // Queried only while no positive total is cached, so after one success the system is
            // not asked again. totalMem is divided by 1024, and /proc/meminfo is read only when
            // totalMem is not positive.
            if (status.systemTotalPss <= 0) {
                if (mContext != null) {
                    ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    if (mi.totalMem <= 0) {
                        status.systemTotalPss = getTotalMemory();
                    } else {
                        status.systemTotalPss = mi.totalMem / 1024;
                    }
                    // The low-memory threshold is reported after dividing by 1024 twice, so
                    // 201326592 is sent as 192.
                    Rum.sharedInstance().make_rum_pair("threshold_mem", mi.threshold / 1024 / 1024);
                    LogUtil.d(TAG + "getSystemTotalMemory======" + status.systemTotalPss + "=======" + mi.threshold);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.systemTotalPss;
    }

    public long getFreeMem() {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // Stays -1 when availMem is not positive; after an exception the previously stored
            // free value is returned instead.
            long free = -1;
            if (memInfo.availMem > 0) {
                free = memInfo.availMem / 1024;
            }
            LogUtil.d(TAG + "getFreeMem======" + free / 1024 + "_" + (double) free / status.systemTotalPss + "_" + memInfo.threshold / 1024 / 1024 + "_" + memInfo.lowMemory);
            status.systemFreePss = free;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status.systemFreePss;
    }

    /**
     * Warns when the stored app PSS is over 80% of the device total or free memory is under 10%.
     * Total 4000000 with PSS 3300000 gives 82.5% and warns, and free 350000 gives 8.75% and also
     * warns. totalPss is not refreshed here, so it comes from the last getPssMemory or
     * getFullStatus call.
     */
    public boolean isMemoryWarn() {
        if (!isAppForeground) {
            return false;//只在前台检测内存使用率
        }
        if (status.systemTotalPss <= 0) {
            getSystemTotalMemory();
        }
        getFreeMem();
        boolean warn = false;
        double use = (double) status.totalPss / status.systemTotalPss * 100;
        if (use > 80) {
            warn = true;
        }
        double free = (double) status.systemFreePss / status.systemTotalPss * 100;
        if (free < 10) {
            warn = true;
        }
        LogUtil.d(TAG + "isLowMemory======use:" + use + "% islow:" + warn + " free:" + free + "%");
        return warn;
    }

    private long getTotalMemory() {
        LogUtil.i(TAG + "DiInfo [getTotalMemory] start");
        long totalMemorySize = 0;
        String dir = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 8192);
            // Takes the second whitespace-separated token of the first line and multiplies it by
            // 1024, so "MemTotal: 3868340 kB" yields 3961180160. Any read or parse failure returns
            // 0.
            String[] arrayOfString = br.readLine().split("\\s+");
            totalMemorySize = Integer.valueOf(arrayOfString[1]).longValue() * 1024L;
            br.close();
            return totalMemorySize;
        } catch (IOException e) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] IOException=" + e.toString());
            e.toString();
        } catch (Exception e) {
            LogUtil.w(TAG + "DiInfo [getTotalMemory] Exception=" + e.toString());
            e.toString();
        }
        return 0;
    }

    @Override
    public void run() {
        // Thread.run without a Runnable does nothing, so this call has no effect on the loop.
        super.run();
        while (mRunning) {
            try {
                //检测内存比例，前台每秒一次，后台每30秒一次
                isMemoryWarn();
                // A timed wait on MANAGER rather than a sleep releases that monitor while waiting.
                // Any throwable, including an interrupt, is printed and the loop keeps going.
                synchronized (MANAGER) {
                    if (isAppForeground) {
                        MANAGER.wait(mInterval);
                    } else {
                        MANAGER.wait(mBackGroundInterval);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        LogUtil.d(TAG + "Memory======onLowMemory ");
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.d(TAG + "Memory======onTrimMemory ===" + level);
        // Every level is recorded. CRITICAL sets the low-memory flag, LOW and MODERATE clear it,
        // and other levels leave it as it was.
        mSystemCallMemLevel = level;
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mSystemCallLowMem = true;
        }
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            mSystemCallLowMem = false;
        }
    }

    @Override
    public void isAppForeground(boolean isForeground) {
        isAppForeground = isForeground;
    }

    /**
     * The remaining lifecycle and configuration callbacks are required by the implemented
     * interfaces and do nothing here.
     */
    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}
