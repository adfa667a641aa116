/*
 * Picks a text key for a payment error by building up to three candidate keys from channel, error
 * code and message, ordered from most to least specific, and returning the first that appears in a
 * key set. matchKey uses the set held here, replaced by updateAvailableKeys or extended by
 * addAvailableKey, while findLongestMatch uses a set passed by the caller. MatchResult carries the
 * key and whether it came from a specific key rather than the channel default. isToastKey
 * separately checks a key against a static set, by equality or by a prefix ending in the
 * separator.
 */
package com.netease.ntunisdk.order_assistant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 错误码映射管理器
 * 职责：
 * - 生成可能的错误码匹配键（本地生成）
 * - 匹配错误码与文案
 * - 判断是否为Toast类型的错误码
 *
 * 注意：映射表由外部传入，本类不从文件加载
 */
public class ErrorCodeMapper {

    private static final String TAG = "SdkOrderAssistant";

    // 错误码键格式常量
    private static final String KEY_SEPARATOR = "::";
    private static final String DEFAULT_KEY_SUFFIX = "default";
    /**
     * Messages longer than this are cut to their first 20 characters in the longest key.
     */
    private static final int ERROR_MSG_MAX_LENGTH = 20;

    // Toast类型的错误码键集合（硬编码）
    private static final Set<String> TOAST_KEYS = new HashSet<>();

    // 当前可用的所有keys（由外部通过updateAvailableKeys()更新）
    private Set<String> availableKeys = new HashSet<>();

    public ErrorCodeMapper() {
    }

    /**
     * 更新可用的错误码keys
     *
     * @param keys 所有可用的文案keys
     */
    public void updateAvailableKeys(Set<String> keys) {
        if (keys != null) {
            // The set is copied, so later changes to the caller's set are not seen; null leaves
            // the current set unchanged.
            this.availableKeys = new HashSet<>(keys);
            LogHelper.d(TAG, "Updated available keys, count: " + keys.size());
        }
    }

    /**
     * 添加单个可用的key
     * 用于动态添加新的错误码映射
     *
     * @param key 要添加的key
     */
    public void addAvailableKey(String key) {
        if (key != null && !key.isEmpty()) {
            // Adds only to this object's copy; null and empty keys are ignored.
            availableKeys.add(key);
        }
    }

    /**
     * 生成可能的错误码匹配键
     * 按优先级从高到低排序：
     * 1 {pc}::{pc_err}::{pc_err_msg20} （超长key，优先尝试）
     * 2 {pc}::{pc_err}                （中等key）
     * 3 {pc}::default                 （兜底key）
     *
     * @param payChannel  支付渠道
     * @param errorCode   错误码
     * @param errorMsg    错误信息
     * @return 按优先级排序的可能keys列表
     */
    public List<String> generatePossibleKeys(String payChannel, String errorCode, String errorMsg) {
        List<String> possibleKeys = new ArrayList<>();

        if (payChannel == null || payChannel.isEmpty()) {
            LogHelper.w(TAG, "payChannel is null or empty");
            // With no channel no key is built, so both match methods return null.
            return possibleKeys;
        }

        // 优先级1: 最长key - {pc}::{pc_err}::{pc_err_msg20}
        if (errorCode != null && !errorCode.isEmpty() && errorMsg != null && !errorMsg.isEmpty()) {
            // Example: channel card, code E42, message Insufficient balance in account (31 chars)
            // gives card::E42::Insufficient balance, then card::E42, then card::default.
            String fullKey = payChannel + KEY_SEPARATOR + errorCode + KEY_SEPARATOR + truncateErrorMsg(errorMsg);
            possibleKeys.add(fullKey);
        }

        // 优先级2: 中等key - {pc}::{pc_err}
        if (errorCode != null && !errorCode.isEmpty()) {
            // Also added when only the message is missing; if the code is missing, the message is
            // ignored and only the default key remains.
            String mediumKey = payChannel + KEY_SEPARATOR + errorCode;
            possibleKeys.add(mediumKey);
        }

        // 优先级3: 兜底key - {pc}::default
        String defaultKey = payChannel + KEY_SEPARATOR + DEFAULT_KEY_SUFFIX;
        possibleKeys.add(defaultKey);

        LogHelper.d(TAG, "Generated possible keys: " + possibleKeys);
        return possibleKeys;
    }

