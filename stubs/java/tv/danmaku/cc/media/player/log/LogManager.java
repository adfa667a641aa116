// Stand-in for the CC fork of ijkplayer: its log file, which init creates with its folder; nothing writes it.
package tv.danmaku.cc.media.player.log;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The player's log file: init creates the named file and its folder. The level is the player's
 * (-1 trace, 0 verbose, 1 debug, 2 info, 3 warn, 4 error); nothing in this build writes the file.
 */
public class LogManager {
    private static final String TAG = "IJKMEDIA";
    private static LogManager sInstance = null;

    public static synchronized LogManager getInstance() {
        if (sInstance == null) {
            sInstance = new LogManager();
        }
        return sInstance;
    }

    public synchronized void init(String logFilePath, int level) {
        File file = new File(logFilePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.w(TAG, "cannot create log file " + logFilePath, e);
        }
    }
}
