package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 对象深度合并工具
 *
 * <p>用于将远程配置与本地配置叠加合并，远程配置字段覆盖本地同名字段。</p>
 *
 * <p><b>合并规则：</b></p>
 * <ul>
 *   <li>空值（null 或 JSONObject.NULL）不覆盖基础值</li>
 *   <li>类型冲突时不覆盖（基础值为 JSONObject/JSONArray 时，只允许同类型覆盖）</li>
 *   <li>嵌套 JSONObject 递归合并，其他类型直接覆盖</li>
 * </ul>
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * JSONObject result = JsonMerger.merge(base, override);
 * // 或使用自定义日志器
 * JsonMerger.MergeLogger logger = new JsonMerger.MergeLogger() {
 *     @Override public void w(String msg) { Log.w(TAG, msg); }
 *     @Override public void e(String msg) { Log.e(TAG, msg); }
 * };
 * JSONObject result = JsonMerger.merge(base, override, logger);
 * }</pre>
 */
public class JsonMerger {

    /**
     * 默认日志实现（空操作），用于无需日志的场景或单元测试。
     */
    private static final MergeLogger DEFAULT_LOGGER = new MergeLogger() {
        @Override public void w(String message) { /* no-op */ }
        @Override public void e(String message) { /* no-op */ }
    };

    /**
     * 合并过程日志接口
     *
     * <p>通过此接口让调用方注入日志输出实现，
     * 避免工具类绑死 Android 日志框架，
     * 使其可在纯 Java 环境（单元测试）中使用。</p>
     */
    public interface MergeLogger {
        /**
         * 输出警告日志
         *
         * @param message 日志内容
         */
        void w(String message);

        /**
         * 输出错误日志
         *
         * @param message 日志内容
         */
        void e(String message);
    }

    /**
     * 深度合并两个 JSONObject 对象（使用默认的空操作日志器）
     *
     * <p>以 override 的字段为准，覆盖 base 中的同名字段。
     * 嵌套结构递归合并，不会丢失 base 中独有的字段。</p>
     *
     * <p><b>合并优先级：</b></p>
     * <ul>
     *   <li>base 为基础配置（低优先级）</li>
     *   <li>override 为覆盖配置（高优先级）</li>
     * </ul>
     *
     * @param base     基础配置对象，不会被修改
     * @param override 覆盖配置对象，不会被修改
     * @return 合并后的新对象，两者皆为 null 时返回空对象
     */
    public static JSONObject merge(JSONObject base, JSONObject override) {
        return merge(base, override, DEFAULT_LOGGER);
    }

