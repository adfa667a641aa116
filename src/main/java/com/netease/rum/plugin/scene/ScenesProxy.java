/*
 * Records named scenes as JSON entries with start, loaded and end times, and writes each batch to
 * a "scenes.cxt" file under a path given by the period lifecycle. Callers mark scenes with
 * enterScene, loadedScene and leaveScene, and each concluded scene is appended to mSceneArray. The
 * listener registered by init clears collected scenes when a period starts. On a path change it
 * writes the batch with the transid and a time window, then opens the next window. The three scene
 * calls do nothing until init has read the enable flag from the config.
 */
package com.netease.rum.plugin.scene;

import android.text.TextUtils;

import com.netease.rum.InitData;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.periodLife.PeriodLifeListener;
import com.netease.rum.periodLife.PeriodLifeProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenesProxy {
    /**
     * Envelope that is written to the file; its keys are overwritten on each write, and it is
     * replaced at each period start.
     */
    JSONObject mAllSceneJson = new JSONObject();
    /**
     * Open scene; it holds "name" and "start_time" after enterScene and is replaced by an empty
     * object once concluded.
     */
    JSONObject mCurSceneJson = new JSONObject();
    /**
     * Concluded scenes waiting to be written; it is cleared after each write and at each period
     * start.
     */
    JSONArray mSceneArray = new JSONArray();

    private static ScenesProxy sScenesProxy = null;
    private static final String TAG = "ScenesProxy";
    /**
     * Start of the current reporting window; while it is still 0, writeScenesJson uses the current
     * time instead.
     */
    private long mReFreshTime = 0L;

    /**
     * Read once in init and false by default, so scene calls made before init are ignored.
     */
    private boolean mEnable = false;

    private ScenesProxy() {
    }

    public static ScenesProxy getInstance() {
        if (sScenesProxy == null) {
            sScenesProxy = new ScenesProxy();
        }
        return sScenesProxy;
    }

    public void init() {
        mEnable = ConfigProxy.getInstance().getConfigData().isEpiEnabled();
        PeriodLifeProxy.getInstance().addLifeEventListener(lifeEvent);
    }

    /**
     * A zero st or et is replaced by the current time; failures are only printed, so the lifecycle
     * callback carries on.
     */
    private void writeScenesJson(String path, long st, long et) {
        try {
            mAllSceneJson.put("transid", InitData.getInstances().getmTransid());
            mAllSceneJson.put("end_time", 0L == et ? (System.currentTimeMillis()) : et);
            mAllSceneJson.put("start_time", 0L == st ? (System.currentTimeMillis()) : st);
            mAllSceneJson.put("scenes", mSceneArray);
            Util.str2File(mAllSceneJson.toString(), path, "scenes.cxt", true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private boolean checkHasScenes() {
        if(mCurSceneJson.has("name")&&mCurSceneJson.has("start_time")){
            return true;
        }
        return false;
    }

    /**
     * Concludes the open scene, if any; a time of 0 means now. Example: enter at 1000, loaded at
     * 1500 and leave at 3000 gives loaded_time 1500 and end_time 3000. Without loadedScene,
     * loaded_time would be 1000.
     */
    private void check(boolean reset, long time) {
        LogUtil.i("RUM", TAG + " [check] start");
        try {
            if (mCurSceneJson.has("name") && mCurSceneJson.has("start_time")) {
                // keep a loaded time set by loadedScene, otherwise fall back to the start time
                mCurSceneJson.put("loaded_time", mCurSceneJson.optLong("loaded_time", mCurSceneJson.optLong("start_time")));
                mCurSceneJson.put("end_time", 0L == time ? (System.currentTimeMillis()) : time);
                mSceneArray.put(mCurSceneJson);
                if (reset) {
                    // Replacing the object rather than clearing it keeps the entry already
                    // appended from being changed by later scene calls.
                    resetCurSceneContext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", TAG + " [check] Exception=" + ex.toString());
        }
    }

    /**
     * Any scene still open is closed with the current time before the new one starts.
     */
    public synchronized void enterScene(String scenesName) {

        if (!mEnable) {
            return;
        }
        LogUtil.i("RUM", TAG + " [enter_scene] start");
        // store last concluded scene
        try {
            check(true, 0L);
            mCurSceneJson.put("name", scenesName);
            mCurSceneJson.put("start_time", System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", TAG + " [enter_scene] Exception=" + ex.toString());
        }
    }

    /**
     * The name argument is not used; the time is put on whatever current scene object exists.
     */
    public synchronized void loadedScene(String scenesName) {
        if (!mEnable) {
            return;
        }
        LogUtil.i("RUM", TAG + " [loaded_scene] start");
        try {
            mCurSceneJson.put("loaded_time", System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", TAG + " [loaded_scene] Exception=" + ex.toString());
        }
    }

    public synchronized void leaveScene(String scenesName) {
        if (!mEnable) {
            return;
        }
        LogUtil.i("RUM", TAG + " [leave_scene] start");
        try {
            String name = mCurSceneJson.optString("name");
            // A leave whose name is empty or does not match the open scene is ignored, and the
            // scene stays open.
            if ((!TextUtils.isEmpty(scenesName))
                    && (!TextUtils.isEmpty(name))
                    && name.equals(scenesName)) {
                check(true, System.currentTimeMillis());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", TAG + " [leave_scene] Exception=" + ex.toString());
        }
    }

    private void resetCurSceneContext() {
        LogUtil.i("RUM", TAG + " [reset] start");
        mCurSceneJson = new JSONObject();
    }

    private void resetAllScenesContext() {
        LogUtil.i("RUM", TAG + " [resetAllScenesContext] start");
        mSceneArray = new JSONArray();
        mAllSceneJson = new JSONObject();
    }

    PeriodLifeListener lifeEvent = new PeriodLifeListener() {

        @Override
        public void onPeriodStart(long time) {
            if (!mEnable) {
                return;
            }
            LogUtil.i("RUM", TAG + " [LifeEventListener] [onStartPeriod] start");
            try {
                // Only collected scenes and the envelope are dropped here; an open scene in
                // mCurSceneJson survives into the new period.
                resetAllScenesContext();
                mReFreshTime = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.i("RUM", TAG + " [LifeEventListener] [onStartPeriod] Exception=" + ex.toString());
            }
        }

        @Override
        public void onPeriodEnd(long time) {

        }

        @Override
        public void onTimeCallback(long time) {

        }

        @Override
        public void onPathChange(String tempPath) {
            if (!mEnable) {
                return;
            }
            LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] start");
            long now = System.currentTimeMillis();
            try {
                // Writes while a scene is open or closed scenes are pending; written scenes are
                // then cleared so later writes do not repeat them.
                if(checkHasScenes() || mSceneArray.length() > 0){
                    // An open scene alone also triggers a write, although only concluded scenes
                    // are in "scenes", which may then be empty.
                    writeScenesJson(tempPath, mReFreshTime, now);
                    LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] mAllSceneJson=" + mAllSceneJson.toString());
                    mSceneArray = new JSONArray();
                    // The next window starts 1 ms after this end_time, so an end of 5000 makes the
                    // next start 5001 and windows do not overlap.
                    mReFreshTime = now + 1;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] Exception=" + ex.toString());
            }
        }
    };

}
