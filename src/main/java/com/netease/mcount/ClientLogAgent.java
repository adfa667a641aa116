/*
 * Process-wide facade for client logging: init builds a ClientLogAgent2 as the ClientLogHandle and
 * then initializes the main MCountAgent, after which each log or save call passes through
 * isDisabled. isDisabled needs the handle to exist, MCountAgent to be enabled, the user switch to
 * be off and the handle to report enabled. Page, click and API helpers build a payload, either a
 * plain map for the log* methods or a step-event JSON from CommonUtils for the save* methods, and
 * hand it to MCountAgent's logEvent or saveClientLog. Property, trans-id and transaction queries
 * go straight to the handle and return fallbacks before init. saveClientLogByBase skips the gate
 * and sends through SdkClientLog after the handle wraps the JSON.
 */
package com.netease.mcount;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.clientlog.ClientLogAgent2;
import com.netease.mcount.clientlog.ClientLogEventListener;
import com.netease.mcount.clientlog.ClientLogHandle;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.SdkClientLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ClientLog sdk 入口
 */
public class ClientLogAgent {

    /**
     * 单例
     */
    private static volatile ClientLogAgent instance;
    /**
     * 是否初始化
     */
    private boolean initialized;
    /**
     * 是否禁用
     */
    private boolean userDisabled;

    /**
     * Created once by init and null until then; every handle-backed method checks for null, so
     * calls made before init return fallbacks instead of failing.
     */
    private ClientLogHandle clientLogHandle;

    private ClientLogAgent() {

    }

    /**
     * 获取ClientLogAgent实例
     *
     * @return ClientLogAgent实例
     */
    public static ClientLogAgent getInst() {
        if (instance == null) {
            synchronized (ClientLogAgent.class) {
                if (instance == null) {
                    // Double-checked locking: the volatile field lets the unlocked first check
                    // skip the lock once the instance is set, and the second check inside the lock
                    // stops two racing threads from both constructing one.
                    instance = new ClientLogAgent();
                }
            }
        }
        return instance;
    }

    /**
     * 查询服务端设置的配置项
     *
     * @param key          配置项key
     * @param defaultValue 默认值
     * @return 值
     */
    public int getPropInt(String key, int defaultValue) {
        // Reads with a null default so an absent key can be told apart from a stored value; for
        // example "42" yields 42, while "4x" or an absent key yields defaultValue.
        String propStr = getPropStr(key, null);
        int propInt = defaultValue;
        if (propStr != null) {
            try {
                return Integer.parseInt(propStr);
            } catch (Exception e) {
                return propInt;
            }
        }
        return propInt;
    }

    /**
     * 获取服务端配置项
     *
     * @param key key
     * @return properties
     */
    public String getPropStr(String key) {
        // Defaults to the empty string, so callers of this overload get "" rather than null when
        // the key is absent or init has not run.
        return getPropStr(key, "");
    }

    /**
     * 获取服务端配置项
     *
     * @param key key
     * @param def 默认值
     * @return 服务端配置项
     */
    public String getPropStr(String key, String def) {
        if (clientLogHandle == null) {
            return def;
        }
        return clientLogHandle.getPropStr(key, def);
    }

    /**
     * 获取transId
     *
     * @return transId
     */
    public String getTransId() {
        if (clientLogHandle == null) {
            return "";
        }
        return clientLogHandle.getTransId();
    }

    /**
     * 获取transmissionChainId
     *
     * @return transmissionChainId
     */
    public String getUniTransactionId() {
        if (clientLogHandle == null) {
            // Unlike getTransId, this returns null rather than "" before init.
            return null;
        }
        return clientLogHandle.getUniTransactionId();
    }

    /**
     * sdk初始化
     *
     * @param context 上下文
     * @param config  配置
     */
    public void init(Context context, MCountConfig config) {
        // DebugLog is set up on every call, including repeated ones, before the re-init check
        // runs.
        DebugLog.init(context);
        DebugLog.logDebug("ClientLogAgent: init default");
        if (initialized) {
            DebugLog.logDebug("ClientLogAgent: has inited, reinit ignore");
            return;
        }
        // Set before the handle is built, so any later call returns early, and its context and
        // config are never applied.
        initialized = true;
        clientLogHandle = new ClientLogAgent2(context);
        // 初始化mcount
        MCountAgent.getMainInst().init(context, config);
    }

    /**
     * 是否被禁用
     *
     * @return 是否禁用
     */
    public boolean isDisabled() {
        if (clientLogHandle == null) {
            return true;
        }
        // MCountAgent's own disable state overrides both client-log switches below.
        if (MCountAgent.getMainInst().isDisabled()) {
            return true;
        }
        // user 和 server控制开关，只要有一个方面关闭就关闭
        return userDisabled || !clientLogHandle.isEnabled();
    }

