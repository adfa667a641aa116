/*
 * Holds one domain's resolution outcome as a JSON object with domain, httpdnsips, dnsips and
 * diagnose entries, plus a code, a task id and the Call that produced it. Every setter is
 * synchronized and does nothing once seal() has run, so writes that arrive after the result is
 * finished are discarded. A non-zero httpdnsips ttl starts a timer that later removes this object
 * from Filter's cache, but only if a Call is already set.
 */
package com.netease.ntunisdk.httpdns;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    private final static String TAG = "Result";
    private String mDomain = null;
    private String mTaskId = null;
    private JSONObject result = new JSONObject();
    private JSONObject diagnoseResult = null;
    private int mCode = 0;
    private Call mCall = null;
    private int mTtl = 0;
    /**
     * Volatile and written only in the synchronized seal; each setter reads it under the same
     * lock.
     */
    private volatile boolean mSealed;

    public String getmDomain() {
        return mDomain;
    }

    public synchronized void setmDomain(String mDomain) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.mDomain = mDomain;
    }

    public String getmTaskId() {
        return mTaskId;
    }

    public synchronized void setmTaskId(String mTaskId) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.mTaskId = mTaskId;
    }

    public Call getmCall() {
        return mCall;
    }

    public synchronized void setmCall(Call mCall) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.mCall = mCall;
    }

    public long getmTTL() {
        return mTtl;
    }
    /**
     * Eviction comes 30 seconds before the ttl expires: ttl 600 gives 570 s and ttl 31 gives 1 s,
     * while ttl 30 or less gives 100 s. No timer starts unless setmCall ran first, and each call
     * starts another timer.
     */
    public synchronized void setmTTL(int ttl) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.mTtl = ttl;
        LogUtil.i(TAG + " [setmTTL] mTtl=" + mTtl);
        int delayTime = 0;
        if (ttl > 30) {
            delayTime = ttl - 30;
        } else {
            delayTime = 100;
        }

        LogUtil.i(TAG + " [setmTTL] delayTime=" + delayTime);

        // Each Timer owns a thread, which the finally block cancels after its single run.
        if (mCall != null) {
            //使用定时器定时清除缓存
            Timer timer = new Timer();
            //schedule方法的第一个参数表示要执行的TimerTask任务，第二个参数表示延迟时间，单位是毫秒
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        LogUtil.i(TAG + " [Timer] [schedule] ttl过期，清除缓存");
                        //清除缓存
                        Map<String, Result> ResultMap = Filter.getInstance().getmResultMap();
                        // The key must be built exactly as Filter builds it, from the parent
                        // task's project and source and the call's domain.
                        String cacheKey = "pj__" + mCall.getmParentTask().getmProjectCode() + "__dm__" + mCall.getmDomain() + "__src__" + mCall.getmParentTask().getmSource();
                        // Removes the entry only if the map still holds this object, so an older
                        // timer does not evict a newer Result cached under the same key.
                        if (ResultMap.get(cacheKey) == Result.this) {
                            ResultMap.remove(cacheKey);
                        }
                        return;
                    } catch (Exception e) {
                        LogUtil.e(TAG + " [Timer] 清理缓存异常=" + e);
                    } finally {
                        timer.cancel();
                    }
                }
            }, delayTime * 1000);
        }
    }

    public synchronized void addDomain(String domain) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        LogUtil.i(TAG + " [setDomain]");
        if (result != null) {
            try {
                result.put("domain", domain);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setDomain] JSONException=" + e);
            }
        }
    }

    public synchronized void addHttpDnsIps(JSONObject info) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        LogUtil.i(TAG + " [setHttpDnsIps]");
        if (result != null) {
            try {
                result.put("httpdnsips", info);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setHttpDnsIps] JSONException=" + e);
            }


            // A missing, zero or non-numeric ttl starts no expiry, so the entry stays cached until
            // it is replaced or cleared.
            if (info.has("ttl")) {
                int ttl = info.optInt("ttl");
                if (ttl != 0) {
                    setmTTL(ttl);
                }
            }
        }
    }

    public synchronized void addDnsIps(JSONObject info) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        LogUtil.i(TAG + " [setHttpDnsIps]");
        LogUtil.i(TAG + " [setHttpDnsIps] info=" + info.toString());
        if (result != null) {
            try {
                result.put("dnsips", info);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setHttpDnsIps] JSONException=" + e);
            }
        }
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Replaces the whole JSON object, dropping anything the add methods stored earlier.
     */
    public synchronized void setResult(JSONObject result) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.result = result;
    }

    public synchronized int getmCode() {
        return mCode;
    }

    public synchronized void setmCode(int mCode) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        this.mCode = mCode;
    }

    /** Marks this Result as sealed; later writes through the setters are discarded. */
    synchronized void seal() {
        // There is no unseal, so once sealed this Result rejects every later setter call.
        mSealed = true;
    }

    /**
     * Yields the text "null" when setResult stored null; toString wraps this output.
     */
    synchronized String rawJson() {
        return result == null ? "null" : result.toString();
    }

    @Override
    public synchronized String toString() {
        try {
            return "result:" + rawJson();
        } catch (Exception e) {
            return "result:<serialization failed>";
        }
    }

    public synchronized void addDiagnose(JSONObject diagnoseInfo) {
        if (mSealed) {
            LogUtil.d("Result sealed; late write discarded");
            return;
        }
        // A null diagnoseInfo is skipped, so an earlier diagnose entry stays.
        if (diagnoseInfo != null) {
            try {
                result.put("diagnose", diagnoseInfo);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [addDiagnose] JSONException=" + e);
            }
        }
    }
}
