/*
 * AnyCastProxy loads the anycast IP configuration once per process. start looks for a cache file
 * in the app's external cache directory. If the file exists, start reads it; otherwise it writes a
 * default JSON with one mainland IP and one oversea IP. start then calls exec, which fetches fresh
 * config from CONFIG_URL on a background thread. On HTTP 200, handler writes the fetched body to
 * the same file but does not update mConfigContent, so the new config is only read by a start in a
 * later process. Failed fetches retry up to three more times. getConfigContent returns the
 * in-memory content, or the default JSON when that is empty.
 */
package com.netease.ntunisdk.httpdns.anycast;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.net.NetHttpdnsResquest;
import com.netease.ntunisdk.httpdns.net.NetProxy;
import com.netease.ntunisdk.httpdns.net.NetRequest;
import com.netease.ntunisdk.httpdns.net.NetResponseHandler;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyCastProxy {

    private static final String TAG = "AnyCastProxy";

    /**
     * Where the anycast config comes from and the built-in anycast IPs; system properties
     * ntunisdk.httpdns.config_url, ntunisdk.httpdns.mainland_ip and ntunisdk.httpdns.oversea_ip
     * point them elsewhere, such as at a local stand-in server.
     */
    private static final String CONFIG_URL = System.getProperty("ntunisdk.httpdns.config_url", "https://dns-config.example/hdserver");
    private static final String MAINLAND_IP = System.getProperty("ntunisdk.httpdns.mainland_ip", "203.0.113.4");
    private static final String OVERSEA_IP = System.getProperty("ntunisdk.httpdns.oversea_ip", "203.0.113.105");

    /**
     * Created lazily by getInstance; all state below lives on this single shared instance.
     */
    private static AnyCastProxy sAnyCastProxy = null;

    /**
     * mHasStart guards the whole body of start, while mHasUpdate guards the single call to exec
     * from start.
     */
    private boolean mHasUpdate = false;
    private boolean mHasStart = false;
    private String mConfigContent = null;
    /**
     * Retry budget for failed fetches: each non-200 response with a count above zero starts
     * another exec and decrements it. This gives at most three requests beyond the first.
     */
    private int reStartCount = 3;

    private AnyCastProxy() {

    }

    public static AnyCastProxy getInstance() {
        if (null == sAnyCastProxy) {
            sAnyCastProxy = new AnyCastProxy();
        }
        return sAnyCastProxy;
    }

    public void start() {
        LogUtil.i("AnyCastProxy [start] start");
        LogUtil.i("AnyCastProxy [start] hasStart="+mHasStart);
        if (!mHasStart) {
            // The flag is set before the context check, so start runs its body at most once per
            // instance even when it returns early below.
            mHasStart = true;

            File mFile = null;
            Context context = HttpDNSProxy.getInstance().getmContext();
            if (null == context) {
                LogUtil.i("AnyCastProxy [start] context error");
                return;
            }

            try {
                File dir = context.getExternalCacheDir();
                //检查缓存目录是否存在
                if (dir != null && dir.exists()) {
                    // This file name must match the one handler writes to, or fetched config would
                    // never be read back.
                    mFile = new File(dir.getAbsolutePath() + File.separator + "netease_httpdns_config_file.txt");
                    LogUtil.i("AnyCastProxy [start]  mFile path="+mFile.getAbsolutePath());
                }
            } catch (Exception e) {
                LogUtil.w("AnyCastProxy [start] Exception="+e.toString());
            }

            // Without a usable cache directory the default config is used in memory only, and
            // start returns before exec, so no fetch is made.
            if(null == mFile){
                mConfigContent = getDefaultConfigContent().toString();
                LogUtil.w("AnyCastProxy [start] mFile is null");
                return;
            }

            if (mFile.exists()) {
                LogUtil.i("AnyCastProxy [start] 读取配置文件内容");
                mConfigContent = Utils.file2Info(mFile.getAbsolutePath());
            }

            // A fresh file with the default JSON lets the next start read from disk even if this
            // fetch fails.
            if (!mFile.exists()) {
                LogUtil.i("AnyCastProxy [start] 文件不存在，使用默认数据落地文件");

                JSONObject defaultConfig = getDefaultConfigContent();
                if(!TextUtils.isEmpty(defaultConfig.toString())){
                    mConfigContent = defaultConfig.toString();
                }

                Utils.info2File(defaultConfig.toString(),mFile.getAbsolutePath(),false);
            }

            if (!mHasUpdate) {
                mHasUpdate = true;
                //拉取最新的配置文件的内容
                exec();
            }
        } else {
            LogUtil.w("AnyCastProxy [Thread] 配置文件已经获取，无需再次获取，直接跳过AnyCast ip流程");
        }

        LogUtil.i("AnyCastProxy [start] mConfigContent="+mConfigContent);
    }

    NetResponseHandler handler = new NetResponseHandler() {
        @Override
        public void onHandle(int code, String info) {
            LogUtil.i("AnyCastProxy [handler] [onHandle] code=" + code + ", info=" + info);
            LogUtil.saveClientLog("func", "httpdns",
                    "step", "httpdns_anycast_done",
                    "httpdns_version", "1.4.7",
                    "httpdns_code", String.valueOf(code),
                    "raw_info", TextUtils.isEmpty(info)?"{}":info
            );

            // A 200 response with an empty body leaves the file as it was.
            if (200 == code) {
                if (TextUtils.isEmpty(info)) {
                    return;
                }

                File externalCacheDir = HttpDNSProxy.getInstance().getmContext().getExternalCacheDir();

                if (externalCacheDir == null || !externalCacheDir.exists()) {
                    return;
                }

                LogUtil.i("AnyCastProxy [handler] [onHandle] 落地配置文件");
                // Only the file is updated; mConfigContent keeps the value loaded in start.
                Utils.info2File(info,new File(externalCacheDir.getAbsolutePath() + File.separator + "netease_httpdns_config_file.txt").getAbsolutePath(),true);

            }else{
                //请求失败时重试，次数有限
                if(reStartCount>0){
                    exec();
                    reStartCount--;
                }

                LogUtil.i("AnyCastProxy [handler] [onHandle] 落地配置文件");
            }
        }
    };

    private void exec() {
        // Each attempt, including every retry, runs on its own new thread named "AnyCastProxy".
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                    try{
                        LogUtil.w("AnyCastProxy [Thread] 发起网络请求，请求配置，并更新到本地");
                        // Plain GET to CONFIG_URL; the response is delivered to handler.
                        NetRequest netRequest = new NetHttpdnsResquest(CONFIG_URL,"","GET",null,null);
                        netRequest.setmNetResponseHandler(handler);
                        LogUtil.i("AnyCastProxy [Thread] request="+netRequest.toString());
                        LogUtil.saveClientLog("func", "httpdns",
                                "step", "httpdns_anycast_start",
                                "httpdns_version", "1.4.7",
                                "raw_info", netRequest.toJSONString()
                        );
                        NetProxy.getInstance().sendRequest(netRequest);

                    }catch (Throwable e){
                        LogUtil.e("AnyCastProxy [Thread] 拉取配置异常="+e);
                    }
            }
        });
        th.setName("AnyCastProxy");
        th.start();
    }

    /**
     * Builds {"mainland":[MAINLAND_IP],"oversea":[OVERSEA_IP]}, or returns null if a JSONException
     * occurs.
     */
    private JSONObject getDefaultConfigContent(){
        JSONObject defaultConfig = new JSONObject();
        try {
            JSONArray mainIpArray = new JSONArray();
            mainIpArray.put(MAINLAND_IP);
            defaultConfig.put("mainland", mainIpArray);

            JSONArray abroadIpArray = new JSONArray();
            abroadIpArray.put(OVERSEA_IP);
            defaultConfig.put("oversea", abroadIpArray);

        }catch (JSONException e){
            LogUtil.w("AnyCastProxy [getDefaultConfigContent] JSONException="+e.toString());
            defaultConfig = null;
        }
        return defaultConfig;
    }
    public String getConfigContent() {
        LogUtil.w("AnyCastProxy [getConfigContent]");
        // A null or empty value, for example before start has run, falls back to a freshly built
        // default rather than being cached.
        if (TextUtils.isEmpty(mConfigContent)) {
            LogUtil.w("AnyCastProxy [getConfigContent] 结果为空，直接采用默认配置数据");
            return getDefaultConfigContent().toString();
        }
        return mConfigContent;
    }
}