    /**
     * 深度合并两个 JSONObject 对象（带类型校验和日志记录）
     *
     * <p>以 override 的字段为准，覆盖 base 中的同名字段。
     * 嵌套结构递归合并，不会丢失 base 中独有的字段。</p>
     *
     * <p><b>合并优先级：</b></p>
     * <ul>
     *   <li>base 为基础配置（低优先级）</li>
     *   <li>override 为覆盖配置（高优先级）</li>
     * </ul>
     *
     * <p><b>合并规则：</b></p>
     * <ul>
     *   <li>空值处理：override 中为 null 或 JSONObject.NULL 的字段不覆盖 base</li>
     *   <li>类型冲突处理：若 override 类型与 base 类型不兼容，记录警告日志并跳过（不覆盖）</li>
     *   <li>嵌套对象：递归合并（仅当双方均为 JSONObject 时）</li>
     *   <li>其他情况：直接覆盖</li>
     * </ul>
     *
     * <p><b>类型兼容性定义：</b></p>
     * <ul>
     *   <li>base 为 JSONObject：override 须为 JSONObject</li>
     *   <li>base 为 JSONArray：override 须为 JSONArray</li>
     *   <li>base 为其他类型、不存在或 JSONObject.NULL：兼容任何 override 类型</li>
     * </ul>
     *
     * @param base     基础配置对象，不会被修改
     * @param override 覆盖配置对象，不会被修改
     * @param logger   日志输出实现（可为 null），用于输出类型冲突等警告和错误信息
     * @return 合并后的新对象，两者皆为 null 时返回空对象
     */
    public static JSONObject merge(JSONObject base, JSONObject override, MergeLogger logger) {
        // A null logger falls back to the no-op logger, so later calls need no null checks.
        if (logger == null) {
            logger = DEFAULT_LOGGER;
        }
        if (base == null && override == null) {
            return new JSONObject();
        }
        if (base == null) {
            // Even the single-input cases return a copy, so callers never get back a reference to
            // their input.
            return copyJson(override, logger);
        }
        if (override == null) {
            return copyJson(base, logger);
        }

        // The merge writes into a copy of base, so neither input is mutated. Nested objects are
        // copies too, because the copy is made by a full string round-trip.
        JSONObject result = copyJson(base, logger);

        Iterator<String> keys = override.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object overrideValue = override.opt(key);

            // JSONObject.NULL is also skipped. An override therefore cannot delete or blank a base
            // field; for example, base {"a":1} with override {"a":null} stays {"a":1}.
            if (overrideValue == null || overrideValue == JSONObject.NULL) {
                continue;
            }

            Object baseValue = result.opt(key);

            // 类型校验：仅当 baseValue 存在时检查类型兼容性
            if (baseValue != null && !isTypeCompatible(baseValue, overrideValue)) {
                logger.w("Type mismatch for key '"
                        + key + "', skip override. "
                        + "base type: " + baseValue.getClass().getSimpleName()
                        + ", override type: " + overrideValue.getClass().getSimpleName());
                continue;
            }

            try {
                // Only object-with-object recurses. Arrays are replaced as a whole, not merged
                // element-wise: base {"l":[1,2]} with override {"l":[3]} gives {"l":[3]}.
                if (overrideValue instanceof JSONObject
                        && baseValue instanceof JSONObject) {
                    result.put(key, merge(
                            (JSONObject) baseValue,
                            (JSONObject) overrideValue,
                            logger));
                } else {
                    // Scalars are replaced even when their types differ; for example, base "a":1
                    // with override "a":"x" gives "x".
                    result.put(key, overrideValue);
                }
            } catch (JSONException e) {
                // A failing key is logged and skipped, and the rest of the keys still merge.
                logger.e("Failed to merge key '" + key + "': " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * 类型兼容性校验
     *
     * <p>规则：</p>
     * <ul>
     *   <li>base 为 JSONObject：只允许 JSONObject 覆盖</li>
     *   <li>base 为 JSONArray：只允许 JSONArray 覆盖</li>
     *   <li>base 为其他类型（含 JSONObject.NULL）：兼容任何 override 类型</li>
     * </ul>
     *
     * @param baseValue     基础值
     * @param overrideValue 覆盖值
     * @return true 表示兼容（可以覆盖），false 表示不兼容（跳过覆盖）
     */
    private static boolean isTypeCompatible(Object baseValue, Object overrideValue) {
        boolean baseIsObject = baseValue instanceof JSONObject;
        boolean baseIsArray = baseValue instanceof JSONArray;
        boolean overrideIsObject = overrideValue instanceof JSONObject;
        boolean overrideIsArray = overrideValue instanceof JSONArray;

        // 类别不兼容：JSONObject 只能覆盖 JSONObject
        if (baseIsObject) {
            return overrideIsObject;
        }
        // 类别不兼容：JSONArray 只能覆盖 JSONArray
        if (baseIsArray) {
            return overrideIsArray;
        }
        // base 为其他类型时，任何 override 均可覆盖
        return true;
    }

    /**
     * 深拷贝 JSONObject
     *
     * @param source 原始对象，可为 null
     * @param logger 日志输出实现，不可为 null
     * @return 拷贝后的新对象；若 source 为 null 或拷贝失败返回空对象
     */
    private static JSONObject copyJson(JSONObject source, MergeLogger logger) {
        if (source == null) {
            return new JSONObject();
        }
        try {
            // The round-trip through toString deep-copies every nested object and array. It costs
            // a full serialize and parse on each call.
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            logger.e("Failed to copy JSON: " + e.getMessage());
            // On failure this degrades to an empty object instead of throwing. Base data is then
            // silently lost, with only a logged error.
            return new JSONObject();
        }
    }

    private JsonMerger() {
        // 工具类，禁止实例化
    }
}
