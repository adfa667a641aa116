/*
 * Holds the runtime settings for EPI probing and upload, lag detection and unexpected-crash
 * checking, starting from built-in defaults. parseConfigInfo reads a JSON string and overwrites
 * only the keys it finds whose values pass its range checks. Repeated parses therefore layer on
 * one another, and keys absent from a later JSON keep their earlier values. The nested Lag and
 * UnExceptedCrash objects expose public fields that callers read and write directly.
 */
package com.netease.rum.config;

import android.text.TextUtils;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class ConfigData {
    private int mEpiExpire = 30; //EPI文件上传周期中最长时间
    private boolean mEpiWifiOnly = false; //EPI是否只在wifi下上传
    private boolean mEpiEnabled = true; //是否开始探测
    private int mEpiProbeInterval = 30; //探测周期
    /**
     * Filled from the JSON key upload_period rather than from a key of its own.
     */
    private int mEpiProbeTimesPerFile = 30; //多少次保存到一个文件
    private Lag mLag = new Lag();
    private UnExceptedCrash mUnExceptedCrash = new UnExceptedCrash();

    public int getExpire() {
        return mEpiExpire;
    }

    public boolean isEpiEnabled() {
        return mEpiEnabled;
    }

    public int getEpiProbeInterval() {
        return mEpiProbeInterval;
    }

    public int getEpiProbeTimesPerFile() {
        return mEpiProbeTimesPerFile;
    }

    public boolean isLagEnabled() {
        return mLag.mLagEnabled;
    }

    public void setLagEnabled(boolean enabled) {
        mLag.mLagEnabled = enabled;
    }

    public int getLagLazyInterval() {
        return mLag.mLagLazyInterval;
    }

    public int getLagJankTime() {
        return mLag.mLagJankTime;
    }

    public int getLagCatchLimit() {
        return mLag.mLagCatchLimit;
    }

    public UnExceptedCrash getUnknownCrashConfig() {
        return mUnExceptedCrash;
    }

    public Lag getLag() {
        return mLag;
    }

    /**
     * 解析配置内容
     * @param configInfo 配置的JSON字符串
     */
    public void parseConfigInfo(String configInfo) {
        LogUtil.i("RUM", "ConfigProxy [parseConfigInfo] start");
        if (TextUtils.isEmpty(configInfo)) {
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] param error");
            return;
        }

        LogUtil.i("RUM", "ConfigProxy [parseConfigInfo] configInfo = " + configInfo);
        // Any exception, such as malformed JSON, is logged and stops parsing. Fields already
        // assigned earlier in this call keep their new values.
        try {
            JSONObject configInfoObj = new JSONObject(configInfo);
            if (configInfoObj.has("epi")) { // epi节点
                JSONObject epiJsonObject = configInfoObj.optJSONObject("epi");
                if (epiJsonObject.has("expire")) {
                    int tempExpire = epiJsonObject.optInt("expire");
                    // Values outside 1–120 are ignored rather than clamped, so the previous expire
                    // stays.
                    if (tempExpire >= 1 && tempExpire <= 120) {
                        mEpiExpire = tempExpire;
                    }
                }
                if (epiJsonObject.has("wifi_only")) {
                    mEpiWifiOnly = epiJsonObject.optBoolean("wifi_only");
                }
                if (epiJsonObject.has("enabled")) {
                    mEpiEnabled = epiJsonObject.optBoolean("enabled");
                }
                if (epiJsonObject.has("probe_interval")) {
                    int tempProbeInterval = epiJsonObject.optInt("probe_interval");
                    // Unlike expire, an out-of-range interval resets to 30, and values of 1 or 2
                    // are raised to 3. Example: 2 becomes 3, 0 or 150 becomes 30, and 60 stays 60.
                    if (tempProbeInterval >= 1 && tempProbeInterval <= 120) {
                        if (tempProbeInterval < 3) {
                            tempProbeInterval = 3;
                        }
                        mEpiProbeInterval = tempProbeInterval;
                    } else {
                        mEpiProbeInterval = 30;
                    }
                }
                // Must come after probe_interval, because the lower bound uses the interval just
                // parsed. Example with interval 30: upload_period 20 gives 30, 300 gives 300, and
                // 700 falls back to 30.
                if (epiJsonObject.has("upload_period")) {
                    int uploadPeriod = epiJsonObject.optInt("upload_period");
                    if (uploadPeriod < mEpiProbeInterval) {
                        mEpiProbeTimesPerFile = mEpiProbeInterval;
                    } else if (uploadPeriod <= 600) {
                        mEpiProbeTimesPerFile = uploadPeriod;
                    } else {
                        mEpiProbeTimesPerFile = 30;
                    }
                }
            }

            if (configInfoObj.has("lag")) {
                JSONObject lagJsonObject = configInfoObj.optJSONObject("lag");
                if (lagJsonObject.has("enabled")) {
                    mLag.mLagEnabled = lagJsonObject.optBoolean("enabled");
                }
                if (lagJsonObject.has("lazy_interval")) {
                    // Zero is accepted; only negative values are ignored.
                    int lagLazyInterval = lagJsonObject.optInt("lazy_interval");
                    if (lagLazyInterval >= 0) {
                        mLag.mLagLazyInterval = lagLazyInterval;
                    }
                }
                if (lagJsonObject.has("jank_time")) {
                    int lagJankTime = lagJsonObject.optInt("jank_time");
                    // Values outside 10–200 are ignored.
                    if (lagJankTime >= 10 && lagJankTime <= 200) {
                        mLag.mLagJankTime = lagJankTime;
                    }
                }
                if (lagJsonObject.has("catch_limit")) {
                    int lagCatchLimit = lagJsonObject.optInt("catch_limit");
                    // Values outside 20–100 are ignored.
                    if (lagCatchLimit >= 20 && lagCatchLimit <= 100) {
                        mLag.mLagCatchLimit = lagCatchLimit;
                    }
                }
            }

            if (configInfoObj.has(UnExceptedCrash.TAG)) {
                JSONObject unKnowJsonObject = configInfoObj.optJSONObject(UnExceptedCrash.TAG);
                if (unKnowJsonObject != null) {
                    // optBoolean yields false when the enabled key is missing, so an
                    // unexpected_crash object without that key turns the check off.
                    mUnExceptedCrash.enable = unKnowJsonObject.optBoolean(UnExceptedCrash.ENABLE);
                }
            }
        } catch (Exception e){
            LogUtil.w("RUM", "ConfigProxy [parseConfigInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Lag settings; ConfigProxy passes mLagEnabled to the lag module when it notifies modules.
     */
    public static class Lag {
        public boolean mLagEnabled = true;
        public int mLagLazyInterval = 5;
        public int mLagJankTime = 83;
        public int mLagCatchLimit = 20;

        @Override
        public String toString() {
            return "Lag{" +
                    "mLagEnabled=" + mLagEnabled +
                    ", mLagLazyInterval=" + mLagLazyInterval +
                    ", mLagJankTime=" + mLagJankTime +
                    ", mLagCatchLimit=" + mLagCatchLimit +
                    '}';
        }
    }

    public static class UnExceptedCrash{
        /**
         * Both strings are JSON keys used by parseConfigInfo: the name of the object and the name
         * of its flag.
         */
        public static String TAG = "unexpected_crash";
        public static String ENABLE = "enabled";
        public boolean enable = true;

        @Override
        public String toString() {
            return "UnExceptedCrash{" +
                    "enable=" + enable +
                    '}';
        }
    }

    /**
     * Lists every setting on its own line for logging.
     */
    @Override
    public String toString() {
        String mEpiWifiOnlyStr = " mEpiWifiOnly : " + mEpiWifiOnly + "\n";
        String mEpiEnabledStr = " mEpiEnabled : " + mEpiEnabled + "\n";
        String mEpiExpireStr = " mEpiExpire : " + mEpiExpire + "\n";
        String mEpiProbeIntervalStr = " mEpiProbeInterval : " + mEpiProbeInterval + "\n";
        String mEpiProbeTimesPerFileStr = " mEpiProbeTimesPerFile ： " + mEpiProbeTimesPerFile + "\n";
        String mLagStr = " mLag ： " + mLag.toString() + "\n";
        String mUnExceptedCrash = " mUnExceptedCrash : " + this.mUnExceptedCrash.toString() + "\n";

        return "\n" + mEpiWifiOnlyStr
                + mEpiEnabledStr
                + mEpiExpireStr
                + mEpiProbeIntervalStr
                + mEpiProbeTimesPerFileStr
                + mLagStr
                + mUnExceptedCrash
                ;
    }
}
