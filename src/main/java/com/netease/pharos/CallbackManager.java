package com.netease.pharos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * 回调管理器
 * 
 * <ul>
 *   <li>自动清理：支持注册时指定模式，实现自动移除</li>
 *   <li>线程安全：使用读写锁保证并发访问安全</li>
 *   <li>单例优化：使用 DCL 双重检查锁定</li>
 * </ul>
 * 
 * <h3>使用示例</h3>
 * <pre>
 * // 注册一次性回调（MODE_ONCE）
 * CallbackManager.getInstance().registerCallback(callback, MODE_ONCE, requestId, jsonObject);
 * 
 * // 注册持续回调（MODE_ALWAYS）
 * CallbackManager.getInstance().registerCallback(callback, MODE_ALWAYS, requestId, jsonObject);
 * </pre>
 *
 */
public class CallbackManager {
  
  // 回调模式常量
  
  /**
   * 一次性回调：触发后自动移除
   */
  public static final int MODE_ONCE = 0;
  
  /**
   * 持续回调：触发后保留，直到手动移除
   */
  public static final int MODE_ALWAYS = 1;
  
  // 单例实例
  private static volatile CallbackManager sInstance;

  // 读写锁
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  // 回调列表（使用包装类存储元数据）
  private final List<CallbackWrapper> callbacks = new ArrayList<>();
  /**
   * Not volatile or locked; a null argument never clears an existing callback.
   */
  private ClientLogCallback mClientLogCallback;
  
  /**
   * Not read or written in this class.
   */
  private ConcurrentHashMap<String, JSONObject>
      mTasks = new ConcurrentHashMap<>();

  private CallbackManager() {
    // 私有构造函数
  }

  /**
   * 获取单例实例（DCL 双重检查锁定）
   */
  public static CallbackManager getInstance() {
    if (sInstance == null) {
      synchronized (CallbackManager.class) {
        if (sInstance == null) {
          sInstance = new CallbackManager();
        }
      }
    }
    return sInstance;
  }

  void setDiagnoseClientLogCallback(ClientLogCallback clientLogCallback) {
    if (clientLogCallback != null) {
      mClientLogCallback = clientLogCallback;
    }
  }

  public void onDiagnoseClientLog(String tag, String traceId) {
    if (mClientLogCallback != null) {
      mClientLogCallback.onClientLog(tag, traceId);
    }
  }

