package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.layered;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigProvider;

/**
 * 分层配置管理器基类
 *
 * <p>设计原则：</p>
 * <ul>
 *   <li>远程配置由 {@link IRemoteConfigProvider} 提供，本类只接收 {@code ComposeType} 格式的结构化数据</li>
 *   <li>纯逻辑，不依赖 Android {@code Log}，如需日志子类 override {@link #logD} / {@link #logW} / {@link #logE}</li>
 * </ul>
 *
 * <p>支持三种配置层级：</p>
 * <ul>
 *   <li><b>默认配置</b>：由 {@link #getDefaultConfig()} 提供，作为基础底层</li>
 *   <li><b>本地配置</b>：业务侧传入，覆盖默认层对应字段</li>
 *   <li><b>远程配置</b>：远程配置中心下发，覆盖本地层对应字段</li>
 * </ul>
 *
 * @param <ConfigType>  最终配置类型（子类定义的 Config 类）
 * @param <ComposeType> 本地与远程配置的结构化数据类型
 */
public abstract class AbstractLayeredConfigManager<ConfigType, ComposeType> {

    // ==================== 成员变量 ====================

    /**
     * 远程配置提供者
     */
    private volatile IRemoteConfigProvider<ComposeType> mRemoteProvider;

    /**
     * 本地业务层配置
     * <p>由业务侧传入</p>
     */
    private volatile ComposeType mLocalConfig;

    /**
     * 缓存的合并后配置
     * <p>懒加载构建，本地配置被设置或远程配置更新时失效</p>
     */
    private volatile ConfigType mCachedComposeConfig;

    /**
     * 初始化状态标记
     */
    private volatile boolean mInitialized = false;

    /**
     * 线程安全锁
     */
    private final Object mLock = new Object();

    // ==================== 抽象方法 ====================

    /**
     * 获取默认配置
     *
     * @return 默认配置对象
     */
    protected abstract ConfigType getDefaultConfig();

    /**
     * 解析配置源为具体配置对象
     * <p>子类自行决定如何解析 {@code ComposeType}（如 JSONObject 转 JavaBean 等）</p>
     *
     * @param configSource 配置源，可能为 null
     * @return 解析后的配置对象，解析失败返回 null
     */
    protected abstract ConfigType parseConfig(ComposeType configSource);

    /**
     * 创建远程配置提供者
     *
     * @param context 应用上下文
     * @return 远程配置提供者实例，不支持远程配置可返回 null
     */
    protected abstract IRemoteConfigProvider<ComposeType> createProvider(Context context);

    // ==================== 日志方法（可选覆写） ====================

    /**
     * 输出调试日志
     */
    protected void logD(String msg) {
        // 子类按需 override
    }

    /**
     * 输出警告日志
     */
    protected void logW(String msg) {
        // 子类按需 override
    }

    /**
     * 输出错误日志
     */
    protected void logE(String msg) {
        // 子类按需 override
    }

    // ==================== 配置组装 ====================

    /**
     * 将本地配置与远程配置组装为最终配置对象
     *
     * <p>合并策略与默认值回退由具体实现类决定。</p>
     *
     * @param localConfig  本地配置，可能为 null
     * @param remoteConfig 远程配置，可能为 null
     * @return 组装后的配置对象
     */
    protected abstract ConfigType buildComposeConfig(ComposeType localConfig,
                                                      ComposeType remoteConfig);

    /**
     * 获取合并后的配置（缓存优先）
     *
     * <p>通过 {@link IRemoteConfigProvider#getConfig()} 获取远程配置，
     * 与本地配置一起交给 {@link #buildComposeConfig} 组装，结果被缓存。</p>
     *
     * <p>线程安全：支持多线程并发调用</p>
     *
     * @return 合并后的最终配置对象
     */
    public ConfigType getConfig() {
        // Fast path without the lock: the field is volatile, so a non-null read is a fully built
        // config from some earlier build. A null from buildComposeConfig is never cached, so it is
        // rebuilt on every call.
        ConfigType cached = mCachedComposeConfig;
        if (cached != null) {
            return cached;
        }

        // Double-checked locking. Only one thread builds at a time, and a thread that waited here
        // returns the config built by the thread ahead of it.
        synchronized (mLock) {
            if (mCachedComposeConfig != null) {
                return mCachedComposeConfig;
            }

            // Read the local config once so the log line and the build use the same value even if
            // setLocalConfig runs concurrently.
            ComposeType localConfig = mLocalConfig;
            ComposeType remoteConfig = getRemoteConfig();
            logD("buildComposeConfig: localConfig=" + localConfig);
            logD("buildComposeConfig: remoteConfig=" + remoteConfig);

            ConfigType result = buildComposeConfig(localConfig, remoteConfig);
            // An invalidation that lands between the build and this write is overwritten, so a
            // result built from the older inputs can stay cached until the next invalidation.
            mCachedComposeConfig = result;
            logD("getConfig: built merged config");
            return result;
        }
    }

