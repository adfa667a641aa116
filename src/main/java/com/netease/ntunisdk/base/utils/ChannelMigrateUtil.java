/*
 * Gates and routes the channel-migration flow of the SDK instance returned by SdkMgr.getInst(),
 * using the registered mpay_assistant and to_uni channel instances plus string and integer
 * properties. Remote steps (ban switch, migrate config, ban logging, banned callback) are sent as
 * JSON with a methodId to internalExtendFunc for the mpay_assistant channel. Login,
 * account-manager and grey-hit requests go straight to the to_uni instance's extendFunc. The
 * predicates combine channel presence with CHANNEL_BAN_SWITCH_OPEN, CHANNEL_IS_BAN,
 * CHANNEL_GREY_HIT, IS_EASE_ACCOUNT and a DISABLE_UNISDK_MIGRATE property or marker file.
 * checkChannelInBan can only report a hit after getChannelMigrateConfig has filled the shared
 * static banList from the CHANNEL_BAN_LIST property.
 */
package com.netease.ntunisdk.base.utils;

import android.text.TextUtils;

import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.function.ExtendResponse;
import com.netease.ntunisdk.base.model.JsonContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ChannelMigrateUtil {
    private static final String TAG = "ChannelMigrateUtil";
    public static final String MPAY_ASSISTANT = "mpay_assistant";
    public static final String TO_UNI = "to_uni";
    /**
     * Channel names parsed from CHANNEL_BAN_LIST in the getChannelMigrateConfig callback. It is a
     * copy-on-write list so checkChannelInBan can read it while a callback on another thread
     * appends to it. New entries are added to what is already there; nothing in this class clears
     * it.
     */
    public static CopyOnWriteArrayList<String> banList = new CopyOnWriteArrayList<>();
    /**
     * Last UNISDK_JF_GAS3_URL seen by getChannelMigrateConfig. It starts empty, so a first call
     * with no URL configured compares equal.
     */
    private static String gas3Url = "";
    public static final String CHANNEL_IS_BAN = "CHANNEL_IS_BAN";
    public static final String CHANNEL_BAN_LIST = "CHANNEL_BAN_LIST";
    public static final String CHANNEL_BAN_SWITCH_OPEN = "CHANNEL_BAN_SWITCH_OPEN";

    /**
     * Every helper reaches the SDK through this cast of the global instance.
     */
    private static SdkBase instance() {
        return (SdkBase) SdkMgr.getInst();
    }

    /**
     * 是否包含归因渠道
     *
     * @return true=包含mpay_assistant渠道
     */
    public static boolean hasMPayAssistantChannel() {
        // Presence of the mpay_assistant key in the instance map is the only test; any failure
        // reading the map yields false.
        boolean hasAssistant = false;
        try {
            Map<String, SdkBase> map = instance().getAllSdkInstMap();
            if (map != null && map.containsKey(MPAY_ASSISTANT)) {
                hasAssistant = true;
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "hasMPayAssistantChannel error: " + e.getMessage());
        }
        return hasAssistant;
    }

    /**
     * Single-method callback; nResult is the raw extend-function result string, or null when the
     * step was skipped or failed.
     */
    public interface ChannelMigrateListener {
        void onChannelMigrateCall(String nResult);
    }

    /**
     * 查看归因渠道开关是否打开
     *
     * @param listener 结果回调
     */
    public static void checkBanSwitch(ChannelMigrateListener listener) {
        try {
            // Request routed by methodId to the mpay_assistant channel. The result reaches
            // listener on whatever thread the SDK calls back on, unlike getChannelMigrateConfig,
            // which posts to the UI thread.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "checkBanSwitch");
            jsonObject.put("channel", MPAY_ASSISTANT);
            instance().internalExtendFunc(new JsonContext(jsonObject.toString(), new OnExtendFuncListener() {

                @Override
                public void onExtendFuncCall(String nResult) {
                    UniSdkUtils.d(TAG, "checkBanSwitch onExtendFuncCall: " + nResult);
                    if (listener != null) {
                        listener.onChannelMigrateCall(nResult);
                    }
                }
            }));
        } catch (Exception e) {
            // Any exception while building or sending the request still answers the listener, with
            // null, so a caller waiting on it gets a reply.
            UniSdkUtils.e(TAG, "checkBanSwitch error: " + e.getMessage());
            if (listener != null) {
                listener.onChannelMigrateCall(null);
            }
        }
    }

    /**
     * 访问远端获取切量参数
     *
     * @param reacquire 是否强制重新获取：true 是
     * @param listener  结果回调（UI线程）
     */
    public static void getChannelMigrateConfig(boolean reacquire, ChannelMigrateListener listener) {
        try {
            // With the switch off (property not exactly 1), no request is made, the listener gets
            // null on the UI thread and banList stays unchanged.
            if (!isOpenBanSwitch()) {
                UniSdkUtils.d(TAG, "getChannelMigrateConfig: not enable channel ban");
                if (listener != null) {
                    instance().sdkBaseRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelMigrateCall(null);
                        }
                    });
                }
                return;
            }
            // The empty default means a missing property compares equal to the initial gas3Url.
            String newGasUrl = instance().getPropStr("UNISDK_JF_GAS3_URL", "");
            // The flag is true when the URL read now equals the one stored by the previous call.
            // gas3Url is then overwritten, so the next call compares against this value.
            boolean isGasUrlChanged = TextUtils.equals(newGasUrl, gas3Url);
            gas3Url = newGasUrl;
            // Same URL and no forced reacquire: skip the remote fetch and answer null. Example: a
            // first call with URL A stores A and fetches, because A differs from the empty string;
            // a second call with A and reacquire=false returns here; reacquire=true fetches again.
            if (isGasUrlChanged && !reacquire) {
                UniSdkUtils.d(TAG, "getChannelMigrateConfig: isGasUrlChanged and reacquire is false");
                if (listener != null) {
                    instance().sdkBaseRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelMigrateCall(null);
                        }
                    });
                }
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "getChannelMigrateConfig");
            jsonObject.put("channel", MPAY_ASSISTANT);
            jsonObject.put("reacquire", reacquire);
            instance().internalExtendFunc(new JsonContext(jsonObject.toString(), new OnExtendFuncListener() {

                @Override
                public void onExtendFuncCall(String nResult) {
                    UniSdkUtils.d(TAG, "getChannelMigrateConfig onExtendFuncCall: " + nResult);
                    try {
                        // When the channel answers, the ban list is refreshed from the
                        // CHANNEL_BAN_LIST property rather than parsed from nResult; nResult
                        // itself is only forwarded to the listener.
                        String banListStr = instance().getPropStr(CHANNEL_BAN_LIST);
                        if (!TextUtils.isEmpty(banListStr)) {
                            // The split is comma-separated with no trimming. "a, b" yields "a" and
                            // " b", so a channel only matches checkChannelInBan when it is written
                            // without spaces.
                            String[] banChannelArr = banListStr.split(",");
                            if (banChannelArr != null) {
                                for (String banChannel : banChannelArr) {
                                    banList.add(banChannel);
                                }
                            }
                        }
                    } catch (Exception e) {
                        UniSdkUtils.e(TAG, "getChannelMigrateConfig onExtendFuncCall error: " + e.getMessage());
                    }
                    UniSdkUtils.d(TAG, "getChannelMigrateConfig banList: " + banList);
                    // Parse errors are logged above and do not stop the listener from receiving
                    // nResult on the UI thread.
                    if (listener != null) {
                        instance().sdkBaseRunOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onChannelMigrateCall(nResult);
                            }
                        });
                    }
                }
            }));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "getChannelMigrateConfig error: " + e.getMessage());
            if (listener != null) {
                // Posting to the UI thread is guarded by its own try, since the failure that led
                // here may come from the same SDK instance.
                try {
                    instance().sdkBaseRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelMigrateCall(null);
                        }
                    });
                } catch (Exception e1) {
                    UniSdkUtils.e(TAG, "getChannelMigrateConfig catch error: " + e1.getMessage());
                }
            }
        }
    }

    /**
     * 远端判断本次客户端请求是否需要禁用
     *
     * @param func       请求的功能
     * @param banChannel 预计禁用的渠道名
     */
    public static void banByServerClientLog(String func, String banChannel) {
        // Sends the report with no order attached.
        banByServerClientLog(func, banChannel, null);
    }

    /**
     * 远端判断本次客户端请求是否需要禁用
     *
     * @param func        请求的功能
     * @param banChannel  预计禁用的渠道名
     * @param orderInfo   订单信息
     */
    public static void banByServerClientLog(String func, String banChannel, OrderInfo orderInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "banByServerClientLog");
            jsonObject.put("channel", MPAY_ASSISTANT);
            jsonObject.put("func", func);
            jsonObject.put("banChannel", banChannel);
            // A single order is wrapped in a one-element array; with no order, the context carries
            // a null array.
            OrderInfo[] orderInfos = null;
            if (orderInfo != null) {
                orderInfos = new OrderInfo[1];
                orderInfos[0] = orderInfo;
            }
            // The result is only logged; nothing is returned to the caller.
            instance().internalExtendFunc(new JsonContext(jsonObject.toString(), orderInfos, new OnExtendFuncListener() {
                @Override
                public void onExtendFuncCall(String nResult) {
                    UniSdkUtils.d(TAG, "banByServerClientLog onExtendFuncCall: " + nResult);
                }
            }, null));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "banByServerClientLog error: " + e.getMessage());
        }
    }

    /**
     * 被禁用时回调事件
     *
     * @param isInit 是否在初始化前(true=是)
     */
    public static void handleBannedCallBack(boolean isInit) {
        try {
            // isInit tells the channel whether the ban was hit before initialization; the response
            // is only logged.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "handleBannedCallBack");
            jsonObject.put("channel", MPAY_ASSISTANT);
            jsonObject.put("isInit", isInit);
            instance().internalExtendFunc(new JsonContext(jsonObject.toString(), new OnExtendFuncListener() {
                @Override
                public void onExtendFuncCall(String nResult) {
                    UniSdkUtils.d(TAG, "handleBannedCallBack onExtendFuncCall: " + nResult);
                }
            }));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "handleBannedCallBack error: " + e.getMessage());
        }
    }

    /**
     * 触发禁用锁回调业务方
     *
     * @param nResult 上层透传数据
     * @param banChannel 禁用的渠道名
     */
    public static void onBanExtendFuncCall(String nResult, String banChannel) {
        try {
            // nResult must parse as a JSON object. Its fields are kept, and respCode, respMsg and
            // banChannel are added or overwritten before it is passed to extendFuncCall. A null or
            // non-object string throws and is logged, and nothing is delivered.
            JSONObject jsonObject = new JSONObject(nResult);
            jsonObject.put("respCode", ExtendResponse.ExtendCode.CHANNEL_BAN.getCode());
            jsonObject.put("respMsg", ExtendResponse.ExtendCode.CHANNEL_BAN.getDescribe());
            jsonObject.put("banChannel", banChannel);
            instance().extendFuncCall(jsonObject.toString());
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onBanExtendFuncCall error: " + e.getMessage());
        }
    }

    /**
     * 客户端是否启用禁用归因逻辑
     *
     * @return true=启用
     */
    public static boolean isOpenBanSwitch() {
        try {
            // Only the value 1 enables the switch. A missing property defaults to -1, and any
            // other number counts as off.
            return 1 == instance().getPropInt(CHANNEL_BAN_SWITCH_OPEN, -1);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "isOpenBanSwitch error: " + e.getMessage());
        }

        return false;
    }

    /**
     * 获取归因渠道是否被服务器禁用
     *
     * @return true=被禁用
     */
    public static boolean isBanByServer() {
        try {
            // All three conditions must hold, checked in order with short-circuit: mpay_assistant
            // registered, ban switch open, and CHANNEL_IS_BAN exactly 1 (a missing value defaults
            // to -1).
            return hasMPayAssistantChannel()
                    && isOpenBanSwitch()
                    && 1 == instance().getPropInt(ChannelMigrateUtil.CHANNEL_IS_BAN, -1);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "isBanByServer error: " + e.getMessage());
        }
        return false;
    }

    /**
     * 禁用列表是否命中指定渠道
     *
     * @param ch 渠道名
     * @return true=命中
     */
    public static boolean checkChannelInBan(String ch) {
        // banList is filled only by getChannelMigrateConfig, so before that callback runs no
        // channel can hit. Example: server ban on, list "x,y", ch "y" returns
        // isUniSDKMigratePlan(), which is false when DISABLE_UNISDK_MIGRATE is 1 or the marker
        // file exists.
        if (isBanByServer() && banList != null && banList.contains(ch)) {
            return isUniSDKMigratePlan();
        }
        return false;
    }

    /**
     * 切量方案是否改为代理底层UniSDK SDK
     *
     * @return true=是
     */
    public static boolean isToUni() {
        // True only when both the mpay_assistant and to_uni instances are registered and the
        // migration plan is not disabled.
        return hasMPayAssistantChannel() && hasToUniChannel() && isUniSDKMigratePlan();
    }

    /**
     * 是否包含to_uni渠道
     *
     * @return true=包含
     */
    public static boolean hasToUniChannel() {
        boolean hasToUniChannel = false;
        try {
            Map<String, SdkBase> map = instance().getAllSdkInstMap();
            if (map != null && map.containsKey(TO_UNI)) {
                hasToUniChannel = true;
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "hasToUniChannel error: " + e.getMessage());
        }
        return hasToUniChannel;
    }

    /**
     * 是否需要打开账号管理弹窗, 逻辑：变量配置的URL，同时命中，才为true
     * 动态变量: CHANNEL_GUIDE_URL_V2 + CHANNEL_GREY_HIT
     * 非动态变量: TO_UNI_TICKET
     *
     * @return true:需要打开
     */
    public static boolean checkNeedShowManager() {
        try {
            // 1. 确保基础条件满足
            String loginUrl = SdkMgr.getInst().getPropStr("CHANNEL_GUIDE_URL_V2", "");
            // The ticket is read without a default; an absent or empty value fails the base check.
            String ticket = SdkMgr.getInst().getPropStr("TO_UNI_TICKET");
            // Base conditions come first, so the grey-hit flag is consulted only on the to_uni
            // plan with both URL and ticket set.
            boolean hasConditionMet = isToUni()
                    && !TextUtils.isEmpty(loginUrl)
                    && !TextUtils.isEmpty(ticket);

            if (!hasConditionMet) {
                return false;
            }

            // 2. 判断是否命中动态变量投放
            int isGreyHit = SdkMgr.getInst().getPropInt("CHANNEL_GREY_HIT", 0);
            // The default of 0 means a missing grey-hit property keeps the manager hidden.
            return isGreyHit == 1;

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "checkNeedShowManager error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 选择渠道登录或统一账号登录页面
     * - 首登、静默登录、游客都走渠道登录
     * 动态变量: CHANNEL_GUIDE_URL_V2 + CHANNEL_GREY_HIT
     *
     * @param isGuest      是否游客
     * @param isFirstLogin 是否首登
     * @param isAutoLogin  是否静默登录
     * @param listener     渠道登录成功动作
     */
    public static void startLogin(boolean isGuest, boolean isFirstLogin, boolean isAutoLogin, ChannelMigrateListener listener) {
        try {
            // Reset to 0 at the start of every login attempt, so isNetEaseAccount stays false
            // unless the flag is set back to 1 after this.
            SdkMgr.getInst().setPropInt("IS_EASE_ACCOUNT", 0);
            // 1. 获取登录页地址
            String loginUrl = SdkMgr.getInst().getPropStr("CHANNEL_GUIDE_URL_V2", "");

            // 2. 判断是否命中灰度投放
            boolean isChannelToEase = !TextUtils.isEmpty(loginUrl)
                    && SdkMgr.getInst().getPropInt("CHANNEL_GREY_HIT", 0) == 1;

            // First or silent login always uses the channel. Otherwise the unified page is used
            // only for a grey-hit, non-guest user with a non-empty CHANNEL_GUIDE_URL_V2. Example:
            // all three flags false, URL set and CHANNEL_GREY_HIT=1 goes to toEaseLogin; the same
            // with isGuest=true goes to channel login.
            if (isFirstLogin || isAutoLogin) {
                // 首登和静默登录，始终用渠道账号
                toChannelLogin(listener);
            } else {
                if (isChannelToEase && !isGuest) {
                    // This branch does not call listener.
                    UniSdkUtils.i(TAG, "toEaseLogin ... ");
                    // 命中灰度的非游客用轻量级页面
                    toEaseLogin(loginUrl);
                } else {
                    toChannelLogin(listener);
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "startLogin error: " + e.getMessage());
            // Any failure while deciding falls back to channel login, so the listener is still
            // answered.
            toChannelLogin(listener);
        }
    }

    /**
     * 走渠道登录
     */
    private static void toChannelLogin(ChannelMigrateListener listener) {
        // With a null listener nothing happens at all, including the LOGIN_CHANNEL copy.
        if (listener != null) {
            try {
                SdkMgr.getInst().setPropInt("IS_EASE_ACCOUNT", 0);
                // Copies the to_uni instance's LOGIN_CHANNEL into the global properties, where
                // getChannel reads it. If to_uni is not registered, the lookup yields null and the
                // call on it throws; the catch still answers the listener with null.
                SdkBase toUni = instance().getAllSdkInstMap().get(ChannelMigrateUtil.TO_UNI);
                String loginChannel = toUni.getPropStr("LOGIN_CHANNEL");
                SdkMgr.getInst().setPropStr("LOGIN_CHANNEL", loginChannel);
                listener.onChannelMigrateCall(null);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "toChannelLogin error: " + e.getMessage());
                if (listener != null) {
                    listener.onChannelMigrateCall(null);
                }
            }
        }
    }

    /**
     * 走统一账号登录页面
     */
    public static void toEaseLogin(String loginUrl) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "login");
            jsonObject.put("channel", ChannelMigrateUtil.TO_UNI);
            jsonObject.put("url", loginUrl);

            // Unlike the mpay_assistant requests, this goes directly to the to_uni instance's
            // extendFunc and skips internalExtendFunc; a missing instance is only logged.
            SdkBase toUni = instance().getAllSdkInstMap().get(ChannelMigrateUtil.TO_UNI);
            if (toUni != null) {
                toUni.extendFunc(jsonObject.toString());
            } else {
                UniSdkUtils.e(TAG, "toEaseLogin: sdkBase is null");
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "toEaseLogin:" + e.getMessage());
        }
    }

    /**
     * 计算灰度命中结果
     */
    public static void computeGreyHit() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "computeGreyHit");
            jsonObject.put("channel", ChannelMigrateUtil.TO_UNI);
            // Same direct dispatch as toEaseLogin; the request carries nothing beyond methodId and
            // channel.
            SdkBase toUni = instance().getAllSdkInstMap().get(ChannelMigrateUtil.TO_UNI);
            //检查to_uni渠道实例非空
            if (toUni != null) {
                toUni.extendFunc(jsonObject.toString());
            } else {
                UniSdkUtils.e(TAG, "computeGreyHit: sdkBase is null");
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "computeGreyHit:" + e.getMessage());
        }
    }

    /**
     * 当前是否为统一账号
     */
    public static boolean isNetEaseAccount() {
        // A unified account means the to_uni plan is active (see isToUni) and IS_EASE_ACCOUNT is
        // 1; startLogin and toChannelLogin reset that flag to 0.
        if (SdkMgr.getInst() == null) {
            return false;
        }
        //渠道来源 + 统一账号
        return isToUni() && SdkMgr.getInst().getPropInt("IS_EASE_ACCOUNT", 0) == 1;
    }

    /**
     * 是否渠道归因账号
     */
    public static boolean isChannelMigrateAccount() {
        if (SdkMgr.getInst() == null) {
            return false;
        }
        // Beyond isNetEaseAccount, this also accepts IS_EASE_ACCOUNT=1 when to_uni is registered
        // but isToUni is false, for instance without mpay_assistant or with the migration plan
        // disabled.
        if (isNetEaseAccount()) {
            return true;
        }
        //包含to_uni渠道且为统一账号
        return hasToUniChannel() && SdkMgr.getInst().getPropInt("IS_EASE_ACCOUNT", 0) == 1;
    }

    /**
     * 启动账号管理页面
     */
    public static void startOpenManager() {
        //登录页地址
        String loginUrl = SdkMgr.getInst().getPropStr("CHANNEL_GUIDE_URL_V2", "");
        //灰度命中
        boolean isChannelToEase = !TextUtils.isEmpty(loginUrl)
                && SdkMgr.getInst().getPropInt("CHANNEL_GREY_HIT", 0) == 1;
        UniSdkUtils.i(TAG, "openManager, isChannelToEase:" + isChannelToEase + ", loginUrl:" + loginUrl);
        // Unlike checkNeedShowManager, this checks only the URL and the grey-hit flag, not isToUni
        // or TO_UNI_TICKET. Without a hit it returns before building any request.
        if (!isChannelToEase) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "openManager");
            jsonObject.put("channel", ChannelMigrateUtil.TO_UNI);
            jsonObject.put("url", loginUrl);
            SdkBase toUni = instance().getAllSdkInstMap().get(ChannelMigrateUtil.TO_UNI);
            if (toUni != null) {//检查to_uni渠道实例非空
                toUni.extendFunc(jsonObject.toString());
            } else {
                UniSdkUtils.e(TAG, "startOpenManager: sdkBase is null");
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "openManager:" + e.getMessage());
        }
    }

    /**
     * 获取渠道
     *
     * @param defaultChannel 默认渠道
     * @return 统一账号时返回登录渠道（非空时），否则返回默认渠道
     */
    public static String getChannel(String defaultChannel) {
        // The login channel overrides the default only for a unified account and only when
        // non-empty; otherwise defaultChannel is returned as given, even if it is null.
        if (isNetEaseAccount()) {
            String loginChannel = SdkMgr.getInst().getPropStr("LOGIN_CHANNEL");
            if (!TextUtils.isEmpty(loginChannel)) {
                return loginChannel;
            }
        }
        return defaultChannel;
    }

    /**
     * 是否走UniSDK迁移方案
     *
     * @return 是否允许UniSDK迁移，出错时为true
     */
    public static boolean isUniSDKMigratePlan() {
        // Migration is allowed unless DISABLE_UNISDK_MIGRATE equals 1 or the marker file exists;
        // the file is checked only when the property does not already disable it. Any exception
        // counts as allowed, while the other predicates fall back to false.
        try {
            // 判断条件：
            // 1. 动态变量不为1 并且 2. 禁用文件不存在时返回true
            return 1 != SdkMgr.getInst().getPropInt("DISABLE_UNISDK_MIGRATE", 0)
                    && !checkDisableUniSDKMigrateFileExists();
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "isUniSDKMigratePlan exception: " + e.getMessage());
            return true;
        }
    }

    /**
     * channel_ban 目录下是否存在 DISABLE_UNISDK_MIGRATE 文件
     *
     * @return 是否存在该文件
     */
    private static boolean checkDisableUniSDKMigrateFileExists() {
        return checkFileExists("DISABLE_UNISDK_MIGRATE");
    }

    /**
     * 检查指定名称的文件是否存在于 channel_ban 目录
     *
     * @param fileName 文件名
     * @return 文件是否存在
     */
    public static boolean checkFileExists(String fileName) {
        boolean result = false;
        try {
            // 1. 尝试从外部存储获取文件
            boolean fileExists = false;
            // Looks in channel_ban under the app-specific external files directory first.
            // getExternalFilesDir returns null when external storage is unavailable, and then only
            // the internal directory is tried.
            File externalDir = instance().getMyCtx().getExternalFilesDir(null);
            if (externalDir != null) {
                File channelBanDir = new File(externalDir, "channel_ban");
                File fileFromExternal = new File(channelBanDir, fileName);

                fileExists = fileFromExternal.exists();
                if (fileExists) {
                    UniSdkUtils.d(TAG, "checkSwitchFile - found file at external path: " + fileFromExternal.getAbsolutePath());
                }
            }

            // 2. 如果外部存储查找失败，尝试从内部存储查找
            if (!fileExists) {
                // Internal storage is the fallback, so a marker in either location is enough.
                File internalDir = instance().getMyCtx().getFilesDir();
                if (internalDir != null) {
                    File channelBanDir = new File(internalDir, "channel_ban");
                    File fileFromInternal = new File(channelBanDir, fileName);

                    fileExists = fileFromInternal.exists();
                    if (fileExists) {
                        UniSdkUtils.d(TAG, "checkSwitchFile - found file at internal path: " + fileFromInternal.getAbsolutePath());
                    }
                }
            }

            result = fileExists;

        } catch (Exception e) {
            // Any exception, such as a null context, leaves result false.
            UniSdkUtils.e(TAG, "checkSwitchFile exception: " + e.getMessage());
            e.printStackTrace();
        }

        UniSdkUtils.d(TAG, "checkSwitchFile result: " + result);
        return result;
    }
}
