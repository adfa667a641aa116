/*
 * Persists queued network request items and lists of request IDs for one queue, in a
 * SharedPreferences file of its own named "HTTPQ_" plus the queue name. Items are stored as
 * strings under "item_" plus the id, written with QueueItem.marshal and rebuilt with unmarshal
 * followed by validation. Resend IDs are one comma-joined string under "resend", and delay IDs are
 * kept per tag under "resend_<tag>_delay". Appends to these lists read, extend and write back the
 * string while holding spLock, and reads split on commas, trim each piece and drop empty ones.
 * Methods that need the preferences handle log and return false, null, an empty list, 0 or nothing
 * when it cannot be obtained.
 */
package com.netease.ntunisdk.evonet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求队列缓存管理类
 * 负责 SharedPreferences 的读写操作，提供请求数据的缓存和恢复功能
 * 
 */
public class CommonNetQueueCache {
    
    private static final String TAG = "UniSDK_QueueCache";
    
    // 缓存相关常量
    private static final String KEY_QUEUE_ITEM_PREFIX = "item_";
    private static final String KEY_QUEUE_RESEND = "resend";
    private static final String KEY_QUEUE_DELAY = "delay";
    
    // 核心成员变量
    private final Context context;
    private final String queueName;
    /**
     * Set at most once by getSharedPref while holding spLock. If getSharedPreferences threw, it
     * stays null and each later call tries again.
     */
    private volatile SharedPreferences sp;  // volatile 保证可见性
    /**
     * Guards both the lazy creation of sp and the read-modify-write appends to the ID lists, so
     * two appends through this instance cannot overwrite each other's IDs.
     */
    private final Object spLock = new Object();  // 锁对象
    
    /**
     * 构造函数
     * @param context Android Context
     * @param queueName 队列名称，如 "PAY"、"LOG"、"UniSDK"等
     */
    public CommonNetQueueCache(Context context, String queueName) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (TextUtils.isEmpty(queueName)) {
            throw new IllegalArgumentException("Queue name cannot be empty");
        }
        
        // The application context is kept rather than the caller's, so this instance does not hold
        // on to a shorter-lived component.
        this.context = context.getApplicationContext();
        this.queueName = queueName;
        
