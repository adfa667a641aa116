/*
 * Watches the main thread for stalls with a daemon watcher thread. Each second the watcher posts
 * mBeat to the main looper, and mBeat stamps mLastBeat when the main thread runs it; the watcher
 * then measures how long ago the last stamp was. A stall of five seconds or more is written once
 * as an ANR report folder, passed to CrashHunterCore and posted through ZipProxy.
 */
package com.netease.androidcrashhandler.GameThreadHeartBeat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.androidcrashhandler.CrashHunterCore;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANR detection: a watcher thread posts a heartbeat to the main thread every second; when no
 * heartbeat has run for five seconds the stall is reported once, as an ANR report with the main
 * thread's stack. While suspended (loading screens) stalls are not counted.
 */
public class GameThreadHeartBeatManager {
    private static final String TAG = "trace";
    private static final long INTERVAL_MS = 1000L;
    private static final long TIMEOUT_MS = 5000L;
    private static final GameThreadHeartBeatManager sInstance = new GameThreadHeartBeatManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mBeat = new Runnable() {
        @Override
        public void run() {
            mLastBeat = SystemClock.uptimeMillis();
        }
    };
    /**
     * Written by the main thread and read by the watcher, hence volatile; uptime millis do not
     * advance in deep sleep, so a sleeping device is not taken for a stall.
     */
    private volatile long mLastBeat;
    private volatile boolean mSuspended;
    private volatile Thread mWatcher;

    private GameThreadHeartBeatManager() {
    }

    public static GameThreadHeartBeatManager getInstance() {
        return sInstance;
    }

    public synchronized void startPlugin() {
        if (mWatcher != null) {
            return;
        }
        // Starting from now keeps the first check from measuring against zero and reporting at
        // once.
        mLastBeat = SystemClock.uptimeMillis();
        mWatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "GameThreadHeartBeat");
        mWatcher.setDaemon(true);
        mWatcher.start();
    }

    public synchronized void disablePlugin() {
        if (mWatcher != null) {
            mWatcher.interrupt();
            // Clearing mWatcher ends the loop as well as the interrupt, and lets a later
            // startPlugin start a fresh thread; an old watcher that wakes sees it is no longer
            // mWatcher and exits.
            mWatcher = null;
        }
    }

    public void suspendOrResumeGameThreadHeartBeat(boolean suspend) {
        mSuspended = suspend;
        // Restamping on both suspend and resume means time spent suspended is not counted once
        // checks resume.
        mLastBeat = SystemClock.uptimeMillis();
    }

    private void watch() {
        boolean reported = false;
        try {
            while (mWatcher == Thread.currentThread()) {
                mMainHandler.post(mBeat);
                Thread.sleep(INTERVAL_MS);
                long stalled = SystemClock.uptimeMillis() - mLastBeat;
                // Example: the main thread blocks just after a stamp; the checks see about 1000,
                // 2000, 3000, 4000 and then 5000 ms, which reports once. Later checks stay quiet
                // until a check under 5000 ms, or a suspension, clears reported again.
                if (mSuspended || stalled < TIMEOUT_MS) {
                    reported = false;
                } else if (!reported) {
                    reported = true;
                    report(stalled);
                }
            }
        } catch (InterruptedException e) {
            LogUtils.i(TAG, "GameThreadHeartBeatManager stopped");
        }
    }

    private void report(long stalled) {
        String dir = CUtil.newReportDir("ANR");
        StringBuilder sb = new StringBuilder("main thread stalled ").append(stalled).append(" ms\n");
        for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
            sb.append("\tat ").append(frame).append('\n');
        }
        CUtil.str2File(sb.toString(), dir, "anr.stack");
        JSONObject event = new JSONObject();
        try {
            event.put("type", "ANR");
            event.put("stalled_ms", stalled);
        } catch (JSONException e) {
            LogUtils.e(TAG, "GameThreadHeartBeatManager [report] " + e);
        }
        CrashHunterCore.getInstance().callbackToUser(NTCrashHunterKit.EVENT_ANR, event);
        ZipProxy.getInstance().zipAndUploadTypeFile("ANR", dir, InitProxy.sUploadFilePath);
    }
}
