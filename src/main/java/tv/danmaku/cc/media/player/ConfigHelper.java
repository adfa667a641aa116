/*
 * Holds the player's process-wide switches for logging and statistics in static fields, and starts
 * LogManager either from values a caller passes to setLogConfig or from a properties file that
 * readConfigFile loads from a fixed external-storage path. When logging stays on, readConfigFile
 * turns the text level into a number through getLogLevel and starts LogManager with the file's
 * path or a default one. The getters return whatever the last of these calls left in the flags.
 */
package tv.danmaku.cc.media.player;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import tv.danmaku.cc.media.player.log.LogManager;

public class ConfigHelper {

    /**
     * Property keys looked up in the config file by readConfigFile; any key that is absent leaves
     * the matching field as it was.
     */
    public static String IJK_ENABLE_LOG = "ijk_enable_log";
    public static String IJK_LOG_PATH = "ijk_log_path";
    public static String IJK_ENABLE_STAT = "ijk_enable_stat";
    public static String IJK_LOG_LEVEL = "ijk_log_level";

    private static boolean mEnableLog = true;
    private static boolean mEnableStat = false;
    /**
     * Fallback level name for setLogConfig when it gets an empty level. readConfigFile overwrites
     * it with the file's ijk_log_level, so later empty-level calls use that value instead of
     * "warn".
     */
    private static String mLogLevel = "warn";

    private static boolean mEnablePlayerTrace = false;

    private static String mLogConfigPath = "/sdcard/cclive.properties";
    private static String mLogFilePath = "/sdcard/cclive.log";

    /**
     * A false enable does nothing at all: mEnableLog is not cleared and LogManager is not touched.
     * logLevel must be non-null because isEmpty is called on it; for example, "" with the default
     * gives "warn", which maps to 3.
     */
    public static void setLogConfig(boolean enable, String logLevel, String logFilePath) {
        if (enable) {
            mEnableLog = true;
            String level = logLevel.isEmpty()?mLogLevel:logLevel.toLowerCase();
            LogManager.getInstance().init(logFilePath, getLogLevel(level));
        }
    }

    public static boolean getLogEnable() {
        return mEnableLog;
    }

    public static boolean getPlayerTraceEnable() {
        return mEnablePlayerTrace;
    }

    public static boolean getPlayerStatEnable() {
        return mEnableStat;
    }

    // Maps a level name to the numeric level used by LogManager; unknown names map to verbose (0)
    private static int getLogLevel(String value) {
        // Numbers rise with severity, verbose 0 < debug 1 < info 2 < warn 3 < error 4, and trace
        // sits below them at -1; matching ignores case because of toLowerCase.
        int retLevel = 0;
        if (value.toLowerCase().equals("verbose")) {
            retLevel = 0;
        } else if (value.toLowerCase().equals("info")) {
            retLevel = 2;
        } else if (value.toLowerCase().equals("debug")) {
            retLevel = 1;
        } else if (value.toLowerCase().equals("warn")) {
            retLevel = 3;
        } else if (value.toLowerCase().equals("error")) {
            retLevel = 4;
        } else if (value.toLowerCase().equals("trace")) {
            retLevel = -1;
        }
        return retLevel;
    }

    public static void readConfigFile() {
        // Trace is reset on every read, even when the file is missing, and nothing in this class
        // sets it to true.
        mEnablePlayerTrace = false;
        Properties configs = new Properties();
        File logConfig = new File(mLogConfigPath);
        if (!logConfig.exists()) {
            Log.d("IJKMEDIA", "Read config. null file.");
            return;
        }
        try (FileInputStream input = new FileInputStream(logConfig)) {
            configs.load(input);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (configs.getProperty(IJK_ENABLE_LOG) != null) {
            // Only the exact text "1" enables; any other value, such as "true", disables.
            mEnableLog = configs.getProperty(IJK_ENABLE_LOG).equals("1");
        }

        if (configs.getProperty(IJK_ENABLE_STAT) != null) {
            mEnableStat = configs.getProperty(IJK_ENABLE_STAT).equals("1");
        }

        // With logging off, the level and path keys are ignored and LogManager is not started.
        if (!mEnableLog) {
            return;
        }

        mLogLevel = configs.getProperty(IJK_LOG_LEVEL, mLogLevel);
        String path = configs.getProperty(IJK_LOG_PATH);
        Log.d("IJKMEDIA", "Read config. ijk_enable_log=" + mEnableLog + " ijk_log_level=" + mLogLevel + " ijk_log_path=" + path +
                " getLogLevel=" + getLogLevel(mLogLevel) + " enableStat=" + mEnableStat);
        // A missing or empty ijk_log_path falls back to the default log file path.
        if (path != null && !path.equals("")) {
            LogManager.getInstance().init(path, getLogLevel(mLogLevel));
        } else {
            LogManager.getInstance().init(mLogFilePath, getLogLevel(mLogLevel));
        }
    }
}
