/*
 * Holds the process-wide gray state for spdlog: a hit flag plus an extra JSON config. The state is
 * pushed in through updateGrayConfig and read back through isGrayHit and getConfigExtra. Writes
 * are serialized by the instance lock. Both fields are volatile, so readers on other threads see
 * the latest values without locking. A change is detected by comparing both the flag and the
 * config, and it only produces a debug log.
 */
package com.netease.mcount.spdlog;

import android.text.TextUtils;

import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.LogProvider;
import com.netease.ntunisdk.spdloglib.util.Logging;

import org.json.JSONObject;

public class SpdlogGrayController {
    private volatile static SpdlogGrayController instance = null;

    private volatile boolean grayHit = false;
    private volatile JSONObject configExtra = null;

    private SpdlogGrayController() {
        Logging.setLogProvider(LogProvider.getProvider());
    }

    private void notifyGrayConfigChanged() {
        DebugLog.logDebug("SpdlogGrayController: onGrayConfigChanged - isGrayHit: " + grayHit);
    }

    /**
     * Double-checked locking on the volatile field publishes one fully built instance, so the
     * constructor's log-provider registration runs once per process.
     */
    public static SpdlogGrayController getInst() {
        if (instance == null) {
            synchronized (SpdlogGrayController.class) {
                if (instance == null) {
                    instance = new SpdlogGrayController();
                }
            }
        }

        return instance;
    }

    public JSONObject getConfigExtra() {
        return configExtra;
    }

    public boolean isGrayHit() {
        // A hit needs a config as well, so the initial state (false, null) and any (true, null)
        // pair both report false.
        return grayHit && configExtra != null;
    }

    public synchronized void updateGrayConfig(boolean isGrayHit, JSONObject configExtra) {
        DebugLog.logDebug("SpdlogGrayController: updateGrayConfig - isGrayHit: " + isGrayHit + ", configExtra: " + configExtra);

        if (isGrayHit && configExtra == null) {
            // 这里将下发非法灰度配置 {isGrayHit=true, configExtra=null} 时直接忽略，继续使用缓存中的灰度配置
            DebugLog.logError("SpdlogGrayController: Invalid gray config: isGrayHit=true but configExtra is null, ignoring update");
            return;
        }

        // Example: if the stored state is (true, {"a":1}) and the incoming config serializes to
        // the same text, nothing is notified. Flipping only the flag, for example from true to
        // false, counts as a change.
        boolean grayChanged = (this.grayHit != isGrayHit) || !configEquals(this.configExtra, configExtra);
        this.grayHit = isGrayHit;
        this.configExtra = configExtra;

        if (grayChanged) {
            notifyGrayConfigChanged();
        }
    }

    /**
     * The same reference or both null counts as equal, and exactly one null as unequal. Otherwise
     * the serialized JSON text of the two objects is compared.
     */
    private static boolean configEquals(JSONObject a, JSONObject b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return TextUtils.equals(a.toString(), b.toString());
    }

}
