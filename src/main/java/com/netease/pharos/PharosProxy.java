/*
 * Deprecated adapter that keeps an older setter-style API working on top of Pharos. Configuration
 * is stored in fields; init keeps the context and project id and forwards to Pharos.init with an
 * empty channel. start builds a probe JSON from the fields, installs a network-change callback and
 * starts harbor; pharosFunc instead routes a caller-built JSON by its methodId to netlag, netlag
 * cancel or harbor. Native result strings are parsed into JSONObject before they reach
 * PharosListener or OnNetLagCallback, and strings that fail to parse are dropped.
 */
package com.netease.pharos;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已废弃，接入时请使用 {@link Pharos}
 */
@Deprecated
public class PharosProxy {

    private static final String TAG = "PharosProxy";

    /**
     * Read when each netlag result arrives, so replacing it after pharosFunc redirects later
     * results.
     */
    private OnNetLagCallback mOnNetLagCallback;

    public OnNetLagCallback getOnNetLagCallback() {
        return mOnNetLagCallback;
    }

    public void setOnNetLagCallback(OnNetLagCallback callback) {
        mOnNetLagCallback = callback;
    }

    private static volatile PharosProxy sInstance = null;
    private PharosListener mPharosListener = null;
    private Context mContext = null;
    private String mProjectId = null;
    private String mUdid = null;
    private String mNetId = null;
    private boolean mEB = false;
    private String mIp = null;
    private String mPort = null;
    private JSONArray mPorts = null;
    private String mHighSpeedUrl = null;
    private int mOption = 1;
    private int mDecision = 0;
    public String mCallbackPolicy = "false";
    private String mQosIp = null;
    private JSONArray mQosIps = null;
    private boolean mIsDebug = true;
    private boolean mNetworkAware = false;
    /**
     * Sent as the string "-1" in the probe's area field unless changed.
     */
    private int mArea = -1;
    // param
    private boolean mHasSet = false;
    private boolean mHasSetTestHost = false;
    private int mTestLog = 0;
    private String mLagID = "";
    private String mQosExecIp = null;
    private int mQosExecDuration = 0;
    private ConnectionChangeReceiver mReceiver = null;

    private boolean mIsInit = false;
    private boolean mIsRegistered = false;

    /*
     * singleton
     */
    public static PharosProxy getInstance() {
        // Double-checked locking on a volatile field: the lock is taken only while no instance
        // exists yet.
        if (sInstance == null) {
            synchronized (PharosProxy.class) {
                if (sInstance == null) {
                    sInstance = new PharosProxy();
                }
            }
        }
        return sInstance;
    }

    /**
     * The context is stored as passed; Pharos.init works on its own application context. The empty
     * channel becomes app_channel only if this is the first Pharos.init.
     */
    public void init(Context ctx, String project) {
        mContext = ctx;
        mProjectId = project;
        Pharos.getInstance().init(mContext, "");
    }
    private String mHarborudp = "false";
    private String mIpv6Verify = "false";
    public boolean ismEB() {
        return mEB;
    }
    public void setmEB(boolean mEB) {
        this.mEB = mEB;
    }
    public boolean isDebug() {
        return mIsDebug;
    }
    public void setDebug(boolean mIsDebug) {
        this.mIsDebug = mIsDebug;
    }
    /**
     * Alias for setHasSet, kept for the old naming.
     */
    public void setmHasSet(boolean mHasSet) {
        setHasSet(mHasSet);
    }

    public void setHasSet(boolean mHasSet) {
        this.mHasSet = mHasSet;
    }
    public void setmOption(int mOption) {
    }
    public String getmLinktestId() {
        return "";
    }
    /**
     * Alias for setPharosListener.
     */
    public void setmPharosListener(PharosListener mPharosListener) {
        setPharosListener(mPharosListener);
    }

    public void setPharosListener(PharosListener pharosListener) {
        mPharosListener = pharosListener;
    }

    public String getmIp() {
        return mIp;
    }

    public void setmIp(String ip) {
        mIp = ip;
    }
    public String getmPort() {
        return mPort;
    }

    public void setmPort(String port) {
        mPort = port;
    }
    public JSONArray getmPorts() {
        return mPorts;
    }
    public void setmPorts(JSONArray array) {
        mPorts = array;
    }
    public String getmHighSpeedUrl() {
        return mHighSpeedUrl;
    }
    public void setmHighSpeedUrl(String url) {
        mHighSpeedUrl = url;
    }
    public int getmDecision() {
        return mDecision;
    }
    public void setmDecision(int decision) {
        mDecision = decision;

    }
    public String ismHarborudp() {
        return mHarborudp;
    }
    public void setmHarborudp(String harborudp) {
        mHarborudp = harborudp;
    }

