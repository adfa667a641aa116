/*
 * Wraps SharedPreferences for one namespace/tag pair, storing a config string and a transaction-id
 * suffix. Each call resolves the preferences file again from the namespace and tag, so two stores
 * built with the same pair read and write one shared file. Key names and the file name are passed
 * through CommonUtils.encodeBase64. The config value is encoded on save and decoded on read, so
 * callers only see plain text.
 */
package com.netease.mcount.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mcount.util.CommonUtils;

public class PrefsStore {

    private abstract static class PrefsKeys {
        public static final String versionKey = CommonUtils.encodeBase64("version");

        public static final String configKey = CommonUtils.encodeBase64("config_key");

        // 上一次上报client_info时间
        public static final String lastUploadClientInfoTimeKey = CommonUtils.encodeBase64("last_upload_client_info_time_key");

        // 上一次生成事务id时使用的后缀
        public static final String lastTransactionIdSuffixKey = CommonUtils.encodeBase64("last_transaction_id_suffix");
    }

    private static final String basePrefix = CommonUtils.encodeBase64("com.netease.mcount.netease_mcount");

    private static final String commonSuffix = CommonUtils.encodeBase64("common");

    private static final String fullPrefix = basePrefix + commonSuffix;

    private final Context context;

    private final String namespace;

    private final String tag;

    public PrefsStore(Context context, String namespace, String tag) {
        this.context = context;
        this.namespace = namespace;
        this.tag = tag;
    }

    /**
     * The file name is basePrefix followed by the encoded joinKeys(namespace, tag), opened in
     * private mode. Different pairs therefore never share entries.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(
                basePrefix + CommonUtils.encodeBase64(CommonUtils.joinKeys(namespace, tag)),
                Context.MODE_PRIVATE);
    }

    public final String getConfig() {
        return CommonUtils.decodeBase64(getPrefs().getString(PrefsKeys.configKey, ""));
    }

    /**
     * 获取上一次生成事务id使用的后缀，没有时返回0
     */
    public final int getTransactionIdSuffix() {
        return getPrefs().getInt(PrefsKeys.lastTransactionIdSuffixKey, 0);
    }

    public final void saveConfig(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // The version entry and the config go through the same editor, so they are applied
        // together. apply() updates memory at once and queues the disk write without waiting for
        // it.
        editor.putInt(PrefsKeys.versionKey, 3);
        editor.putString(PrefsKeys.configKey, CommonUtils.encodeBase64(value));
        editor.apply();
    }

    /**
     * 更新事务ID后缀
     */
    public final void saveTransactionIdSuffix(int suffix) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Overwrites any previous suffix. getTransactionIdSuffix returns 0 until a value has been
        // saved.
        editor.putInt(PrefsKeys.lastTransactionIdSuffixKey, suffix);
        editor.apply();
    }
}