  /**
   * 注册回调（请求级别隔离）
   * 
   * <p>支持通过 requestId 实现请求级别的回调隔离。
   * 
   * <p><b>回调分发规则：</b>
   * <ul>
   *   <li>如果响应携带 requestId：调用注册时使用相同 requestId 的回调；没有匹配时调用未注册 requestId 的回调</li>
   *   <li>如果没有 requestId：只调用未注册 requestId 的回调</li>
   * </ul>
   * 
   * @param callback 回调实例，为 null 时该方法不做注册操作
   * @param mode 回调模式：MODE_ONCE（一次性）或 MODE_ALWAYS（持续）
   * @param requestId 请求标识，为空表示未注册 requestId
   * @param jsonObject 请求参数，仅用于日志
   */
  public void registerCallback(Callback callback, int mode, String requestId, JSONObject jsonObject) {
    if (callback == null) {
      return;
    }
    
    // 写锁：添加回调
    lock.writeLock().lock();
    try {
      LogUtil.d("registerCallback", "requestId:" + requestId + ", JSONObject:" + jsonObject);
      // The same callback may be registered more than once; each registration is stored and
      // dispatched separately.
      callbacks.add(new CallbackWrapper(callback, mode, requestId));
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 移除回调
   * 
   * @param callback 要移除的回调
   */
  public void unregisterCallback(Callback callback) {
    if (callback == null) {
      return;
    }
    
    lock.writeLock().lock();
    try {
      // 遍历查找并移除匹配的回调
      Iterator<CallbackWrapper> iterator = callbacks.iterator();
      while (iterator.hasNext()) {
        CallbackWrapper wrapper = iterator.next();
        // Matched by identity; only the first registration is removed, so any duplicates stay.
        if (wrapper.callback == callback) {
          iterator.remove();
          return;  // 找到并移除后立即返回
        }
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 分发回调（请求级别隔离）
   * 
   * <p><b>分发规则：</b>
   * <ul>
   *   <li>如果响应携带 requestId：通知注册时使用相同 requestId 的回调；没有匹配时通知未注册 requestId 的回调</li>
   *   <li>如果响应不带 requestId：只通知未注册 requestId 的回调</li>
   *   <li>一次性回调（MODE_ONCE）：触发后自动移除</li>
   *   <li>持续回调（MODE_ALWAYS）：保留在列表中</li>
   * </ul>
   * 
   * @param jsonMsg JSON 格式的响应消息
   */
  public void dispatchCallback(String jsonMsg) {
    // 步骤 1: 提取响应中的 requestId
    String msgRequestId = extractRequestId(jsonMsg);
    boolean hasMsgRequestId = !TextUtils.isEmpty(msgRequestId);
    LogUtil.d("dispatchCallback", "msgRequestId:" + msgRequestId + ", hasMsgRequestId:" + hasMsgRequestId);
    // 步骤 2: 写锁 - 收集要通知的回调列表
    List<CallbackWrapper> toNotify = new ArrayList<>();
    // A write lock, not a read lock, because MODE_ONCE entries are removed during the same pass
    // that selects them.
    lock.writeLock().lock();
    try {
      if (hasMsgRequestId) {
        // 情况 1：响应携带 requestId
        // 通知注册时使用相同 requestId 的回调
        for (int i = 0; i < callbacks.size(); i++) {
          CallbackWrapper wrapper = callbacks.get(i);
          // The message id is non-empty here, so entries with a null requestId never match it.
          if (msgRequestId.equals(wrapper.requestId)) {
            toNotify.add(wrapper);
          }
        }
        
        // 没有匹配时回退到未注册 requestId 的回调
        if (toNotify.isEmpty()) {
          for (int i = 0; i < callbacks.size(); i++) {
            CallbackWrapper wrapper = callbacks.get(i);
            if (!wrapper.hasRequestId()) {
              toNotify.add(wrapper);
            }
          }
        }
      } else {
        // 情况 2：响应不带 requestId
        // 只通知未注册 requestId 的回调（跳过请求级别回调）
        for (int i = 0; i < callbacks.size(); i++) {
          CallbackWrapper wrapper = callbacks.get(i);
          if (!wrapper.hasRequestId()) {
            toNotify.add(wrapper);
          }
        }
      }
      
      // 步骤 3: 一次性回调自动移除
      for (int i = 0; i < toNotify.size(); i++) {
        CallbackWrapper wrapper = toNotify.get(i);
        if (wrapper.shouldRemoveAfterDispatch()) {
          // List.remove(Object) relies on equals, which CallbackWrapper does not override, so it
          // removes this exact wrapper.
          callbacks.remove(wrapper);
        }
      }
    } finally {
      lock.writeLock().unlock();
    }
    LogUtil.d("toNotify", "toNotify.size:" + toNotify.size());
    // 步骤 4: 逐个调用 onFinish（不显式检查，通过 try-catch 容错）
    for (int i = 0; i < toNotify.size(); i++) {
      try {
        toNotify.get(i).callback.onFinish(jsonMsg);
      } catch (Exception e) {
        // 忽略异常，继续通知下一个回调
      }
    }
  }

  /**
   * 清空所有回调
   */
  public void clearAll() {
    lock.writeLock().lock();
    try {
      callbacks.clear();
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * 获取已注册回调数量
   */
  public int getCallbackCount() {
    lock.readLock().lock();
    try {
      return callbacks.size();
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * 从 JSON 消息中提取 requestId
   * 
   * @param jsonMsg JSON 字符串
   * @return requestId，如果不存在返回 null
   */
  private String extractRequestId(String jsonMsg) {
    if (TextUtils.isEmpty(jsonMsg)) {
      return null;
    }
    
    try {
      org.json.JSONObject json = new org.json.JSONObject(jsonMsg);
      if (json.has("requestId")) {
        // Null fallback plus the empty check means an empty requestId is treated as absent. A
        // non-string value such as 7 is read as "7".
        String requestId = json.optString("requestId", null);
        return TextUtils.isEmpty(requestId) ? null : requestId;
      }
    } catch (Exception e) {
      // JSON 解析失败，返回 null
    }
    
    return null;
  }

  /**
   * 回调包装类（用于内部存储）
   */
  private static class CallbackWrapper {
    /**
     * Identity of this reference is what unregisterCallback matches on.
     */
    final Callback callback;
    final int mode;
    final String requestId;  // 注册时的 requestId，为空表示未注册

    CallbackWrapper(Callback callback, int mode, String requestId) {
      this.callback = callback;
      this.mode = mode;
      this.requestId = requestId;
    }

    /**
     * 检查是否有请求级别隔离
     */
    boolean hasRequestId() {
      return !TextUtils.isEmpty(requestId);
    }

    /**
     * 检查是否应该在分发后移除
     */
    boolean shouldRemoveAfterDispatch() {
      return mode == MODE_ONCE;
    }
  }
}