    /**
     * 记录内部事件
     *
     * @param context   上下文
     * @param eventId   唯一的事件id
     * @param eventData 事件明细
     */
    public void logMCountEvent(Context context, String eventId, HashMap<String, Object> eventData) {
        // Events from this path go to MCountAgent.logEvent, not to saveClientLog, so they do not
        // get the step-event JSON format.
        if (isDisabled()) {
            DebugLog.logDebug("ClientLogAgent: logMCountEvent: ClientLog is disabled !!!");
            return;
        }
        DebugLog.logDebug("ClientLogAgent: logMCountEvent: " + eventId + " " + eventData);
        MCountAgent.getMainInst().logEvent(context, eventId, eventData);
    }

    /**
     * 记录页面切换事件
     *
     * @param context  上下文
     * @param pageName 页面名称
     */
    public void logPageSwitch(Context context, String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        // Sent with event id "page" and a single page_name entry; an empty page name never reaches
        // logMCountEvent.
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("page_name", pageName);
        logMCountEvent(context, "page", eventData);
    }

    /**
     * 记录页面点击事件
     *
     * @param context  上下文 必不为空
     * @param pageName 页面名称必不为空
     * @param objPath  点击组件的路径
     */
    public void logViewClickedEvent(Context context, String pageName, String objPath) {
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(objPath)) {
            return;
        }
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("page_name", pageName);
        eventData.put("button_name", objPath);
        logMCountEvent(context, "click", eventData);
    }

    /**
     * 上报clientlog
     *
     * @param context 上下文
     * @param json    json字符串
     */
    public void saveClientLog(Context context, String json) {
        saveClientLog(context, json, true);
    }

    /**
     * Alternating key/value entries are turned into a map by CommonUtils.toMap and then into JSON,
     * and the result goes over the base channel, which does not check isDisabled.
     */
    public void saveClientLogByBase(Object[] keysAndValues) {
        Map<String, Object> map = CommonUtils.toMap(keysAndValues);
        JSONObject eventObject = new JSONObject(map);
        String jsonString = eventObject.toString();
        saveClientLogByBase(jsonString);
    }

    /**
     * 上报clientlog
     *
     * @param context       上下文
     * @param json          json字符串
     * @param withBasicInfo 是否添加基础信息
     */
    public void saveClientLog(Context context, String json, boolean withBasicInfo) {
        if (isDisabled()) {
            DebugLog.logDebug("ClientLogAgent: saveClientLog: ClientLog is disabled !!!");
            return;
        }
        // A null context is dropped silently; this check runs only after the disabled check has
        // passed.
        if (context == null) {
            return;
        }
        DebugLog.logDebug("ClientLogAgent: saveClientLog: " + json);
        MCountAgent.getMainInst().saveClientLog(context, json, withBasicInfo);
    }


    /**
     * 保存页面切换事件
     *
     * @param context  上下文
     * @param action   行为 如：登录/提交订单/搜索等
     * @param pageName 页面名称
     */
    public void savePageSwitch(Context context, String action, String pageName) {
        savePageSwitch(context, action, pageName, null);
    }

    /**
     * 保存页面切换事件
     *
     * @param context   上下文
     * @param action    行为 如：登录/提交订单/搜索等
     * @param pageName  页面名称
     * @param extraData 扩展参数
     */
    public void savePageSwitch(Context context, String action, String pageName, Map<String, Object> extraData) {
        if (TextUtils.isEmpty(pageName)) {
            DebugLog.logDebug("ClientLogAgent: savePageSwitch: pageName is empty!!!");
            return;
        }
        // The event id joins action, the literal "page" and the page name: action "login" with
        // page "Home" gives "login-page-Home", and a null action is formatted as "null".
        String eventId = String.format("%s-%s-%s", action, "page", pageName);
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("page_name", pageName);
        JSONObject pageObject = CommonUtils.buildStepEvent(eventId, "page", eventData);
        CommonUtils.putAll(pageObject, extraData);
        // The two-argument overload passes withBasicInfo as true, so basic info is requested for
        // every page event.
        saveClientLog(context, pageObject.toString());
    }

    /**
     * 保存页面点击事件
     *
     * @param context   上下文 必不为空
     * @param action    行为 如：登录/提交订单/搜索等
     * @param pageName  页面名称必不为空
     * @param objPath   点击组件的路径
     * @param extraData 扩展参数
     */
    public void saveViewClickedEvent(Context context, String action, String pageName, String objPath, Map<String, Object> extraData) {
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(objPath)) {
            DebugLog.logDebug("ClientLogAgent: saveViewClickedEvent: pageName or clickName is empty!!!");
            return;
        }
        // Same id scheme as page events but with "click": action "order" with page "Cart" gives
        // "order-click-Cart".
        String eventId = String.format("%s-%s-%s", action, "click", pageName);
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("page_name", pageName);
        eventData.put("button_name", objPath);
        JSONObject clickObject = CommonUtils.buildStepEvent(eventId, "click", eventData);
        CommonUtils.putAll(clickObject, extraData);
        saveClientLog(context, clickObject.toString());
    }

    /**
     * 保存页面点击事件
     *
     * @param context   上下文 必不为空
     * @param action    行为 如：登录/提交订单/搜索等
     * @param pageName  页面名称必不为空
     * @param objPath   点击组件的路径
     */
    public void saveViewClickedEvent(Context context, String action, String pageName, String objPath) {
        saveViewClickedEvent(context, action, pageName, objPath, null);
    }

    /**
     * 保存接口调用事件
     *
     * @param context   上下文 必不为空
     * @param api       接口名
     * @param url       接口地址
     * @param argParams 参数，键值交替排列
     * @param extraData 扩展参数
     */
    public void saveServerApi(Context context, String api, String url, Object[] argParams, Map<String, Object> extraData) {
        if (TextUtils.isEmpty(url)) {
            DebugLog.logDebug("ClientLogAgent: saveServerApi: url is empty!!!");
            return;
        }
        // The segment CommonUtils extracts names the method in the default event id; if it returns
        // "getInfo" for api "user", the id becomes "user-api-getInfo".
        String methodNameFormURL = CommonUtils.getUrlLastSegment(url);
        if (TextUtils.isEmpty(methodNameFormURL)) {
            DebugLog.logDebug("ClientLogAgent: saveServerApi: api is empty!!!");
            return;
        }
        if (argParams == null) {
            return;
        }
        // argParams must hold key/value pairs, so a null or odd-length array drops the event
        // without a log line.
        if (argParams.length % 2 != 0) {
            return;
        }
        Map<String, Object> map = CommonUtils.toMap(argParams);
        String eventId = null;
        // A "step" entry in extraData replaces the generated event id; extraData is also merged
        // into the finished object afterwards.
        if (extraData != null && extraData.containsKey("step")) {
            eventId = String.valueOf(extraData.get("step"));
        } else {
            eventId = String.format("%s-%s-%s", api, "api", methodNameFormURL);
        }
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        // url is put first, so an argParams key named "url" overwrites it when the map is added.
        eventData.put("url", url);
        eventData.putAll(map);
        JSONObject apiObject = CommonUtils.buildStepEvent(eventId, "api", eventData);
        CommonUtils.putAll(apiObject, extraData);
        saveClientLog(context, apiObject.toString());
    }

    /**
     * 设置ClientLog事件监听器
     *
     * @param listener 监听器
     */
    public void setClientLogEventListener(ClientLogEventListener listener) {
        MCountAgent.getMainInst().setClientLogEventListener(listener);
    }

    /**
     * 是否禁用ClientLog
     *
     * @param disabled 是否禁用
     */
    public void setDisabled(boolean disabled) {
        DebugLog.logDebug("ClientLogAgent: setDisabled: " + disabled);
        // Only changes the local switch; isDisabled combines it with the MCountAgent and handle
        // states.
        userDisabled = disabled;
    }

    /**
     * 开始一个新的事务
     */
    public void startUniTransaction() {
        if (clientLogHandle == null) {
            return;
        }
        clientLogHandle.startUniTransaction();
    }

    /**
     * 通过基础通道上报clientlog
     *
     * @param json json
     */
    public void saveClientLogByBase(String json) {
        DebugLog.logError("ClientLogAgent: saveClientLogByBase: " + json);
        // Wraps the JSON through the handle, which gives an empty object before init, and logs at
        // error level.
        SdkClientLog.sendClientLog(getInst().getClientLogInfo(json));
    }

    /**
     * The map is converted to JSON and sent through the gated path with basic info requested.
     */
    public void saveClientLog(Context applicationContext, Map<String, Object> map) {
        JSONObject eventObject = new JSONObject(map);
        String jsonString = eventObject.toString();
        saveClientLog(applicationContext, jsonString);
    }

    /**
     * 更新SDK配置
     *
     * @param config 包含初始化选项的配置
     */
    public void updateConfig(MCountConfig config) {
        // A null config is ignored rather than passed on to MCountAgent.
        if (config == null) {
            return;
        }
        MCountAgent.getMainInst().updateConfig(config);
    }

    JSONObject getClientLogInfo() {
        return getClientLogInfo(null);
    }

    JSONObject getClientLogInfo(String json) {
        // Before init the json argument is discarded and an empty object is returned.
        if (clientLogHandle == null) {
            return new JSONObject();
        }
        return clientLogHandle.wrapClientLogInfo(json);
    }

    /**
     * 获取sdk版本号
     *
     * @return sdk版本号
     */
    public static String getSDKVersion() {
        return "1.10.1";
    }
}
