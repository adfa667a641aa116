/*
 * Lazily created singleton that records which rum interfaces have been called and how far the
 * config, zip and upload modules got, then renders that as a Chinese diagnostic report. Interface
 * flags latch: once a flag holds HAS_INVOKE it ignores further set calls. Module flags latch the
 * same way on ENTER, which has the same value, 1. Zip and upload success and failure counters only
 * ever increase. getInvokeState can also set the init_rum flag itself, by inspecting SrcData's
 * JSON, before it builds the text.
 */
package com.netease.rum.check;

import com.netease.rum.Const;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class CheckResult {
    private static final String TAG = "Rum";
    private static CheckResult sCheckResult;

    /**
     * UN_INVOKE (0) and HAS_INVOKE (1) are the two interface states; ENTER equals HAS_INVOKE, so
     * both kinds of latch compare against 1.
     */
    public static final int UN_INVOKE = 0;
    public static final int HAS_INVOKE = 1;

    public static final int ENTER = 1;

    /**
     * Every flag starts at UN_INVOKE (0), so the report shows everything as not called until a
     * setter stores 1.
     */
    private int mInitRumInvokeState = UN_INVOKE;
    private int mMakeRumPairInvokeState = UN_INVOKE;
    private int mEnterSceneInvokeState = UN_INVOKE;
    private int mLoadedSceneInvokeState = UN_INVOKE;
    private int mLeaveSceneInvokeState = UN_INVOKE;
    private int mMakeScenePairInvokeState = UN_INVOKE;

    private int mConfigModuleEnterModule = UN_INVOKE;
    private int mConfigModuleCheckInit = UN_INVOKE;
    private int mConfigModuleCheckCore = UN_INVOKE;
    private int mConfigModuleCheckSendRequest = UN_INVOKE;
    private int mConfigModuleCheckReceiveResponse = UN_INVOKE;
    private int mConfigModuleCheckHandleResponse = UN_INVOKE;

    private int mZipModuleEnterModule = UN_INVOKE;
    private int mZipModuleCheckInit = UN_INVOKE;
    private int mZipModuleCheckCore = UN_INVOKE;
    /**
     * These counters reuse UN_INVOKE only as a starting value of 0; they are counts, not flags.
     */
    private int mZipModuleSucCount = UN_INVOKE;
    private int mZipModuleFailCount = UN_INVOKE;

    private int mUploadModuleEnterModule = UN_INVOKE;
    private int mUploadModuleCheckInit = UN_INVOKE;
    private int mUploadModuleCheckCore = UN_INVOKE;
    private int mUploadModuleSucCount = UN_INVOKE;
    private int mUploadModuleFailCount = UN_INVOKE;

    private CheckResult() {

    }

    /**
     * The first call creates the instance; every later call returns the same object.
     */
    public static CheckResult getInstance() {
        if (sCheckResult == null) {
            sCheckResult = new CheckResult();
        }
        return sCheckResult;
    }

    /**
     * Before the latch closes, any value is stored as given: setInitRumInvokeState(5) stores 5,
     * and a later call with 1 still overwrites it. After a call with 1, a call with 0 leaves the
     * flag at 1.
     */
    public void setInitRumInvokeState(int InitRumInvokeState) {
        if (HAS_INVOKE != mInitRumInvokeState) {
            mInitRumInvokeState = InitRumInvokeState;
        }
    }

    /**
     * Same latch rule as above: once the flag holds 1, it is kept.
     */
    public void setMakeRumPairInvokeState(int MakeRumPairInvokeState) {
        if (HAS_INVOKE != mMakeRumPairInvokeState) {
            mMakeRumPairInvokeState = MakeRumPairInvokeState;
        }
    }

    public void setEnterSceneInvokeState(int EnterSceneInvokeState) {
        if (HAS_INVOKE != mEnterSceneInvokeState) {
            mEnterSceneInvokeState = EnterSceneInvokeState;
        }
    }

    public void setLoadedSceneInvokeState(int LoadedSceneInvokeState) {
        if (HAS_INVOKE != mLoadedSceneInvokeState) {
            mLoadedSceneInvokeState = LoadedSceneInvokeState;
        }
    }

    public void setLeaveSceneInvokeState(int LeaveSceneInvokeState) {
        if (HAS_INVOKE != mLeaveSceneInvokeState) {
            mLeaveSceneInvokeState = LeaveSceneInvokeState;
        }
    }

    public void setMakeScenePairInvokeState(int MakeScenePairInvokeState) {
        if (HAS_INVOKE != mMakeScenePairInvokeState) {
            mMakeScenePairInvokeState = MakeScenePairInvokeState;
        }
    }

    /**
     * Module flags latch on ENTER: after a value of 1 is stored, later calls with 0 or any other
     * value are ignored.
     */
    public void setConfigModuleEnterModule(int configModuleEnterModule) {
        if (ENTER != mConfigModuleEnterModule) {
            mConfigModuleEnterModule = configModuleEnterModule;
        }
    }

    public void setConfigModuleCheckInit(int configModuleCheckInit) {
        if (ENTER != mConfigModuleCheckInit) {
            mConfigModuleCheckInit = configModuleCheckInit;
        }
    }

    public void setConfigModuleCheckCore(int configModuleCheckCore) {
        if (ENTER != mConfigModuleCheckCore) {
            mConfigModuleCheckCore = configModuleCheckCore;
        }
    }

    public void setConfigModuleCheckSendRequest(int configModuleCheckSendRequest) {
        if (ENTER != mConfigModuleCheckSendRequest) {
            mConfigModuleCheckSendRequest = configModuleCheckSendRequest;
        }
    }

    public void setConfigModuleCheckReceiveResponse(int configModuleCheckReceiveResponse) {
        if (ENTER != mConfigModuleCheckReceiveResponse) {
            mConfigModuleCheckReceiveResponse = configModuleCheckReceiveResponse;
        }
    }

    public void setConfigModuleCheckHandleResponse(int configModuleCheckHandleResponse) {
        if (ENTER != mConfigModuleCheckHandleResponse) {
            mConfigModuleCheckHandleResponse = configModuleCheckHandleResponse;
        }
    }

    /**
     * Same ENTER latch as the config module setters.
     */
    public void setZipModuleEnterModule(int zipModuleEnterModule) {
        if (ENTER != mZipModuleEnterModule) {
            mZipModuleEnterModule = zipModuleEnterModule;
        }
    }

    public void setZipModuleCheckInit(int zipModuleCheckInit) {
        if (ENTER != mZipModuleCheckInit) {
            mZipModuleCheckInit  = zipModuleCheckInit;
        }
    }

    public void setZipModuleCheckCore(int zipModuleCheckCore) {
        if (ENTER != mZipModuleCheckCore) {
            mZipModuleCheckCore = zipModuleCheckCore;
        }
    }

    /**
     * synchronized on this instance, so concurrent increments from different threads are not lost.
     */
    public synchronized void addZipModuleSucCount() {
        mZipModuleSucCount++;
    }

    public synchronized void addZipModuleFailCount() {
        mZipModuleFailCount++;
    }

    /**
     * Same ENTER latch, applied to the upload module.
     */
    public void setUploadModuleEnterModule(int uploadModuleEnterModule) {
        if (ENTER != mUploadModuleEnterModule) {
            mUploadModuleEnterModule = uploadModuleEnterModule;
        }
    }

    public void setUploadModuleCheckInit(int uploadModuleCheckInit) {
        if (ENTER != mUploadModuleCheckInit) {
            mUploadModuleCheckInit = uploadModuleCheckInit;
        }
    }

    public void setUploadModuleCheckCore(int uploadModuleCheckCore) {
        if (ENTER != mUploadModuleCheckCore) {
            mUploadModuleCheckCore = uploadModuleCheckCore;
        }
    }

    /**
     * synchronized like the zip counters, so concurrent successes are each counted.
     */
    public synchronized void addUploadModuleSucCount() {
        mUploadModuleSucCount++;
    }

    public void addUploadModuleFailCount() {
        mUploadModuleFailCount++;
    }

    /**
     * Builds the report in fixed order: status, interface calls, then config, zip and upload
     * module progress. Its first step can change state.
     */
    public String getInvokeState() {
        LogUtil.i("RUM", "CheckResult [getInvokeState] start");
        StringBuilder result = new StringBuilder();
        try {
            //接口接入检查 暂时仅检查是否传过必须字段
            if (UN_INVOKE == mInitRumInvokeState) {
                // When init_rum has not been recorded, any one of the nine listed keys in the
                // SrcData JSON is enough to count it as called. For example, a JSON holding only
                // "uid" sets the flag, and the flag then stays latched for later reports.
                JSONObject oldSrcDataJson = SrcData.getInstance().getSrcDataJson();
                if (oldSrcDataJson.has(Const.ParamKey.UID)
                        || oldSrcDataJson.has(Const.ParamKey.PROJECT)
                        || oldSrcDataJson.has(Const.ParamKey.APP_KEY)
                        || oldSrcDataJson.has(Const.ParamKey.USERNAME)
                        || oldSrcDataJson.has(Const.ParamKey.SERVER_ID)
                        || oldSrcDataJson.has(Const.ParamKey.SERVER_NAME)
                        || oldSrcDataJson.has(Const.ParamKey.RESOURCE_VERSION)
                        || oldSrcDataJson.has(Const.ParamKey.ENVIRONMENT)
                        || oldSrcDataJson.has(Const.ParamKey.ENGINE_VERSION)
                    ) {

                    // Written directly rather than through the setter; the effect is the same,
                    // because the flag was UN_INVOKE when this branch was entered.
                    mInitRumInvokeState = HAS_INVOKE;
                }
            }
            //目前只检查必须接口接入情况
            boolean isComplete = false;
            // Completeness requires both init_rum and make_rum_pair to have been invoked.
            if (HAS_INVOKE == mInitRumInvokeState
                    && HAS_INVOKE == mMakeRumPairInvokeState) {
                // Only init_rum and make_rum_pair decide this status; the four scene flags are
                // listed below but do not affect it.
                isComplete = true;
            }
            // The status line comes first and picks one of two fixed phrases, according to
            // isComplete.
            result.append("状态:" + (isComplete ? "必要接口均已接入" : "必要接口未完全接入") + "\n");
            result.append("\n");
            result.append("接口调用情况：" + "\n");
            result.append("    init_rum（必接接口）:" + (mInitRumInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            // The make_rum_pair line reads its own flag.
            result.append("    make_rum_pair（必接接口）:" + (mMakeRumPairInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            // Each interface line prints the "called" text only when its flag is exactly
            // HAS_INVOKE; any other stored value prints as not called.
            result.append("    enter_scene：" + (mEnterSceneInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            result.append("    loaded_scene：" + (mLoadedSceneInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            result.append("    leave_scene：" + (mLeaveSceneInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            result.append("    make_scene_pair：" + (mMakeScenePairInvokeState == HAS_INVOKE ? "已调用" : "未调用") + "\n");
            result.append("\n");
            result.append("运行时中间过程：" + "\n");
            result.append("\n");
            result.append("    配置文件模块：" + "\n");
            // Module lines compare against ENTER, so a module shows as entered only when its flag
            // holds exactly 1.
            result.append("        是否进入该模块：" + (mConfigModuleEnterModule == ENTER ? "已进入" : "未进入") + "\n");
            result.append("        初始化检查：" + (mConfigModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        核心检查：" + (mConfigModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        发送请求检查：" + (mConfigModuleCheckSendRequest == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        响应处理检查：" + (mConfigModuleCheckReceiveResponse == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("\n");
            result.append("    压缩模块：" + "\n");
            result.append("        是否进入该模块:" + (mZipModuleEnterModule == ENTER ? "已进入" : "未进入") + "\n");
            result.append("        初始化检查:" + (mZipModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        核心检查:" + (mZipModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            // Counts are printed as raw integers; a module that never ran shows 0 for both of its
            // counts.
            result.append("        压缩成功数:" + mZipModuleSucCount + "\n");
            result.append("        压缩失败数:" + mZipModuleFailCount + "\n");
            result.append("\n");
            result.append("    上传模块：" + "\n");
            result.append("        是否进入该模块:" + (mUploadModuleEnterModule == ENTER ? "已进入" : "未进入") + "\n");
            result.append("        初始化检查:" + (mUploadModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        核心检查:" + (mUploadModuleEnterModule == ENTER ? "成功" : "未进入该环节") + "\n");
            result.append("        上传成功数:" + mUploadModuleSucCount + "\n");
            result.append("        上传失败数:" + mUploadModuleFailCount + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("RUM", "CheckResult [getInvokeState] Exception=" + e.toString());
        }
        // The method never returns null; at worst it returns an empty string.
        return result.toString();
    }
}
