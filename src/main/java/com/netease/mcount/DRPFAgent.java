/*
 * Process-wide entry point for DRPF logs: init stores an application context and loads the
 * distinct project names already held by DrpfDbManager. sendDrpf checks isDisabled and its
 * arguments, may add device info through ReportParams, and queues a DrpfEvent on a single-thread
 * executor. There, dispatchLog routes the event to a DRPFLogger when SpdlogGrayController reports
 * a gray hit, or otherwise to the database plus an upload alarm. uploadDrpf queues a flush on the
 * same executor, so the flush runs after earlier queued sends. isDisabled combines SDK presence,
 * init state, the user switch and the DRPFConfig from MCountAgent, and cancels the alarm when the
 * config disables DRPF.
 */
package com.netease.mcount;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.drpf.DRPFAlarmer;
import com.netease.mcount.drpf.DRPFConfig;
import com.netease.mcount.drpf.DRPFEventController;
import com.netease.mcount.drpf.DrpfEvent;
import com.netease.mcount.spdlog.SpdlogGrayController;
import com.netease.mcount.storage.db.DrpfDbManager;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.ReportParams;
import com.netease.mcount.util.SdkClientLog;
import com.netease.ntunisdk.spdloglib.DRPFLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * DRPF sdk 入口
 */
public class DRPFAgent {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 单例
     */
    private static volatile DRPFAgent instance;
    /**
     * 是否初始化
     */
    private boolean initialized;
    /**
     * 是否禁用
     */
    private boolean userDisabled;
    /**
     * 线程池
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 项目集合
     */
    private final Set projects = new HashSet();

    /**
     * 默认构造函数
     */
    private DRPFAgent() {

    }

    /**
     * 分发日志到 storeLog 或 logViaSpdlog（同步调用，统一 executor 线程序列化）
     *
     * @param event DRPF 事件
     */
    private void dispatchLog(DrpfEvent event) {
        // The gray check runs when the executor processes the event, not when it was sent, so a
        // change in between changes its route.
        if (SpdlogGrayController.getInst().isGrayHit()) {
            logViaSpdlog(event);
        } else {
            storeLog(event);
        }
    }

    /**
     * 保存坑、飞测日志到db
     *
     * @param event DRPF 事件
     */
    private void storeLog(DrpfEvent event) {
        // After saving, the upload alarm starts only if DRPF is still enabled and the cache holds
        // events.
        DRPFEventController.saveEvent(this.context, event);
        startUploadAlarmTask();
    }

    /**
     * 通过 Spdlog 记录日志
     *
     * @param event DRPF 事件
     */
    private void logViaSpdlog(DrpfEvent event) {
        // One-time lazy init of the global logger, locked on DRPFAgent.class with a second check
        // so two callers cannot both init; the resolver maps each project name to its DRPF URL
        // through ReportParams.
        if (!DRPFLogger.isGlobalInitialized()) {
            synchronized (DRPFAgent.class) {
                if (!DRPFLogger.isGlobalInitialized()) {
                    DRPFLogger.init(this.context,
                            project -> ReportParams.getDrpfUrl(project),
                            SpdlogGrayController.getInst().getConfigExtra());
                }
            }
        }
        // If init failed, the event is logged as an error and dropped; it is not stored in the
        // database.
        if (!DRPFLogger.isGlobalInitialized()) {
            DebugLog.logError("DRPFAgent: DRPFLogger init failed, dropping log for project: " + event.getLabel()
                + ", isGrayHit=" + SpdlogGrayController.getInst().isGrayHit()
                + ", configExtra=" + (SpdlogGrayController.getInst().getConfigExtra() != null ? "valid" : "null"));
            return;
        }
        // The event label selects which DRPFLogger instance receives the message.
        String project = event.getLabel();
        String message = event.getData().toString();
        DRPFLogger.getInst(project).log(message);
    }

    /**
     * 获取DRPFAgent实例
     *
     * @return DRPFAgent实例
     */
    public static DRPFAgent getInst() {
        if (instance == null) {
            synchronized (DRPFAgent.class) {
                if (instance == null) {
                    instance = new DRPFAgent();
                }
            }
        }
        return instance;
    }

    public DRPFConfig getConfig() {
        // Falls back to a default DRPFConfig when MCountAgent returns none; isDisabled reads its
        // enabled flag.
        DRPFConfig config = MCountAgent.getMainInst().getDRPFConfig(this.context);
        if (config != null) {
            return config;
        }
        return new DRPFConfig();
    }

    /**
     * 获取项目集合
     *
     * @return 项目集合
     */
    public Set<String> getProjects() {
        // Returns the live set itself, so callers see projects added later by sendDrpf.
        return projects;
    }

