/*
 * Process-wide singleton that holds the SDK setup (application Context, publish area, game id) and
 * a concurrent cache of DomainInfo objects keyed by host name. init fills in the configuration,
 * and setContext fills only a Context that is still unset. Domain lookups accept a bare host or an
 * http/https URL, and a URL is cut down to its host so both forms share one cache entry. The
 * diagnose configuration is stored and pushed to PharosDiagnose only while
 * Utils.isSupportDiagnose() is true. Each push stamps the current area and game id onto it.
 */
package com.netease.ntunisdk.evonet.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.concurrent.ConcurrentHashMap;

public class SDKContext {

    boolean hasUseUniSDK = true;    // 是否引用了 UniSDK, 默认 true
    private Context mContext;
    private int mPublishArea;
    private String jfGameId;
    private Proxy<Void,String> mClientLogProxy;
    private DiagnoseConfig diagnoseConfig;
    /**
     * Bound to the main looper when the singleton is built, so postUIRunnable can be called from
     * any thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private static SDKContext instance;
    /**
     * Keys are bare host names. getOrCreateDomain and getDomainInfo strip URLs down to their host,
     * but putDomainIfAbsent stores its key exactly as given.
     */
    private final ConcurrentHashMap<String, DomainInfo> domainCache = new ConcurrentHashMap<>();
    private boolean isDebug;
    private String fallbackUrl;
    private SDKContext() {
    }

    /**
     * Creates the instance lazily. The second check inside the class lock stops two racing first
     * callers from both constructing one.
     */
    public static SDKContext getInstance() {
        if (instance == null) {
            synchronized (SDKContext.class) {
                if (instance == null) {
                    instance = new SDKContext();
                }
            }
        }
        return instance;
    }

    public void init(Context context, String jfGameId, int publishArea, boolean isDebug) {
        this.jfGameId = jfGameId;
        this.hasUseUniSDK = Utils.hasUseUniSDK();
        Logger.setDebug(isDebug);
        // An Activity is swapped for its application context, so the long-lived singleton does not
        // keep the Activity reachable.
        if(context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        this.mPublishArea = publishArea;
    }

    /**
     * 仅在尚未设置 Context 时生效
     */
    public void setContext(Context context) {
        if(mContext != null) return;
        if(context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public int getPublishArea() {
        return this.mPublishArea;
    }

    public boolean isOversea() {
        // Any area of 1 or more counts as oversea. For example, 0 gives false and 2 gives true.
        return this.mPublishArea >= 1;
    }

    public String getJfGameId() {
        return this.jfGameId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * 投递到主线程执行
     */
    public void postUIRunnable(Runnable r) {
        mHandler.post(r);
    }

    public boolean hasUseUniSDK() {
        return hasUseUniSDK;
    }

    public DomainInfo getOrCreateDomain(String domain) {
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            domain = Uri.parse(domain).getHost();
        }
        DomainInfo domainInfo = domainCache.get(domain);
        if (domainInfo != null) return domainInfo;

        domainInfo = new DomainInfo(domain);
        DomainInfo existing = domainCache.putIfAbsent(domain, domainInfo);
        return existing != null ? existing : domainInfo;
    }

    public DomainInfo getDomainInfo(String domain) {
        if (domain == null) {
            return null;
        }
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            domain = Uri.parse(domain).getHost();
        }
        return domainCache.get(domain);
    }

    /**
     * Returns the DomainInfo already stored under that key, or null if the given one was inserted.
     */
    public DomainInfo putDomainIfAbsent(String domain, DomainInfo domainInfo) {
        return domainCache.putIfAbsent(domain, domainInfo);
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * 设置客户端日志上传策略，传入 null 时忽略
     */
    public void setClientLogProxy(Proxy<Void, String> proxy) {
        if (proxy == null)
            return;
        this.mClientLogProxy = proxy;
    }

    /**
     * 获取客户端日志上传策略，未设置时返回 null
     */
    public Proxy<Void, String> getClientLogProxy() {
        return mClientLogProxy;
    }

    /**
     * Returns null whenever diagnose is unsupported, whatever value is held.
     */
    public DiagnoseConfig getDiagnoseConfig() {
        if (!Utils.isSupportDiagnose()) {
            return null;
        }
        return  diagnoseConfig;
    }

    public void setDiagnoseConfig(String configJson) {
        if (!Utils.isSupportDiagnose() || TextUtils.isEmpty(configJson)) {
            return;
        }
        // Parses the JSON and then pushes it through updateDiagnoseConfig. That call overwrites
        // the area and project with the values from init.
        diagnoseConfig = DiagnoseConfig.fromJson(configJson);
        updateDiagnoseConfig();
    }

    /**
     * Creates a default config if none is stored yet. It then sets the area to the publish area as
     * text (1 becomes "1") and the project to jfGameId before pushing. Call it after init, so
     * these values are already set.
     */
    public void updateDiagnoseConfig() {
        if (!Utils.isSupportDiagnose()) {
            return;
        }
        if(diagnoseConfig == null) {
            diagnoseConfig = new DiagnoseConfig();
        }
        diagnoseConfig.setArea(String.valueOf(mPublishArea));
        diagnoseConfig.setProject(jfGameId);
        PharosDiagnose.updateConfig(diagnoseConfig);
    }
}
