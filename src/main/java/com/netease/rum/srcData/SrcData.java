/*
 * Keeps two process-wide JSON maps of reporting attributes in one lazily created object. Writes to
 * the source map notify registered listeners with the written key, while writes to the scene map
 * are only stored. Every read and write goes through methods synchronized on the instance, and
 * each returns the live map rather than a copy. String writes to a few known source keys are also
 * pushed to RumNativeInterface, and is_oversea switches the URL setting in Const.
 */
package com.netease.rum.srcData;

import com.netease.rum.Const;
import com.netease.rum.rumNative.RumNativeInterface;
import com.netease.rum.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SrcData {
    private static final String TAG = "SrcData";

    private volatile JSONObject mSrcDataJson = new JSONObject();
    private volatile JSONObject mSceneDataJson = new JSONObject();
    private static SrcData sSrcData = null;
    /**
     * Although copy-on-write, the list is also locked on itself, so the duplicate check, the add
     * and each notification pass do not interleave.
     */
    private List<SrcDataUpdateCallBack> mListener = new CopyOnWriteArrayList<>();
    private String mScene = null;

    private SrcData() {
    }

    public static SrcData getInstance() {
        if (sSrcData == null) {
            sSrcData = new SrcData();
        }
        return sSrcData;
    }

    /**
     * Adds the callback only if an equal one is absent, so registering it twice still yields one
     * notification per update.
     */
    public void registerDataUpdate(SrcDataUpdateCallBack srcDataUpdateCallBack) {
        synchronized (mListener) {
            if (!mListener.contains(srcDataUpdateCallBack)) {
                mListener.add(srcDataUpdateCallBack);
            }
        }
    }

    public void unregisterDataUpdate(SrcDataUpdateCallBack srcDataUpdateCallBack) {
        synchronized (mListener) {
            mListener.remove(srcDataUpdateCallBack);
        }
    }

    /**
     * Runs with the SrcData monitor held, so listeners execute under both locks. A Throwable from
     * one listener ends the loop, so listeners after it miss that key; the error is only printed.
     */
    private void sendUpdateDataCallBack(String key) {
        try {
            synchronized (mListener) {
                if (mListener.size() > 0) {
                    for (SrcDataUpdateCallBack listener : mListener) {
                        listener.updateData(key);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Stores or replaces the value under key, then notifies listeners; a JSONException skips the
     * notification, and the map is returned as it was.
     */
    public synchronized JSONObject addToSrcDataJson(String key, int value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, long value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * JSONObject rejects NaN and infinite doubles with a JSONException, so such a value is neither
     * stored nor announced.
     */
    public synchronized JSONObject addToSrcDataJson(String key, double value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * Also forwards the value for uid, username, engine_version, resource_version and transid to
     * the matching native setter. Listeners are notified after the first three are forwarded but
     * before the native setters for resource_version and transid are called.
     */
    public synchronized JSONObject addToSrcDataJson(String key, String value) {
        try {
            mSrcDataJson.put(key, value);
            LogUtil.i("RUM", "key=" + key + ", value=" + value);
            if ("uid".equals(key)) {
                RumNativeInterface.getInstance().setUid(value);
            }
            if ("username".equals(key)) {
                RumNativeInterface.getInstance().setUsername(value);
            }
            if ("engine_version".equals(key)) {
                RumNativeInterface.getInstance().setEngineVersion(value);
            }
            sendUpdateDataCallBack(key);
            if ("resource_version".equals(key)) {
                RumNativeInterface.getInstance().setResourceVersion(value);
            }
            if ("transid".equals(key)) {
                RumNativeInterface.getInstance().setTransId(value);
            }
            // Only the exact string "1" passes true; any other value, such as "true" or "0",
            // passes false.
            if ("is_oversea".equals(key)) {
                Const.URL.setURL("1".equals(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, boolean value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * A String whose static type is Object resolves to this overload, so it is stored and
     * announced but never forwarded to native code.
     */
    public synchronized JSONObject addToSrcDataJson(String key, Object value) {
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * Edits made through the returned map bypass the lock and trigger no listener notification.
     */
    public synchronized JSONObject getSrcDataJson() {
        return mSrcDataJson;
    }

    public synchronized String srcDataJsonToString() {
        String ret = mSrcDataJson != null ? mSrcDataJson.toString() : null;
        return ret;
    }

    /**
     * Scene-map writes store under key with no listener notification and no native forwarding; a
     * JSONException is printed, and the map is returned as it was.
     */
    public synchronized JSONObject addToSceneDataJson(String key, int value) {

        LogUtil.i("RUM", "addToSceneDataJson key =" + key + ", value=" + value);
        try {
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.i("RUM", "addToSceneDataJson 1111=" + mSceneDataJson.toString());
        return mSceneDataJson;
    }

    public synchronized JSONObject addToSceneDataJson(String key, long value) {
        try {
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject addToSceneDataJson(String key, double value) {
        try {
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject addToSceneDataJson(String key, String value) {
        try {
            LogUtil.i("RUM", "222 key=" + key + ", value=" + value);
            if (mSceneDataJson != null) {
                LogUtil.i("RUM", "222  1111 key=" + key + ", value=" + value);
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("RUM", "222 key=" + key + ", value=" + value + ", mSceneDataJson=" + mSceneDataJson);
        return mSceneDataJson;
    }

    public synchronized JSONObject addToSceneDataJson(String key, boolean value) {
        try {
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject addToSceneDataJson(String key, Object value) {
        try {
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject getSceneDataJson() {
        return mSceneDataJson;
    }

    public synchronized String sceneDataJsonToString() {
        String ret = mSceneDataJson != null ? mSceneDataJson.toString() : null;
        return ret;
    }

    /**
     * Receives only the written key, so the new value has to be read back from the source map.
     */
    public interface SrcDataUpdateCallBack {
        void updateData(String key);
    }

}
