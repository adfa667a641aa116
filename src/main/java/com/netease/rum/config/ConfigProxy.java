/*
 * Loads the SDK configuration in two stages, then switches modules on or off from it. start()
 * first parses the cached copy in the app cache directory and then calls freshConfigFile() to
 * request the remote config. A 200 reply with a data object is written to that cache file, parsed
 * into the shared ConfigData, and followed by notifyEveryModule(). Empty, failed or unexpected
 * replies are retried after a 10-second sleep; once retries run out, modules are notified anyway
 * with whatever the cache or defaults supplied. Because of this order, remote keys override cached
 * ones, while keys the remote config omits keep their cached values.
 */
package com.netease.rum.config;

import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.InitData;
import com.netease.rum.Rum;
import com.netease.rum.check.CheckResult;
import com.netease.rum.net.NetCallbackImpl;
import com.netease.rum.net.NetProxy;
import com.netease.rum.net.StringRuquest;
import com.netease.rum.periodLife.PeriodLifeProxy;
import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;
import com.netease.rum.rumNative.RumNativeInterface;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

/**
 * 读取配置信息，更新或生成配置文件
 */
public class ConfigProxy {
    private static final String TAG = "ConfigProxy";
    private static ConfigProxy sConfigProxy = null;
    /**
     * Shared by every refresh path; each retry increments it, and after three retries the modules
     * are notified instead.
     */
    private int mReTryCount = 0;
    /**
     * One ConfigData for the life of the singleton; both the cached and the remote JSON are parsed
     * into it.
     */
    private ConfigData mConfigData = null;

    private ConfigProxy() {
        mConfigData = new ConfigData();
    }

    public static ConfigProxy getInstance() {
        if (sConfigProxy == null) {
            sConfigProxy = new ConfigProxy();
        }
        return sConfigProxy;
    }

    public ConfigData getConfigData() {
        return mConfigData;
    }

    /**
     * 首先读取本地配置文件，如果发现无配置文件，则使用配置的默认值；
     * 然后去请求配置文件，更新或生成配置文件。
     */
    public void start() {
        LogUtil.i("RUM", TAG + " [start] start");
        CheckResult.getInstance().setConfigModuleEnterModule(1);
        // The cached file is read before the request, so modules notified after a failed fetch
        // still see the last saved config.
        getDataFromConfigFile();
        freshConfigFile();
    }


    /**
     * 去请求配置文件，更新或生成配置文件。
     */
    public void freshConfigFile() {
        LogUtil.i("RUM", TAG + " [freshConfigFile] start");
        StringRuquest stringRuquest = new StringRuquest();
        stringRuquest.setmUrl(Const.URL.CONFIG_URL);
        stringRuquest.setmNetCallbackImpl(new NetCallbackImpl() {
            @Override
            public void onNetCallback(int code, String info) {
                LogUtil.i("RUM", TAG + " [freshConfigFile] code=" + code + ", info=" + info);

                // An empty reply is retried; modules are notified once retries are exhausted.
                if (TextUtils.isEmpty(info)) {
                    LogUtil.i("RUM", TAG + " [freshConfigFile] param error");
                    retryOrNotify();
                    return;
                }

                try {
                    JSONObject infoObj = new JSONObject(info);
                    // A non-200 code or a body without data takes the retry path below.
                    if (code == 200 && infoObj.has("data")) {
                        CheckResult.getInstance().setConfigModuleCheckReceiveResponse(1);
                        JSONObject dataJson = infoObj.optJSONObject("data");
                        LogUtil.i("RUM", TAG + " [freshConfigFile] dataJson = " + dataJson.toString());
                        // Same directory and file name that getDataFromConfigFile reads on the
                        // next start.
                        String fileAbsolutePath = Rum.sContext.getCacheDir().getAbsolutePath() + "/rum";
                        Util.str2File(dataJson.toString(), fileAbsolutePath, "rum_config.txt", true);
                        mConfigData.parseConfigInfo(dataJson.toString());
                        notifyEveryModule();
                    } else {
                        if (mReTryCount < 3) {
                            mReTryCount ++;
                            // The sleep blocks the thread running this callback for 10 seconds per
                            // retry, and each retry builds a fresh request.
                            Thread.sleep(10 * 1000);
                            freshConfigFile();
                        } else {
                            notifyEveryModule();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("RUM", TAG + " [freshConfigFile] Exception = " + e.toString());
                    e.printStackTrace();
                    // Parse errors share the same bounded retry as empty replies.
                    retryOrNotify();
                }
            }
        });

        NetProxy.getInstance().start();
        NetProxy.getInstance().add(stringRuquest);
        CheckResult.getInstance().setConfigModuleCheckSendRequest(1);
    }

    /**
     * Retries up to three times with a 10-second pause, then notifies modules so they still start
     * without a remote config.
     */
    private void retryOrNotify() {
        if (mReTryCount < 3) {
            mReTryCount ++;
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag after an interrupted sleep; the retry still goes
                // ahead.
                Thread.currentThread().interrupt();
            }
            freshConfigFile();
        } else {
            notifyEveryModule();
        }
    }

    private void getDataFromConfigFile() {
        LogUtil.i("RUM", TAG + " [getDataFromConfigFile] start");
        String fileAbsolutePath = Rum.sContext.getCacheDir().getAbsolutePath() + "/rum";
        String info = Util.file2Str(fileAbsolutePath, "rum_config.txt");
        // A missing or empty cache file leaves ConfigData at its current values, which are the
        // defaults on first start.
        if (TextUtils.isEmpty(info)) {
            LogUtil.i("RUM", TAG + " [getDataFromConfigFile] config文件异常或者为空");
            return;
        }
        LogUtil.i("RUM", TAG + " [getDataFromConfigFile] 配置文件内容 info=" + info);
         mConfigData.parseConfigInfo(info);
    }

    private void notifyEveryModule(){
        LogUtil.i("RUM", TAG + " [notifyEveryModule] 配置文件已重新请求，并成功取得结果，通知各模块刷新自身状态");

        boolean epiEnabled = ConfigProxy.getInstance().getConfigData().isEpiEnabled();
        LogUtil.i("RUM", TAG + " [notifyEveryModule] epiEnabled=" + epiEnabled);
        // An enabled EPI setting starts PeriodLifeProxy; nothing here stops it when the setting is
        // false.
        if(epiEnabled) {
            PeriodLifeProxy.getInstance().start();
        }

        // The remaining modules receive their flags whether true or false, so a disabled setting
        // reaches them too.
        JankProxy.getInstance().setEnable(ConfigProxy.getInstance().getConfigData().getLag().mLagEnabled, Rum.sContext);
        RumNativeInterface.getInstance().setTransId(InitData.getInstances().getmTransid());
        RumNativeInterface.getInstance().setFtimeEnable(ConfigProxy.getInstance().getConfigData().isEpiEnabled());
        ConfigData.UnExceptedCrash unKnowConfig = ConfigProxy.getInstance().getConfigData().getUnknownCrashConfig();
        CheckNormalExitManager.getInstance().setEnable(unKnowConfig.enable);
    }
}