    /**
     * 获取远程配置数据（结构化，无需解析）
     *
     * @return 远程配置，Provider 未设置或无可用配置时返回 null
     */
    private ComposeType getRemoteConfig() {
        // Copy the volatile field once so a concurrent destroy() cannot null it between the check
        // and the call.
        IRemoteConfigProvider<ComposeType> provider = mRemoteProvider;
        return provider != null ? provider.getConfig() : null;
    }

    // ==================== 配置管理 ====================

    /**
     * 设置本地配置
     *
     * <p>设置后缓存的合并配置失效，下次 {@link #getConfig()} 时重新构建。</p>
     *
     * @param localConfig 本地配置对象，可为 null 表示清除
     */
    public void setLocalConfig(ComposeType localConfig) {
        // The local config is written before the cache is cleared, so the next build sees the new
        // value. In the other order, a concurrent getConfig could cache a result built from the
        // old value.
        this.mLocalConfig = localConfig;
        // This runs without mLock. It clears only the cache field and does not wait for a build in
        // progress.
        invalidateCachedConfig();
        logD("setLocalConfig: " + (localConfig != null ? "set" : "cleared"));
    }

    /**
     * 获取当前本地配置
     *
     * @return 本地配置对象，未设置时返回 null
     */
    public ComposeType getLocalConfig() {
        return mLocalConfig;
    }

    /**
     * 触发远程配置检查（委托给远程配置提供者）
     */
    public void checkAndRefresh() {
        // The provider is read once so a concurrent destroy() cannot null it mid-call. Before init
        // or after destroy this does nothing.
        IRemoteConfigProvider<ComposeType> provider = mRemoteProvider;
        if (provider != null) {
            provider.checkAndRefresh();
        }
    }

    /**
     * 强制刷新远程配置（委托给远程配置提供者）
     */
    public void forceRefresh() {
        IRemoteConfigProvider<ComposeType> provider = mRemoteProvider;
        if (provider != null) {
            provider.forceRefresh();
        }
    }

    /**
     * 释放资源
     * <p>销毁远程配置提供者，清空本地配置与缓存的合并配置，并重置初始化状态。</p>
     */
    public void destroy() {
        // Taken under mLock so destroy cannot interleave with init or with a getConfig build.
        // Clearing mInitialized lets init() run again afterwards.
        synchronized (mLock) {
            if (mRemoteProvider != null) {
                mRemoteProvider.destroy();
                mRemoteProvider = null;
            }
            mLocalConfig = null;
            mCachedComposeConfig = null;
            mInitialized = false;
            logD("destroy: completed");
        }
    }

    /**
     * 检查是否已初始化
     *
     * @return true 表示已初始化
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * 获取远程配置提供者
     *
     * @return 远程配置提供者，未初始化时返回 null
     */
    public IRemoteConfigProvider<ComposeType> getRemoteProvider() {
        return mRemoteProvider;
    }

    // ==================== 内部方法 ====================

    /**
     * 初始化管理器
     * <p>创建远程配置提供者并注册配置变化监听。</p>
     *
     * @param context 应用上下文
     */
    public void init(Context context) {
        // Unlocked early exit. The re-check inside the lock keeps two threads from both creating a
        // provider.
        if (mInitialized) {
            return;
        }

        synchronized (mLock) {
            if (mInitialized) {
                return;
            }
            // The provider receives the application context, not the caller's context. Calling
            // init with a null context throws here.
            mRemoteProvider = createProvider(context.getApplicationContext());
            // The listener must be registered before mInitialized is set, so that remote changes
            // invalidate the cache from the first use.
            setupConfigChangedListener();
            // This is set even when createProvider returns null. getConfig then builds from the
            // local config alone.
            mInitialized = true;
            logD("init: completed");
        }
    }

    /**
     * 使缓存的合并配置失效
     */
    private void invalidateCachedConfig() {
        mCachedComposeConfig = null;
    }

    /**
     * 设置远程配置变化监听器
     * <p>init() 和 initForTest() 均需调用</p>
     */
    private void setupConfigChangedListener() {
        IRemoteConfigProvider<ComposeType> provider = mRemoteProvider;
        if (provider != null) {
            // The listener ignores newConfig and only clears the cache. The next getConfig fetches
            // the remote config fresh from the provider.
            provider.addOnConfigChangedListener(
                    newConfig -> {
                        invalidateCachedConfig();
                        logD("Remote config changed, cached config invalidated");
                    });
        }
    }

    // ==================== 测试支持 ====================

    /**
     * 【仅测试用】使用自定义 Provider 初始化 Manager，跳过 {@link #createProvider}。
     * 调用后 isInitialized() 返回 true，可立即使用 setLocalConfig() 和 getConfig()。
     *
     * @param provider 测试用 IRemoteConfigProvider
     */
    public void initForTest(IRemoteConfigProvider<ComposeType> provider) {
        // There is no mInitialized guard here. Calling it twice replaces the provider and
        // registers another listener, and the previous provider is not destroyed.
        synchronized (mLock) {
            mRemoteProvider = provider;
            setupConfigChangedListener();
            mInitialized = true;
        }
    }

    /**
     * 【仅测试用】重置所有状态。
     *
     * <p>与 {@link #destroy()} 功能等价。</p>
     */
    public void resetForTest() {
        destroy();
    }
}