        // 预初始化SharedPreferences
        getSharedPref();
    }
    
    /**
     * 保存请求项到缓存
     * @param item 要保存的请求项
     * @return 是否保存成功
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean saveItem(CommonNetQueue.QueueItem item) {
        // 参数验证
        if (item == null) {
            Logger.w(TAG, "saveItem: item is null");
            return false;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "saveItem: SharedPreferences is null");
            return false;
        }
        
        // 序列化数据
        String data = marshalItem(item);
        // marshalItem returns "" both for a null item and when marshal throws, so either failure
        // ends up here.
        if (TextUtils.isEmpty(data)) {
            Logger.w(TAG, "saveItem: marshal failed for id=" + item.id);
            // 清理可能存在的脏数据
            pref.edit().remove(KEY_QUEUE_ITEM_PREFIX + item.id).apply();
            return false;
        }
        
        // 保存到缓存
        pref.edit().putString(KEY_QUEUE_ITEM_PREFIX + item.id, data).apply();
        Logger.d(TAG, "saveItem: saved id=" + item.id);
        return true;
    }
    
    /**
     * 从缓存中恢复请求项
     * @param id 请求项ID
     * @return 恢复的请求项，如果不存在或恢复失败则返回null
     */
    public CommonNetQueue.QueueItem restoreItem(String id) {
        // 参数验证
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "restoreItem: SharedPreferences is null");
            return null;
        }
        
        // 获取缓存数据
        String data = pref.getString(KEY_QUEUE_ITEM_PREFIX + id, "");
        if (TextUtils.isEmpty(data)) {
            Logger.d(TAG, "restoreItem: no data for id=" + id);
            return null;
        }
        
        // 使用工厂方法创建新的 QueueItem
        CommonNetQueue.QueueItem item = CommonNetQueue.NewQueueItem();
        
        // Any exception from unmarshal is caught and logged, and null is returned. Here the stored
        // entry is left in place, unlike in the POST-without-body case.
        try {
            // 反序列化
            item.unmarshal(data);
            
            // 验证必要字段
            if (item.method == null) {
                Logger.d(TAG, "restoreItem: invalid method for id=" + id);
                return null;
            }
            
            // POST 请求必须有 body（包括 multipart）
            if (item.method == NetMethod.POST && TextUtils.isEmpty(item.getBodyStr()) &&
                    (item.bodyPairs == null || item.bodyPairs.isEmpty())) {
                Logger.d(TAG, "restoreItem: POST without body, id=" + id);
                removeItem(id);
                return null;
            }
            
            Logger.d(TAG, "restoreItem: restored id=" + id);
            return item;
        } catch (Exception e) {
            Logger.e(TAG, "restoreItem: unmarshal failed for id=" + id + 
                  ", error=" + e.getMessage());
            return null;
        }
    }
    
    /**
     * 从缓存中移除请求项
     * @param id 请求项ID
     */
    public void removeItem(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "removeItem: SharedPreferences is null");
            return;
        }
        
        pref.edit().remove(KEY_QUEUE_ITEM_PREFIX + id).apply();
        Logger.d(TAG, "removeItem: removed id=" + id);
    }
    
    /**
     * 添加到重发队列
     * @param ids 逗号分隔的请求ID列表
     */
    public void addToResendQueue(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "addToResendQueue: SharedPreferences is null");
            return;
        }
        
        // Example: stored "a,b" plus ids "c" becomes "a,b,c", and an empty store plus "c" becomes
        // "c". Duplicates are not filtered, so the same id can appear more than once.
        synchronized (spLock) {
            String str = pref.getString(KEY_QUEUE_RESEND, "");
            if (!TextUtils.isEmpty(str)) {
                str += "," + ids;
            } else {
                str = ids;
            }
            
            pref.edit().putString(KEY_QUEUE_RESEND, str).apply();
        }
        Logger.d(TAG, "addToResendQueue: added id=" + ids);
    }
    
    /**
     * 批量添加到重发队列
     * @param ids 逗号分隔的请求ID列表
     */
    public void addToResendQueueBatch(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "addToResendQueueBatch: SharedPreferences is null");
            return;
        }
        
        // Same append as addToResendQueue. The log counts the comma pieces, so "x,y,z" is reported
        // as 3 items.
        synchronized (spLock) {
            String str = pref.getString(KEY_QUEUE_RESEND, "");
            if (!TextUtils.isEmpty(str)) {
                str += "," + ids;
            } else {
                str = ids;
            }
            
            pref.edit().putString(KEY_QUEUE_RESEND, str).apply();
        }
        Logger.d(TAG, "addToResendQueueBatch: added " + ids.split(",").length + " items");
    }
    
    /**
     * 获取重发队列
     * @return 重发队列中的请求ID列表
     */
    public List<String> getResendQueue() {
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "getResendQueue: SharedPreferences is null");
            return new ArrayList<>();
        }
        
        String str = pref.getString(KEY_QUEUE_RESEND, "");
        // Example: " a, ,b" yields ["a", "b"], and a missing key yields an empty list.
        return parseIdList(str);
    }
    
    /**
     * 清空重发队列
     */
    public void clearResendQueue() {
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "clearResendQueue: SharedPreferences is null");
            return;
        }
        
        // Writes "" instead of removing the key. getResendQueue treats both the same way and
        // returns an empty list.
        pref.edit().putString(KEY_QUEUE_RESEND, "").apply();
        Logger.d(TAG, "clearResendQueue: cleared");
    }
    
    // ========== 延迟队列方法 ==========
    
    /**
     * 添加到延迟重发队列（按标签分组）
     */
    public void addToDelayQueue(String ids, String tag) {
        if (TextUtils.isEmpty(ids) || TextUtils.isEmpty(tag)) {
            return;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "addToDelayQueue: SharedPreferences is null");
            return;
        }
        
        // Example: tag "pay" gives key "resend_pay_delay". Each tag has its own list, kept apart
        // from the plain "resend" list.
        String key = buildDelayQueueKey(tag);
        synchronized (spLock) {
            String str = pref.getString(key, "");
            if (!TextUtils.isEmpty(str)) {
                str += "," + ids;
            } else {
                str = ids;
            }
            
            pref.edit().putString(key, str).apply();
        }
        Logger.d(TAG, "addToDelayQueue: added id=" + ids + ", tag=" + tag);
    }
    
    /**
     * 获取延迟队列
     */
    public List<String> getDelayQueue(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return new ArrayList<>();
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "getDelayQueue: SharedPreferences is null");
            return new ArrayList<>();
        }
        
        String key = buildDelayQueueKey(tag);
        String str = pref.getString(key, "");
        return parseIdList(str);
    }
    
    /**
     * 清空延迟队列
     */
    public void clearDelayQueue(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "clearDelayQueue: SharedPreferences is null");
            return;
        }
        
        String key = buildDelayQueueKey(tag);
        // As with the resend list, the key is kept with an empty value, which getDelayQueue reads
        // as an empty list.
        pref.edit().putString(key, "").apply();
        Logger.d(TAG, "clearDelayQueue: cleared tag=" + tag);
    }

    /**
     * 序列化 QueueItem
     * @param item 要序列化的项
     * @return 序列化后的字符串，失败时为空串
     */
    public String marshalItem(CommonNetQueue.QueueItem item) {
        // An empty result signals failure to callers such as saveItem; no exception propagates.
        if (item == null) {
            return "";
        }
        
        try {
            return item.marshal();
        } catch (Exception e) {
            Logger.e(TAG, "marshalItem: failed for id=" + item.id + 
                  ", error=" + e.getMessage());
            return "";
        }
    }
    
    /**
     * 获取缓存中的项数量
     */
    public int getCachedItemCount() {
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "getCachedItemCount: SharedPreferences is null");
            return 0;
        }
        
        int count = 0;
        try {
            java.util.Map<String, ?> allEntries = pref.getAll();
            for (String key : allEntries.keySet()) {
                // Only item entries are counted. The resend and delay keys start with "resend", so
                // with keys item_1, item_2 and resend the count is 2.
                if (key.startsWith(KEY_QUEUE_ITEM_PREFIX)) {
                    count++;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "getCachedItemCount: failed, error=" + e.getMessage());
            return 0;
        }
        
        return count;
    }
    
    /**
     * 清空所有缓存
     */
    public void clearAll() {
        SharedPreferences pref = getSharedPref();
        if (pref == null) {
            Logger.e(TAG, "clearAll: SharedPreferences is null");
            return;
        }
        
        // Removes every key in this queue's file: all items, the resend list and every tagged
        // delay list.
        pref.edit().clear().apply();
        Logger.w(TAG, "clearAll: all cache cleared");
    }
    
    /**
     * 获取或创建 SharedPreferences（线程安全）
     */
    private SharedPreferences getSharedPref() {
        // 双重检查锁定
        if (sp == null) {
            // Second check inside the lock, so two threads that both saw null create the handle
            // only once. The volatile field makes the assigned handle visible to threads that skip
            // the lock.
            synchronized (spLock) {
                if (sp == null) {
                    try {
                        // 使用 HTTPQ_ 前缀
                        sp = context.getSharedPreferences("HTTPQ_" + queueName, Context.MODE_PRIVATE);
                    } catch (Exception e) {
                        Logger.e(TAG, "getSharedPref: failed, error=" + e.getMessage());
                    }
                }
            }
        }
        return sp;
    }
    
    /**
     * 构建延迟队列键
     */
    private String buildDelayQueueKey(String tag) {
        return "resend_" + tag + "_" + KEY_QUEUE_DELAY;
    }
    
    /**
     * 解析ID列表（逗号分隔）
     */
    private List<String> parseIdList(String str) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(str)) {
            return result;
        }
        
        // Pieces are trimmed before the emptiness check, so whitespace-only IDs and empty segments
        // from ",," are dropped.
        String[] ids = str.split(",");
        for (String id : ids) {
            if (!TextUtils.isEmpty(id.trim())) {
                result.add(id.trim());
            }
        }
        
        return result;
    }
}
