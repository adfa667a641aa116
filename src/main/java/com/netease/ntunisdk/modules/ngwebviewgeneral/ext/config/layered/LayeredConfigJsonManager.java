/*
 * Builds the final configuration from JSON layers by deep-merging the local object under the
 * remote one with JsonMerger and handing the result to the subclass's parseConfig. If that returns
 * null or throws, it tries the remote object alone, then the local object alone, and finally
 * getDefaultConfig. The base class's getConfig caches whatever comes out of the first stage that
 * succeeds.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.layered;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.util.JsonMerger;

import org.json.JSONObject;

/**
 * 分层配置管理器抽象基类（Local + Remote, JSONObject 格式）
 *
 * <p>配置层级：</p>
 * <ul>
 *   <li><b>本地配置</b>：业务侧通过 {@link #setLocalConfig} 注入</li>
 *   <li><b>远程配置</b>：远程配置中心下发，覆盖本地层对应字段</li>
 *   <li><b>默认配置</b>：以上均无法解析时，回退到 {@link #getDefaultConfig()}</li>
 * </ul>
 *
 * <p>支持：</p>
 * <ul>
 *   <li>配置分层，详见 {@link JsonMerger}</li>
 *   <li>远程配置热更新</li>
 *   <li>懒加载构建，避免重复构建</li>
 * </ul>
 *
 * @param <ConfigType> 最终配置类型（子类定义的 Config 类）
 */
public abstract class LayeredConfigJsonManager<ConfigType> extends AbstractLayeredConfigManager<ConfigType, JSONObject> {

    /**
     * 使用 JSON deep merge 组装 local + remote 配置
     * <p>远程配置优先级高于本地配置（业务侧传入）。合并结果解析失败时，
     * 依次回退到仅远程配置、仅本地配置，最后回退到默认配置。</p>
     */
    @Override
    protected ConfigType buildComposeConfig(JSONObject localConfig,
                                            JSONObject remoteConfig) {
        // Local is the base and remote the override, so a remote key wins. For example, local
        // {"a":1,"b":2} with remote {"a":3} merges to {"a":3,"b":2}. When both are null the merge
        // gives an empty object, which is still passed to parseConfig.
        try {
            JSONObject merged = JsonMerger.merge(localConfig, remoteConfig);
            logD("buildComposeConfig: merged=" + merged);
            ConfigType composed = parseConfig(merged);
            if (composed != null) {
                logD("buildComposeConfig: success (remote + local)");
                return composed;
            }
        } catch (Exception e) {
            logE("buildComposeConfig: merge failed: " + e.getMessage());
        }
        // merge 失败或解析结果为 null 时，尝试回退到部分配置
        if (remoteConfig != null) {
            try {
                ConfigType remoteOnly = parseConfig(remoteConfig);
                if (remoteOnly != null) {
                    logW("buildComposeConfig: fallback to remote only");
                    return remoteOnly;
                }
            } catch (Exception e) {
                logE("buildComposeConfig: remote parse failed: " + e.getMessage());
            }
        }
        if (localConfig != null) {
            try {
                ConfigType localOnly = parseConfig(localConfig);
                if (localOnly != null) {
                    logW("buildComposeConfig: fallback to local only");
                    return localOnly;
                }
            } catch (Exception e) {
                logE("buildComposeConfig: local parse failed: " + e.getMessage());
            }
        }
        // Whatever getDefaultConfig returns is cached by getConfig. A null here leaves the cache
        // empty, so the whole build runs again on the next call.
        logW("buildComposeConfig: fallback to default");
        return getDefaultConfig();
    }
}
