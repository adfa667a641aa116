package tv.danmaku.cc.media.player.log;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The player's log file: init names the file and the lowest level written to it (-1 trace, 0
 * verbose, 1 debug, 2 info, 3 warn, 4 error).
 */
public class LogManager {
    private static final String TAG = "IJKMEDIA";
    private static LogManager sInstance = null;

    private File mLogFile = null;
    private int mLevel = 0;

    public static synchronized LogManager getInstance() {
        if (sInstance == null) {
            sInstance = new LogManager();
        }
        return sInstance;
    }

    public synchronized void init(String logFilePath, int level) {
        mLevel = level;
        File file = new File(logFilePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
            mLogFile = file;
        } catch (IOException e) {
            Log.w(TAG, "cannot create log file " + logFilePath, e);
            mLogFile = null;
        }
    }
}