    /**
     * 从可能的keys中找出实际匹配的key（按优先级）
     *
     * @param payChannel  支付渠道
     * @param errorCode   错误码
     * @param errorMsg    错误信息
     * @return 匹配到的key和是否为精确匹配，null表示未匹配
     */
    public MatchResult matchKey(String payChannel, String errorCode, String errorMsg) {
        List<String> possibleKeys = generatePossibleKeys(payChannel, errorCode, errorMsg);

        // 按优先级遍历可能的keys，返回第一个匹配的
        for (String key : possibleKeys) {
            if (availableKeys.contains(key)) {
                // 判断是否为精确匹配（不是default兜底）
                boolean isExactMatch = !key.endsWith(KEY_SEPARATOR + DEFAULT_KEY_SUFFIX);
                LogHelper.i(TAG, "Matched key: " + key + ", exactMatch: " + isExactMatch);
                return new MatchResult(key, isExactMatch);
            }
        }

        LogHelper.w(TAG, "No matching key found for channel: " + payChannel
                + ", code: " + errorCode + ", msg: " + errorMsg);
        return null;
    }

    /**
     * 查找最长匹配的key（支持动态传入availableKeys）
     *
     * @param payChannel    支付渠道
     * @param errorCode     错误码
     * @param errorMsg      错误信息
     * @param availableKeys 可用的keys集合
     * @return 匹配到的key和是否为精确匹配，null表示未匹配
     */
    public MatchResult findLongestMatch(String payChannel, String errorCode, String errorMsg, Set<String> availableKeys) {
        // Uses only the given set, not the field, and logs nothing on a match.
        if (availableKeys == null || availableKeys.isEmpty()) {
            return null;
        }

        // 生成可能的keys
        List<String> possibleKeys = generatePossibleKeys(payChannel, errorCode, errorMsg);

        // 按优先级遍历可能的keys，返回第一个匹配的
        for (String key : possibleKeys) {
            if (availableKeys.contains(key)) {
                // 判断是否为精确匹配（不是default兜底）
                boolean isExactMatch = !key.endsWith(KEY_SEPARATOR + DEFAULT_KEY_SUFFIX);
                return new MatchResult(key, isExactMatch);
            }
        }

        return null;
    }

    /**
     * 截断错误信息保留前20个字符
     *
     * @param errorMsg 原始错误信息
     * @return 截断后的错误信息
     */
    private String truncateErrorMsg(String errorMsg) {
        if (errorMsg == null) {
            return "";
        }
        if (errorMsg.length() <= ERROR_MSG_MAX_LENGTH) {
            return errorMsg;
        }
        // substring counts UTF-16 chars, so a surrogate pair at position 20 can be split.
        return errorMsg.substring(0, ERROR_MSG_MAX_LENGTH);
    }

    /**
     * 判断是否为Toast类型的错误
     *
     * @param key 要匹配的key
     * @return true表示是Toast类型
     */
    public boolean isToastKey(String key) {
        if (key == null) {
            return false;
        }

        // 1. 精确匹配
        if (TOAST_KEYS.contains(key)) {
            LogHelper.d(TAG, "Key exact matched in TOAST_KEYS: " + key);
            return true;
        }

        // 2. 前缀匹配 - 若key是TOAST_KEY的"子类"也应命中
        for (String toastKey : TOAST_KEYS) {
            // The separator is required, so a toast key c::E1 covers c::E1::msg but not c::E10.
            if (key.startsWith(toastKey + KEY_SEPARATOR)) {
                LogHelper.d(TAG, "Key prefix matched in TOAST_KEYS: " + key + " -> " + toastKey);
                return true;
            }
        }

        return false;
    }

    /**
     * 获取当前可用的keys数量
     *
     * @return keys数量
     */
    public int getAvailableKeyCount() {
        return availableKeys.size();
    }

    /**
     * 清除所有可用的keys
     */
    public void clearAvailableKeys() {
        // After this, matchKey returns null until keys are supplied again.
        availableKeys.clear();
    }

    /**
     * 匹配结果类
     */
    public static class MatchResult {
        /**
         * Immutable after construction; no instance is created when nothing matches, as both match
         * methods return null then.
         */
        private final String matchedKey;
        private final boolean exactMatch;

        public MatchResult(String matchedKey, boolean exactMatch) {
            this.matchedKey = matchedKey;
            this.exactMatch = exactMatch;
        }

        public String getMatchedKey() {
            return matchedKey;
        }

        public boolean isExactMatch() {
            return exactMatch;
        }

        @Override
        public String toString() {
            return "MatchResult{" +
                    "matchedKey='" + matchedKey + '\'' +
                    ", exactMatch=" + exactMatch +
                    '}';
        }
    }
}