    /**
     * 初始化sdk
     *
     * @param context 上下文
     */
    public void init(Context context) {
        if (initialized) {
            DebugLog.logDebug("DRPFAgent: has inited, reinit ignore");
            return;
        }
        initialized = true;
        // An Activity context is replaced by the application context so the stored reference is
        // not tied to one activity.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.context = context;
        // Distinct projects are read from the database on the calling thread during init.
        final List<String> projectList = DrpfDbManager.getInstance(context).getDistinctProjects();
        DebugLog.logDebug("DRPFAgent: projects: " + projectList);
        projects.addAll(projectList);
    }

    /**
     * 是否被禁用
     *
     * @return 是否禁用
     */
    public boolean isDisabled() {
        // Without the SDK present, DRPF counts as disabled regardless of init or user state.
        if (!SdkClientLog.isSdkPresent()) {
            return true;
        }
        // user 和 server控制开关，只要有一个方面关闭就关闭
        boolean disabled = true;
        // Stays disabled until init has run and the user has not disabled DRPF; only then is the
        // config consulted.
        if (initialized && !userDisabled) {
            disabled = !getConfig().enabled;
            // sdk禁用，直接移除定时任务
            if (disabled) {
                // Each disabled check under these conditions also cancels the upload alarm.
                DRPFAlarmer.getInstance().cancelAlarmTask(this.context);
            }
        }
        return disabled;
    }

    /**
     * 发送content内容到飞测枢纽接口。
     *
     * @param contentObject 表示业务方期望上报的内容。
     * @param url           飞测枢纽地址。
     * @param label         表单号
     * @param type          透传给枢纽。
     */
    public void sendDrpf(JSONObject contentObject, String url, String label, String type) {
        sendDrpf(contentObject, url, label, type, true);
    }

    /**
     * 是否禁用DRPF
     *
     * @param disabled 是否禁用
     */
    public void setDisabled(boolean disabled) {
        DebugLog.logDebug("DRPFAgent: setDisabled: " + disabled);
        userDisabled = disabled;
    }

    /**
     * 开始上报坑、飞测的数据
     */
    public void startUploadAlarmTask() {
        if (isDisabled()) {
            return;
        }
        // The alarm is scheduled only when the DRPF cache has pending events.
        if(!DRPFEventController.isCacheEmpty(this.context)) {
            DRPFAlarmer.getInstance().startAlarmTask(context);
        }
    }

    public void uploadDrpf() {
        DebugLog.logDebug("DRPFAgent: uploadDrpf");
        if (isDisabled()) {
            DebugLog.logDebug("DRPFAgent: uploadDrpf: DRPF is disabled !!!");
            return;
        }
        // Queued on the same single-thread executor, so the flush runs after any sends already
        // submitted.
        executor.submit(this::flushLogs);
    }

    /**
     * 发送DRPF（坑、飞测）日志
     *
     * @param contentObject 内容，json格式
     * @param url           drpf地址, 必不为空
     * @param label         表单号
     * @param type          透传给枢纽
     * @param tryUpload     是否添加设备信息
     */
    public void sendDrpf(JSONObject contentObject, String url, String label, String type, boolean tryUpload) {
        DebugLog.logDebug("DRPFAgent: " + String.format("sendDrpf: %s, %s, %s", url, label, type));
        if (isDisabled()) {
            DebugLog.logDebug("DRPFAgent: sendDrpf: DRPF is disabled !!!");
            return;
        }
        if (contentObject == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(label) || TextUtils.isEmpty(type)) {
            DebugLog.logDebug("DRPFAgent: sendDrpf: json is null or project is empty or source is empty or type is empty");
            return;
        }

        // The url is recorded as a project before device info is added, so it stays in the set
        // even if that step returns null and the event is dropped.
        projects.add(url);

        if (tryUpload) {
            // tryUpload decides whether ReportParams adds device info; a null result drops the
            // event.
            contentObject = ReportParams.addDeviceInfo(context, contentObject);
            if (contentObject == null) {
                return;
            }
        }

        DrpfEvent event = new DrpfEvent(type, label, url, contentObject);

        // 保存本地数据，放到线程池执行
        executor.submit(() -> {
            dispatchLog(event);
        });
    }

    /**
     * flush日志
     */
    private void flushLogs() {
        // Uses the same gray check as dispatchLog, evaluated at flush time, to choose between
        // flushing DRPFLogger and uploading stored events.
        if (SpdlogGrayController.getInst().isGrayHit()) {
            DRPFLogger.flushAll();
        } else {
            DRPFEventController.uploadLogs(context);
        }
    }
}
