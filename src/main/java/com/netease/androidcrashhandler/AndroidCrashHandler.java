/*
 * Captures uncaught Java exceptions as reports and writes thread stacks on request. install puts
 * the single instance in front of the previous default handler. On a crash, uncaughtException
 * writes the stack into a fresh report folder from CUtil, passes an event to
 * CrashHunterCore.callbackToUser, hands the folder to ZipProxy for zipping and posting, and
 * finally passes the exception on to the previous handler. captureStackBackTrace writes a stack to
 * a given path without making a report.
 */
package com.netease.androidcrashhandler;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The Java side of crash capture: the uncaught-exception handler that writes, zips and posts a
 * JAVA_CRASH report, and stack snapshots of a thread.
 */
public class AndroidCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "trace";
    private static final AndroidCrashHandler sInstance = new AndroidCrashHandler();
    private Thread.UncaughtExceptionHandler mPrevious;
    /**
     * Guards install so that a second call cannot make this handler its own previous handler,
     * which would recurse forever on a crash.
     */
    private boolean mInstalled;

    private AndroidCrashHandler() {
    }

    public static AndroidCrashHandler getInstance() {
        return sInstance;
    }

    /** Becomes the default handler once; the handler it replaces still runs after each report. */
    public synchronized void install() {
        if (mInstalled) {
            return;
        }
        mInstalled = true;
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // Any failure while reporting, including the five-second wait timing out, lands in the
            // catch, so the previous handler below still runs.
            String dir = CUtil.newReportDir("JAVA_CRASH");
            StringWriter stack = new StringWriter();
            stack.append("thread: ").append(thread.getName()).append('\n');
            throwable.printStackTrace(new PrintWriter(stack));
            CUtil.str2File(stack.toString(), dir, "java_crash.stack");
            JSONObject event = new JSONObject();
            event.put("type", "JAVA_CRASH");
            event.put("thread", thread.getName());
            event.put("exception", String.valueOf(throwable));
            CrashHunterCore.getInstance().callbackToUser(NTCrashHunterKit.EVENT_JAVA_CRASH, event);
            // The process is going down: wait a while for the post, else the next start posts it.
            ZipProxy.getInstance().zipAndUploadTypeFile("JAVA_CRASH", dir, InitProxy.sUploadFilePath)
                    .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtils.e(TAG, "AndroidCrashHandler [uncaughtException] " + e);
        }
        // Chained last because the previous handler may end the process; running it first could
        // lose the report.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }

    /**
     * Writes the stack of the live thread whose id is tid, at most frameMax frames; false when
     * there is no such thread or the file cannot be written.
     */
    public boolean captureStackBackTrace(String path, long tid, int frameMax) {
        // getAllStackTraces gives a snapshot of live threads; a tid with no match, or a thread
        // that has already ended, gives false.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getId() != tid) {
                continue;
            }
            StringBuilder sb = new StringBuilder("thread: ").append(t.getName()).append('\n');
            StackTraceElement[] frames = t.getStackTrace();
            // frameMax caps the frames written: with 64 and a 200-frame stack, the 64 frames
            // nearest the top are kept; zero or less writes only the thread line.
            for (int i = 0; i < frames.length && i < frameMax; i++) {
                sb.append("\tat ").append(frames[i]).append('\n');
            }
            File file = new File(path);
            return CUtil.str2File(sb.toString(), file.getParent(), file.getName());
        }
        return false;
    }

    /**
     * A hardened app adds its decode file to the report here; InitProxy tells that this app is not
     * hardened, so there is none to add.
     */
    public void dumpUnisecDecodeFile(String dirPath) {
        LogUtils.i(TAG, "AndroidCrashHandler [dumpUnisecDecodeFile] not hardened: " + dirPath);
    }
}
