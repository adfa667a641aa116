/*
 * Holds one process-wide logger that writes INFO lines to client_log.txt under the app's files
 * directory and hands them to a RemoteLogger for upload. init builds a RemoteLogConfig from the
 * JSON config plus the given URL, game id and key, creates the RemoteLogger and sets its flush
 * period; log, flush and getStats then delegate to it until release drops it. Every public
 * operation except getInst and isInitialized locks the instance, so init, logging and release
 * never interleave.
 */
package com.netease.ntunisdk.spdloglib;

import android.content.Context;

import com.netease.ntunisdk.spdloglib.util.Logging;

import java.io.File;

import org.json.JSONObject;

public class ClientLogger {
    private static final String TAG = "ClientLogger";

    private static volatile ClientLogger sInstance = null;

    private RemoteLogger remoteLogger;
    private volatile boolean initialized = false;

    private ClientLogger() {
    }

    public static ClientLogger getInst() {
        if (sInstance == null) {
            synchronized (ClientLogger.class) {
                if (sInstance == null) {
                    sInstance = new ClientLogger();
                }
            }
        }
        return sInstance;
    }

    public synchronized boolean init(Context context, String gameId, String authKey, String serverUrl) {
        return init(context, gameId, authKey, serverUrl, null);
    }

    public synchronized boolean init(Context context, String gameId, String authKey, String serverUrl, JSONObject config) {
        // A second init, even with a different URL or config, keeps the existing logger and still
        // reports success; release must run first for new settings to take effect.
        if (initialized) {
            Logging.logw(TAG, "ClientLogger already initialized");
            return true;
        }

        if (context == null) {
            Logging.loge(TAG, "Context cannot be null");
            return false;
        }

        if (serverUrl == null || serverUrl.isEmpty()) {
            Logging.loge(TAG, "serverUrl cannot be null or empty");
            return false;
        }

        try {
            Context appContext = context.getApplicationContext();
            File logDir = new File(appContext.getFilesDir(), Consts.ROOSTX_LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, Consts.CLIENT_LOG_FILE_NAME);
            String logFilePath = logFile.getAbsolutePath();

            Logging.logi(TAG, "Initializing ClientLogger, log file: " + logFilePath);

            RemoteLogConfig remoteConfig = RemoteLogConfig.fromJson(config)
                    .setServerUrl(serverUrl)
                    .setGameId(gameId != null ? gameId : "")
                    .setAuthKey(authKey != null ? authKey : "");

            // max_file_size comes from the same JSON; a missing key or null config gives -1, the
            // value RemoteLogger uses as its unset marker, as for the maxFiles and rotation
            // arguments below.
            long maxFileSize = (config != null) ? config.optLong(Consts.KEY_MAX_FILE_SIZE, -1) : -1;

            remoteLogger = new RemoteLogger(
                    Consts.CLIENT_LOGGER_NAME,
                    logFilePath,
                    remoteConfig,
                    maxFileSize,
                    -1,
                    false,
                    -1,
                    -1);

            // The flush period is the configured base interval times 1000, e.g. base_interval 5
            // passes 5000 to setFlushEvery.
            remoteLogger.setFlushEvery(remoteConfig.getBaseInterval() * 1000);

            // A zero native handle makes isValid false; the reference is then dropped and
            // initialized stays false, so a later init can try again.
            if (remoteLogger.isValid()) {
                initialized = true;
                Logging.logi(TAG, "ClientLogger initialized successfully");
                return true;
            } else {
                Logging.loge(TAG, "Failed to create RemoteLogger");
                remoteLogger = null;
                return false;
            }
        } catch (Exception e) {
            // Any exception, including IllegalArgumentException from the RemoteLogger constructor,
            // yields false with initialized left false.
            Logging.loge(TAG, "Exception during initialization: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isInitialized() {
        // Also asks the RemoteLogger, so this reads false once its native handle is zero or
        // released, even if the flag is set.
        return initialized && remoteLogger != null && remoteLogger.isValid();
    }

    public synchronized int log(String message) {
        if (!isInitialized()) {
            Logging.logw(TAG, "ClientLogger not initialized, call init() first");
            return RemoteLogger.ERROR_NOT_FOUND;
        }
        Logging.logd(TAG, "Logging INFO: " + message);
        return remoteLogger.info(message);
    }

    public synchronized int flush() {
        if (!isInitialized()) {
            Logging.logw(TAG, "ClientLogger not initialized, call init() first");
            return RemoteLogger.ERROR_NOT_FOUND;
        }
        return remoteLogger.flush();
    }

    public synchronized RemoteLoggerStats getStats() {
        if (!isInitialized()) {
            Logging.logw(TAG, "ClientLogger not initialized, cannot get stats");
            return null;
        }
        return remoteLogger.getStats();
    }

    public synchronized void release() {
        if (remoteLogger != null) {
            Logging.logi(TAG, "Releasing ClientLogger");
            remoteLogger.release();
            remoteLogger = null;
        }
        // Resets the flag even when no logger exists, after which init builds a fresh
        // RemoteLogger.
        initialized = false;
    }
}