    /**
     * Without init, the listener gets an error object and nothing is probed. Values are
     * stringified, so a null port goes out as "null", area -1 as "-1" and network_aware false as
     * "false". A null ip or ports makes org.json drop that key instead of storing null.
     */
    public void start() {
        if (mContext == null) {
            Log.e(TAG, "start failed: context is null, call init first");
            notifyStartError("context is null");
            return;
        }

        JSONObject probeJson = new JSONObject();
        try {
            probeJson.put("project", mProjectId);
            probeJson.put("methodId", "pharosprobe");
            probeJson.put("ip", mIp);
            probeJson.put("ipv6_verify", mIpv6Verify);
            probeJson.put("area", "" + mArea);
            probeJson.put("port", "" + mPort);
            probeJson.put("ports", mPorts);
            probeJson.put("netid", "");
            probeJson.put("timeout", "");
            probeJson.put("probe_region", "");
            probeJson.put("network_aware", "" + mNetworkAware);
            probeJson.put("cache_expire", "30");
            probeJson.put("force", "1");
            probeJson.put("logopen", "");
            probeJson.put("testlog", "");
        } catch (Exception e) {
        }

        // Each network-change result is parsed and passed to the listener; with no listener, or
        // text that is not JSON, it is ignored.
        Pharos.getInstance().setNetWorkChangedCallback(new NetworkChangedCallback() {
            @Override
            public void onChanged(String result) {
                Log.d("Pharos_Java", "onNetworkChanged:" + result);

                if (mPharosListener != null) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        mPharosListener.onResult(resultObject);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Only result reaches the listener; success and extra are just logged.
        Pharos.getInstance().startHarbor(mContext, probeJson.toString(), new HarborCallback() {
            @Override
            public void onFinish(boolean success, String result, String extra) {
                Log.d("Pharos_Java", "onHarbor:" + success + "," + result);

                if (mPharosListener != null) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        mPharosListener.onResult(resultObject);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Reports errors in the same JSONObject form as normal results, e.g.
     * {"success":false,"message":"context is null"}; with no listener it does nothing.
     */
    private void notifyStartError(String message) {
        if (mPharosListener == null) {
            return;
        }
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("success", false);
            errorJson.put("message", message);
            mPharosListener.onResult(errorJson);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike start, this path has no context check: with a null mContext, startHarbor logs a
     * parameter error and the listener hears nothing.
     */
    public synchronized void pharosFunc(JSONObject paramJson) {

        LogUtil.w(TAG, "PharosProxy [pharosFunc] paramJson =" + paramJson);
        if (paramJson == null) {
            return;
        }

        // optString yields "" for a missing methodId, which falls through to the harbor branch.
        String methodId = paramJson.optString("methodId");
        if ("pharosnetlag".equals(methodId)) {
            // The callback is installed before netlag starts so that results are not lost.
            Pharos.getInstance().setNetlagCallback(new NetLagCallback() {
                @Override
                public void onFinish(boolean success, String result) {
                    Log.d("Pharos_Java", "onNetLag:" + success + "," + result);

                    if (mOnNetLagCallback != null) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            mOnNetLagCallback.onFinish(resultObject);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            Pharos.getInstance().netlag(paramJson.toString());
        } else if ("pharosnetlagcancel".equals(methodId)) {
            Pharos.getInstance().cancelNetlag();
        } else {
            Pharos.getInstance().setNetWorkChangedCallback(new NetworkChangedCallback() {
                @Override
                public void onChanged(String result) {
                    Log.d("Pharos_Java", "onNetworkChanged:" + result);

                    if (mPharosListener != null) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            mPharosListener.onResult(resultObject);
                        } catch (Exception e) {
                        }
                    }
                }
            });

            // The whole paramJson is forwarded unchanged as the harbor probe.
            Pharos.getInstance().startHarbor(mContext, paramJson.toString(), new HarborCallback() {
                @Override
                public void onFinish(boolean success, String result, String extra) {
                    Log.d("Pharos_Java", "onHarbor:" + success + "," + result);

                    if (mPharosListener != null) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            mPharosListener.onResult(resultObject);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the version string straight from the native library.
     */
    public String getVersion() {
        return Pharos.getInstance().getVersion();
    }
}
