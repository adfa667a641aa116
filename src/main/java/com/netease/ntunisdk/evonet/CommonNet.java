/*
 * Singleton entry point that sends GET, POST, generic, streaming and upload requests to one shared
 * HttpImpl; the stream path wraps that same instance. Fallback URL, failover status codes, client
 * log proxy and diagnose config are passed on to the SDKContext and DomainManager singletons.
 * Initialization sets up Cache, DomainManager and, when supported, HttpDNS. Once newInit has run,
 * the deprecated init is ignored. Request methods read timeouts and options from the NetConfig
 * they receive, so it must not be null.
 */
package com.netease.ntunisdk.evonet;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Cache;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.evonet.core.DomainManager;
import com.netease.ntunisdk.evonet.core.HttpImpl;
import com.netease.ntunisdk.evonet.core.HttpStreamImpl;
import com.netease.ntunisdk.evonet.core.SDKContext;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class CommonNet {
    private static CommonNet sInstance;

    private HttpImpl mHttpImpl;
    private HttpStreamImpl mStreamImpl;
    /**
     * volatile, so a newInit on one thread is visible to an init call on another.
     */
    private volatile boolean mNewInitInvoked = false;

    private CommonNet() {
        this.mHttpImpl = new HttpImpl();
        this.mStreamImpl = new HttpStreamImpl(mHttpImpl);
    }

    public static CommonNet getInstance() {
        if (sInstance == null) {
            // Double-checked creation, locked on HttpImpl.class.
            synchronized (HttpImpl.class) {
                if (sInstance == null) {
                    sInstance = new CommonNet();
                }
            }
        }
        return sInstance;
    }

    @Deprecated
    public void init(Context context, String sdkName, int publishArea, boolean isDebugMode) {
        if (mNewInitInvoked) {
            Logger.w("CommonNet", "newInit already invoked, ignore deprecated init");
            return;
        }
        // Unlike newInit, this entry point first maps the area code through normalizePublishArea.
        doInit(context, sdkName, normalizePublishArea(publishArea, sdkName), isDebugMode);
    }

    public void newInit(Context context, String sdkName, int publishArea, boolean isDebugMode) {
        // Set before doInit and never cleared: later init calls are ignored, while each newInit
        // call runs doInit again.
        mNewInitInvoked = true;
        doInit(context, sdkName, publishArea, isDebugMode);
    }

    private void doInit(Context context, String sdkName, int publishArea, boolean isDebugMode) {
        Cache.getInstance().init(context);
        // Runs after the cache is set up; HttpDNS follows only when Utils reports support.
        DomainManager.getInstance().init(context, sdkName, publishArea, isDebugMode);

        // 初始化httpdns
        if (Utils.isSupportHttpDns()) {
            HttpDNSProxy.getInstance().init(context);
        }
    }

    /**
     * 兼容旧参数：0=国内, 1=海外(按gameId判断), 2=强制海外。
     */
    public static int normalizePublishArea(int areaCode, String sdkName) {
        if (areaCode == 0) {
            return 0;
        }
        if (areaCode == 1) {
            // Example: "ab12x" matches and gives 1, while "ab12" and "12ab" give 0; any code other
            // than 0, 1 and 2 is returned unchanged.
            return isOverseaGameId(sdkName) ? 1 : 0;
        }
        if (areaCode == 2) {
            return 1;
        }
        return areaCode;
    }

    private static boolean isOverseaGameId(String gameId) {
        // Letters, then digits, then at least one non-digit, matched against the whole string
        // because String.matches anchors both ends; null gives false.
        return gameId != null && gameId.matches("[a-zA-Z]+\\d+\\D.*");
    }

    public void setClientLogProxy(Proxy<Void, String> clientLogProxy) {
        SDKContext.getInstance().setClientLogProxy(clientLogProxy);
    }

    public Response post(String url, Map<String, String> headers, String body, NetConfig config) {
        byte[] entity = null;
        try {
            // A null body sends no entity, and an encoding error is swallowed and also leaves it
            // null.
            if (body != null) {
                entity = body.getBytes("UTF-8");
            }
        } catch (Exception ignore) {
        }
        return this.mHttpImpl.connect(NetMethod.POST, url, headers, entity, config.connection_timeout, config.socket_timeout, config.cacheMode);
    }

    public Response get(String url) {
        return get(url, null, null, NetConfig.getDefault());
    }

    public Response get(String url, Map<String, String> headers) {
        return get(url, headers, null, NetConfig.getDefault());
    }

    public Response get(String url, Map<String, String> headers, Map<String, String> params, NetConfig config) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            // Adds the encoded params after "&" when the URL already has a "?", otherwise after
            // "?"; null or empty params leave the URL unchanged.
            if (url.contains("?")) {
                sb.append("&").append(Utils.encodeQs(params));
            } else {
                sb.append("?").append(Utils.encodeQs(params));
            }
        }
        return this.get(sb.toString(), headers, config);
    }

    public Response get(String url, Map<String, String> headers, NetConfig config) {
        return this.mHttpImpl.connect(NetMethod.GET, url, headers, null, config.connection_timeout, config.socket_timeout, config.cacheMode);
    }

    public Response http(NetMethod method, String path, Map<String, String> headers, byte[] body, NetConfig config) {
        // Unlike get and post, this call also passes queueName and the redirect flag, with null in
        // the argument after path.
        return this.mHttpImpl.connect(method, path, null, headers, body, config.connection_timeout, config.socket_timeout, config.cacheMode, config.queueName, config.isFollowRedirects());
    }

    public StreamResponse httpStream(NetMethod method, String path, Map<String, String> headers, byte[] body, NetConfig config) {
        // Runs through mStreamImpl, which wraps mHttpImpl; no cache mode is passed on this path.
        return this.mStreamImpl.connectStream(method, path, headers, body, config.connection_timeout, config.socket_timeout, config.isFollowRedirects());
    }

    public void setFallbackUrl(String fallbackUrl) {
        SDKContext.getInstance().setFallbackUrl(fallbackUrl);
    }

    public void setHttpFailoverCodes(Set<Integer> codes) {
        DomainManager.getInstance().setHttpFailoverCodes(codes);
    }

    public Set<Integer> getHttpFailoverCodes() {
        return DomainManager.getInstance().getHttpFailoverCodes();
    }

    public void setHttpFailoverCodesForUrl(String originalUrl, Set<Integer> codes) {
        DomainManager.getInstance().setHttpFailoverCodesForUrl(originalUrl, codes);
    }

    public void clearHttpFailoverCodesForUrl(String originalUrl) {
        DomainManager.getInstance().clearHttpFailoverCodesForUrl(originalUrl);
    }

    public Set<Integer> getHttpFailoverCodesForUrl(String originalUrl) {
        return DomainManager.getInstance().getHttpFailoverCodesForUrl(originalUrl);
    }

    public void setExtra(String extra) {
        // Null or empty input is ignored, and an error from setDiagnoseConfig is logged and
        // dropped.
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        try {
            SDKContext.getInstance().setDiagnoseConfig(extra);
        } catch (Exception e) {
            Logger.d("set grey json error:" + e.getMessage());
        }
    }

    /**
     * 上传文件
     *
     * @param url        上传目标URL
     * @param headers    请求头（可选）
     * @param file       要上传的文件
     * @param fileKey    文件字段名
     * @param formFields 表单其他字段（可选）
     * @param config     网络配置
     * @return upload response
     */
    public Response upload(String url, Map<String, String> headers, File file, String fileKey, Map<String, String> formFields, NetConfig config) {
        // Delegates with a null progress callback.
        return upload(url, headers, file, fileKey, formFields, config, null);
    }

    /**
     * 上传文件，支持进度回调
     *
     * @param url              上传目标URL
     * @param headers          请求头（可选）
     * @param file             要上传的文件
     * @param fileKey          文件字段名
     * @param formFields       表单其他字段（可选）
     * @param config           网络配置
     * @param progressCallback 上传进度回调
     * @return upload response
     */
    public Response upload(String url, Map<String, String> headers, File file, String fileKey, Map<String, String> formFields, NetConfig config, UploadProgressCallback progressCallback) {
        return this.mHttpImpl.upload(url, headers, file, fileKey, formFields, config.connection_timeout, config.socket_timeout, progressCallback);
    }

    /**
     * 二进制流上传文件
     *
     * @param url     上传目标URL
     * @param headers 请求头
     * @param file    要上传的文件
     * @param fileKey 文件标识
     * @param config  网络配置
     * @return upload response
     */
    public Response uploadBinary(String url, Map<String, String> headers, File file, String fileKey, NetConfig config) {
        // Delegates with a null progress callback.
        return uploadBinary(url, headers, file, fileKey, config, null);
    }

    /**
     * 二进制流上传文件，支持进度回调
     *
     * @param url              上传目标URL
     * @param headers          请求头
     * @param file             要上传的文件
     * @param fileKey          文件标识
     * @param config           网络配置
     * @param progressCallback 上传进度回调
     * @return upload response
     */
    public Response uploadBinary(String url, Map<String, String> headers, File file, String fileKey, NetConfig config, UploadProgressCallback progressCallback) {
        return this.mHttpImpl.uploadBinary(url, headers, file, fileKey, config.connection_timeout, config.socket_timeout, progressCallback);
    }
}
