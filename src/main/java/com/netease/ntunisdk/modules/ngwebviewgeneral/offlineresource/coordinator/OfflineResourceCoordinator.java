package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.coordinator;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ITaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.ErrorTriggeredRetryQueue;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.util.FallbackUrlNormalizer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.controller.FetchThrottleController;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.downloader.IOfflineResourceDownloader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.PageFetchRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.ProjectFetchRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.fetcher.IOfflineResourceFetcher;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage.IOfflineResourceStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 离线资源编排器，统一编排 fetch→download→cache flow。
 * <p>核心流程：</p>
 * <ol>
 *   <li>接收 PageFetchRequest，转换为 ProjectFetchRequest（按 jsonUrl 合并 + jsonUrl 频率控制）</li>
 *   <li>异步拉取 JSON 配置文件</li>
 *   <li>拉取成功后：清理 temp + diff + 下载资源文件 + 将下载成功的 URL 加入 cachedUrls</li>
 *   <li>拉取失败：标记 jsonUrl 关联的 pageUrls 为 fallback（无网直链）</li>
 * </ol>
 *
 */

public class OfflineResourceCoordinator {


    private static final String TAG = "OfflineResourceCoordinator";

    private final IOfflineResourceFetcher mFetcher;

    private final IOfflineResourceDownloader mDownloader;

    private final IOfflineResourceStorage mStorage;
    /** 拉取频率控制器，基于 jsonUrl 粒度管理拉取频率 */
    private final FetchThrottleController mThrottleController;

    private final ITaskExecutor mWorkerExecutor;


    /**
     * Shared with the caller; only downloaded, non-skipped file URLs are added here.
     */
    private final Set<String> mCachedUrls;

    private final File mRootDir;

    /**
     * Read as pageUrl → jsonUrl; several page URLs may map to one jsonUrl.
     */
    private final Map<String, String> mOfflineUrlMap;

    private final OnProjectFetchedListener mOnProjectFetchedListener;

    /**
     * 构造离线资源编排器。
     *
     * @param fetcher                  离线资源拉取器
     * @param downloader               离线资源下载器
     * @param storage                  离线资源存储
     * @param throttleController       拉取频率控制器
     * @param workerExecutor           工作线程池
     * @param cachedUrls               活跃 URL 集合（下载成功后加入）
     * @param rootDir                  本地文件存储根目录
     * @param offlineUrlMap            离线 URL 映射表（pageUrl → jsonUrl）
     * @param onProjectFetchedListener 项目 JSON 拉取成功后的回调
     */
    public OfflineResourceCoordinator(IOfflineResourceFetcher fetcher,
                                      IOfflineResourceDownloader downloader,
                                      IOfflineResourceStorage storage,
                                      FetchThrottleController throttleController,
                                      ITaskExecutor workerExecutor,
                                      Set<String> cachedUrls,
                                      File rootDir,
                                      Map<String, String> offlineUrlMap,
                                      OnProjectFetchedListener onProjectFetchedListener) {
        this.mFetcher = fetcher;
        this.mDownloader = downloader;
        this.mStorage = storage;
        this.mThrottleController = throttleController;
        this.mWorkerExecutor = workerExecutor;
        this.mCachedUrls = cachedUrls;
        this.mRootDir = rootDir;
        this.mOfflineUrlMap = offlineUrlMap;
        this.mOnProjectFetchedListener = onProjectFetchedListener;
    }

    /**
     * 将页面 URL 列表包装为 needDownload=true 的 PageFetchRequest，转换为 ProjectFetchRequest 后异步执行 fetch→download 流程。
     *
     * <p>内部统一经由 {@link #executeRequestsAsync(List, boolean)}
     * 串联拉取、下载、存储与频率控制，确保合并逻辑只存在于一处。</p>
     *
     * @param pageUrls    页面基础 URL 列表
     * @param forceUpdate 是否跳过拉取频率控制：
     *                    <ul>
     *                      <li>{@code false}：尊重 {@link FetchThrottleController} 的拉取间隔控制</li>
     *                      <li>{@code true}：强制拉取最新 JSON</li>
     *                    </ul>
     * @see #executeRequestsAsync(List, boolean) 全链路入口（含合并逻辑）
     */
    public void executeAsync(List<String> pageUrls, boolean forceUpdate) {
        List<PageFetchRequest> requests = new ArrayList<>(pageUrls.size());
        for (String url : pageUrls) {
            requests.add(new PageFetchRequest(url, true));
        }
        executeRequestsAsync(requests, forceUpdate);
    }

    /**
     * 接收 PageFetchRequest 列表，异步将 Page 级请求转为 Project 级后执行完整的
     * {@code fetch→download→store} 流程。
     *
     * <p>此方法为全链路入口，内部完整串联 {@link #toProjectRequests} 合并逻辑，
     * 与 {@link #executeAsync(List, boolean)} 共享同一套实现。</p>
     *
     * <ol>
     *   <li>判空：空列表直接返回</li>
     *   <li>Page 级请求转为 Project 级请求（按 jsonUrl 合并，needDownload 取并集）→
     *       {@link #toProjectRequests(List)}</li>
     *   <li>对 Project 级请求执行拉取频率控制过滤 →
     *       {@link #applyThrottleControl(List, boolean)}，
     *       needDownload=false 的请求始终通过，不受频率控制</li>
     *   <li>对每个 Project 执行拉取、下载、离线资源缓存入库、下载后回调 →
     *       {@link #fetchAndProcess(ProjectFetchRequest, Runnable)}</li>
     * </ol>
     *
     * @param requests    Page 级拉取请求列表，每个请求包装一个页面基础 URL 及 needDownload 标记。
     *                    同一 jsonUrl 的多个 Page 请求会被合并为一个 Project 请求，
     *                    needDownload 取并集（任一为 true 则合并后为 true）
     * @param forceUpdate 是否跳过拉取频率控制：
     *                    <ul>
     *                      <li>{@code false}：尊重 {@link FetchThrottleController} 的拉取间隔控制，
     *                          间隔内跳过拉取</li>
     *                      <li>{@code true}：强制拉取最新 JSON，忽略拉取间隔，但正在拉取的除外</li>
     *                    </ul>
     *
     * @see #executeAsync(List, boolean) 便捷入口，将 String 列表包装为 PageFetchRequest 后委托此方法
     */
    public void executeRequestsAsync(List<PageFetchRequest> requests, boolean forceUpdate) {
        if (requests.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.w(TAG, "executeRequestsAsync: requests is empty");
            }
            return;
        }
        // Conversion, throttling and fetching all run on the worker executor; the caller only pays
        // for the empty check.
        mWorkerExecutor.execute(() -> executeAsyncInternal(requests, forceUpdate));
    }

    /**
     * 内部执行 fetch→download 流程。
     *
     * @param pageRequests Page 级拉取请求列表
     * @param forceUpdate  是否跳过拉取频率控制
     */
    private void executeAsyncInternal(List<PageFetchRequest> pageRequests, boolean forceUpdate) {
        // 将 Page 级请求转为 Project 级请求
        List<ProjectFetchRequest> projectRequests = toProjectRequests(pageRequests);
        if (projectRequests.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "离线资源请求列表转为 project 为空，放弃，"
                        + "executeAsyncInternal: no valid ProjectFetchRequest, skip");
            }
            return;
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "离线资源请求列表转为 projects，executeAsyncInternal，projectRequests: "
                    + projectRequests);
        }

        // 频率控制过滤
        List<ProjectFetchRequest> filteredRequests = applyThrottleControl(projectRequests, forceUpdate);
        if (filteredRequests.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "离线资源请求列表频率控制过滤后为空，放弃，"
                        + "executeAsyncInternal: all requests filtered out, skip");
            }
            return;
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "离线资源请求列表频率控制过滤，executeAsyncInternal, filteredRequests: " + filteredRequests);
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "executeAsyncInternal: fetching " + filteredRequests.size() + " projects");
        }

        // 使用 AtomicInteger 追踪全部 project 的处理完成状态，全部结束后输出日志
        final int totalProjectCount = filteredRequests.size();
        // Counts finished projects so the final log fires once all have reported, via either
        // callback path.
        final AtomicInteger completedProjectCount = new AtomicInteger(0);
        final Runnable onProjectFlowComplete = () -> {
            // >= rather than == so extra completions after the total still do not leave it
            // unlogged, though they may log again.
            if (completedProjectCount.incrementAndGet() >= totalProjectCount) {
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.i(TAG, "离线资源请求列表所有 project 拉取完毕，"
                            + "executeAsyncInternal: all " + totalProjectCount + " projects done");
                }
            }
        };

        for (ProjectFetchRequest request : filteredRequests) {
            fetchAndProcess(request, onProjectFlowComplete);
        }
    }

    /**
     * 拉取单个 project JSON 并处理下载流程。
     *
     * <p>拉取成功：触发 {@link OnProjectFetchedListener}，needDownload=true 时在 workerExecutor 上执行
     * 清理 temp → diff → 下载资源文件流程。</p>
     * <p>拉取失败：标记 jsonUrl 关联的 pageUrls 为 fallback。</p>
     *
     * @param projectRequest 项目拉取请求
     * @param onComplete     项目级流程最终完成回调（含拉取失败、无需下载、无有效文件等所有终止场景）
     */
    private void fetchAndProcess(ProjectFetchRequest projectRequest, Runnable onComplete) {
        mFetcher.fetchAsync(projectRequest, new IOfflineResourceFetcher.FetchCallback() {
            @Override
            public void onSuccess(ProjectFetchRequest req, OfflineResourceData data) {
                try {
                    if (OfflineResourceLog.isDebug()) {
                        OfflineResourceLog.d(TAG, "离线资源 project 拉取成功，fetch success, cdnPrefix="
                                + data.getCdnPrefix() + ", fileCount=" + data.getFileListOrEmpty().size()
                                + ", needDownload=" + req.isNeedDownload());
                    }

                    // 通知监听器项目 JSON 已拉取成功
                    if (mOnProjectFetchedListener != null) {
                        // The listener is called for every successful fetch, including
                        // needDownload=false requests that skip throttling.
                        mOnProjectFetchedListener.onProjectFetched(req.getJsonUrl(), data);
                    }

                    // Only needDownload=true requests were marked as fetching in
                    // applyThrottleControl, so only they are completed here.
                    if (req.isNeedDownload()) {
                        // 记录拉取完成时间（仅 needDownload=true 时）
                        mThrottleController.markFetchComplete(req.getJsonUrl());

                        // 提交到 workerExecutor 执行资源下载
                        mWorkerExecutor.execute(() -> processSingleProject(data, onComplete));
                    } else {
                        // 不需要下载资源文件
                        onComplete.run();
                    }
                } catch (Exception e) {
                    OfflineResourceLog.e(TAG, "fetchAndProcess onSuccess: unexpected error, jsonUrl="
                            + req.getJsonUrl(), e);
                    // Any exception before the download is scheduled still completes the project
                    // so the counter can reach the total.
                    onComplete.run();
                }
            }

            @Override
            public void onFailure(ProjectFetchRequest req, String error) {
                try {
                    OfflineResourceLog.e(TAG, "离线资源 project 拉取失败，fetch failed, jsonUrl="
                            + req.getJsonUrl() + ", error=" + error);

                    // Mirrors the success path: only needDownload=true URLs hold a fetching flag
                    // to release.
                    if (req.isNeedDownload()) {
                        // 拉取失败时也需清除 isFetching 状态，避免永久锁死
                        mThrottleController.markFetchFailed(req.getJsonUrl());
                    }

                    // The inner try keeps a fallback-marking failure from skipping the outer error
                    // log path; onComplete runs in finally regardless.
                    try {
                        // jsonUrl 拉取失败 → 根据 offlineUrlMap 查找关联的 pageUrl(显示页面 url，不是 json url)
                        // → markUrlAsFallback
                        List<String> affectedPageUrls = findPageUrlsForJsonUrl(req.getJsonUrl());
                        for (String pageUrl : affectedPageUrls) {
                            markUrlAsFallback(pageUrl);
                        }
                    } catch (Exception e) {
                        OfflineResourceLog.w(TAG, "fetchAndProcess onFailure: mark fallback failed, "
                                + "jsonUrl=" + req.getJsonUrl() + ", err=" + e.getMessage());
                    }
                } catch (Exception e) {
                    OfflineResourceLog.e(TAG, "fetchAndProcess onFailure: unexpected error, "
                            + "jsonUrl=" + req.getJsonUrl(), e);
                } finally {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * 将页面级拉取请求（PageFetchRequest）转换为项目级拉取请求（ProjectFetchRequest），
     * 并按 jsonUrl 合并去重。
     *
     * <p>同一 jsonUrl 下的多个 Page 请求被合并为一个
     * ProjectFetchRequest，且需要下载资源文件的标记取并集。</p>
     *
     * @param pageRequests 页面级拉取请求列表
     * @return 合并去重后的项目级拉取请求列表
     */
    private List<ProjectFetchRequest> toProjectRequests(List<PageFetchRequest> pageRequests) {
        // 按 jsonUrl 合并：同一 jsonUrl 的多个 Page 请求合并为一个 Project 请求，
        // needDownload 取并集（任一 Page 需要下载资源，则该 Project 需要下载）
        Map<String, ProjectFetchRequest> projectRequestMap = new HashMap<>();
        for (PageFetchRequest pageRequest : pageRequests) {
            // Page URLs are looked up exactly as given; one missing from the map produces no
            // project request.
            String jsonUrl = mOfflineUrlMap.get(pageRequest.getPageUrl());

            if (jsonUrl == null || jsonUrl.isEmpty()) {
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.w(TAG, "toProjectRequests: no jsonUrl for pageUrl="
                            + pageRequest.getPageUrl() + ", skip");
                }
                continue;
            }

            ProjectFetchRequest fetchReq = projectRequestMap.get(jsonUrl);
            // Example: pages A(false) and B(true) on the same jsonUrl yield one request with
            // needDownload=true in either order; a later false never downgrades a true.
            if (fetchReq == null || (!fetchReq.isNeedDownload() && pageRequest.isNeedDownload())) {
                // 首次出现，或已有请求不需要下载但新请求需要下载，则更新
                fetchReq = new ProjectFetchRequest(jsonUrl, pageRequest.isNeedDownload());
                projectRequestMap.put(jsonUrl, fetchReq);
            }
        }
        // HashMap order, so projects are not processed in input order.
        return new ArrayList<>(projectRequestMap.values());
    }

    /**
     * 对项目级请求列表执行拉取频率控制过滤。
     *
     * <p>批量检查所有 needDownload=true 的 project 的 jsonUrl 状态，通过
     * {@link FetchThrottleController} 过滤：
     * <ul>
     *   <li>forceUpdate=true：跳过频率控制，仅排除正在拉取的 URL</li>
     *   <li>forceUpdate=false：排除正在拉取 + 拉取间隔内的 URL</li>
     * </ul>
     * 通过过滤的 jsonUrl 立即标记为拉取中状态（markFetchStart）。</p>
     *
     * <p><b>注意</b>：两个参数的区别在于要不要忽略拉取频率控制（拉取间隔）：</p>
     * <ul>
     *   <li>{@code forceUpdate} — 跳过拉取频率控制：
     *       <ul>
     *         <li>{@code true}：忽略拉取间隔，强制拉取最新的 json 配置文件</li>
     *         <li>{@code false}：尊重拉取间隔，间隔内跳过拉取</li>
     *       </ul>
     *   </li>
     *   <li>{@code needDownload} — 是否下载资源文件：
     *       <ul>
     *         <li>{@code true}：经过频率控制过滤的 json 继续下载资源文件</li>
     *         <li>{@code false}：只拉取 json 配置文件，不下载资源文件</li>
     *       </ul>
     *   </li>
     * </ul>
     *
     * <p><b>重要</b>：needDownload=false 的请求始终通过拉取频率控制过滤，对应的 json 每次都会拉取，
     * 也不会被标记为拉取中状态。</p>
     *
     *
     * @param projectRequests 待过滤的项目级请求列表
     * @param forceUpdate     是否跳过拉取频率控制
     * @return 通过过滤的项目级请求列表
     */
    private List<ProjectFetchRequest> applyThrottleControl(List<ProjectFetchRequest> projectRequests,
                                                           boolean forceUpdate) {
        // 收集所有需要拉取的 jsonUrl 进行频率过滤
        List<String> jsonUrls = new ArrayList<>();
        for (ProjectFetchRequest r : projectRequests) {
            // needDownload=false 的 jsonUrl 不做拉取频率控制
            if (r.isNeedDownload()) {
                jsonUrls.add(r.getJsonUrl());
            }
        }

        // 频率控制过滤：仅对 needDownload=true 的项目参与频率控制
        Set<String> allowedFetchUrls = Collections.emptySet();
        if (!jsonUrls.isEmpty()) {
            List<String> filteredUrls = mThrottleController.filterUrlsToFetch(jsonUrls, forceUpdate);
            if (!filteredUrls.isEmpty()) {
                // 立即标记为正在拉取中（仅 needDownload=true 的项目）
                mThrottleController.markFetchStart(filteredUrls);
                allowedFetchUrls = new HashSet<>(filteredUrls);
            }
        }

        // 最终列表：
        // - needDownload=false 的请求始终通过
        // - needDownload=true 的请求仅在频率控制允许时通过
        List<ProjectFetchRequest> result = new ArrayList<>();
        for (ProjectFetchRequest r : projectRequests) {
            // needDownload=false requests bypass throttling entirely and are fetched on every
            // call.
            if (!r.isNeedDownload() || allowedFetchUrls.contains(r.getJsonUrl())) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * 处理单个远端项目的资源文件下载流程。
     *
     * <p>处理步骤：</p>
     * <ol>
     *   <li>清理 temp 文件（cleanupTempFiles）</li>
     *   <li>diff 新旧文件列表，删除不再使用的旧文件（diffAndDeleteObsoleteFiles）</li>
     *   <li>逐文件异步下载到本地</li>
     *   <li>下载成功的 URL 加入 cachedUrls</li>
     * </ol>
     *
     * <p>由 {@link #fetchAndProcess(ProjectFetchRequest, Runnable)} 在拉取成功后调度到 {@link #mWorkerExecutor}
     * 上执行。</p>
     *
     * <p>同步准备工作（temp 清理、diff 删除）在 worker 线程执行，具体文件下载由
     * {@link IOfflineResourceDownloader} 异步调度。</p>
     *
     * @param data       拉取成功的资源数据
     * @param onComplete 项目级流程完成回调，只会被调用一次
     */
    private void processSingleProject(OfflineResourceData data, Runnable onComplete) {
        // 保证 onComplete 只被调用一次，防止重复触发
        AtomicBoolean completed = new AtomicBoolean(false);
        // The guard is needed because an exception after some downloads were scheduled can
        // complete the project via the outer catch while file callbacks later reach the total too.
        Runnable safeOnComplete = () -> {
            if (completed.compareAndSet(false, true)) {
                onComplete.run();
            }
        };
        try {
            String projectId = data.getCdnPrefix();
            // cdnPrefix serves as the project id for storage cleanup and diffing.
            if (projectId == null || projectId.isEmpty()) {
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.w(TAG, "离线资源 project cdnPrefix 为空，放弃，"
                            + "processSingleProject: invalid cdnPrefix, skip");
                }
                safeOnComplete.run();
                return;
            }

            List<OfflineResourceData.OfflineFile> fileList = data.getFileListOrEmpty();
            if (fileList.isEmpty()) {
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.w(TAG, "离线资源 project 中资源列表为空，放弃，"
                            + "processSingleProject: empty fileList for " + projectId + ", skip");
                }
                safeOnComplete.run();
                return;
            }

            // Step 1: 清理 temp 文件
            int cleanedTempCount = mStorage.cleanupTempFiles(projectId);
            if (cleanedTempCount > 0 && OfflineResourceLog.isDebug()) {
                OfflineResourceLog.i(TAG, "离线资源 project 删除本地 temp 文件，processSingleProject: "
                        + "cleaned " + cleanedTempCount + " temp files for " + projectId);
            }

            // Step 2: diff 新旧文件列表，删除不再使用的旧文件
            // 构建新文件全路径集合
            List<String> newFilePaths = new ArrayList<>(fileList.size());
            // Files whose path resolves to null are left out of the keep set, so diffing may
            // delete their existing copies.
            for (OfflineResourceData.OfflineFile file : fileList) {
                String filePath = file.getFilePath(mRootDir);
                if (filePath != null) {
                    newFilePaths.add(filePath);
                }
            }
            // Deletion happens before downloads start, so obsolete files are gone even if every
            // download later fails.
            int deletedOldCount = mStorage.diffAndDeleteObsoleteFiles(projectId, newFilePaths);
            if (deletedOldCount > 0 && OfflineResourceLog.isDebug()) {
                OfflineResourceLog.i(TAG, "离线资源 project diff 后删除本地文件，processSingleProject: "
                        + "deleted " + deletedOldCount + " obsolete files for " + projectId);
            }

            // Step 3: 逐文件异步下载（全部下载完成后调用 safeOnComplete 结束当前 project）
            final int totalFileCount = fileList.size();
            final AtomicInteger completedFileCount = new AtomicInteger(0);
            final AtomicInteger successCount = new AtomicInteger(0);
            final AtomicInteger failCount = new AtomicInteger(0);
            for (OfflineResourceData.OfflineFile file : fileList) {
                String url = file.getUrl();
                if (url == null || url.isEmpty()) {
                    if (OfflineResourceLog.isDebug()) {
                        OfflineResourceLog.w(TAG, "离线资源 project 资源文件下载链接不合法，放弃，"
                                + "processSingleProject: invalid file url, skip");
                    }
                    // Skipped entries still count toward completion; if all URLs are invalid the
                    // last one finishes the project.
                    if (completedFileCount.incrementAndGet() >= totalFileCount) {
                        safeOnComplete.run();
                    }
                    continue;
                }

                mDownloader.downloadAsync(file, mRootDir, new IOfflineResourceDownloader.DownloadCallback() {
                    @Override
                    public void onFileCompleted(String downloadUrl,
                                                IOfflineResourceDownloader.DownloadResult result) {
                        try {
                            if (result.success) {
                                successCount.incrementAndGet();
                                // 仅非跳过（真实下载）的文件才标记为活跃 URL
                                if (!result.skipped) {
                                    mCachedUrls.add(downloadUrl);
                                }
                            } else {
                                failCount.incrementAndGet();
                                if (OfflineResourceLog.isDebug()) {
                                    OfflineResourceLog.w(TAG, "离线资源 project 资源文件下载失败，"
                                            + "processSingleProject: download failed, url=" + downloadUrl
                                            + ", error=" + result.errorMsg);
                                }
                                // 下载失败的资源 URL → 规范化后加入重试队列
                                markUrlAsFallback(downloadUrl);
                            }
                            if (completedFileCount.incrementAndGet() >= totalFileCount) {
                                if (OfflineResourceLog.isDebug()) {
                                    OfflineResourceLog.i(TAG, "离线资源 project 资源文件列表下载结束，"
                                            + "processSingleProject: all files done for " + projectId
                                            + ", success=" + successCount.get() + ", fail=" + failCount.get());
                                }
                                safeOnComplete.run();
                            }
                        } catch (Exception e) {
                            OfflineResourceLog.e(TAG, "processSingleProject onFileCompleted: "
                                    + "unexpected error, url=" + downloadUrl, e);
                            // The count still advances on a callback exception so the project can
                            // finish.
                            if (completedFileCount.incrementAndGet() >= totalFileCount) {
                                safeOnComplete.run();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            OfflineResourceLog.e(TAG, "processSingleProject: unexpected error, "
                    + "cdnPrefix=" + data.getCdnPrefix(), e);
            safeOnComplete.run();
        }
    }

    /**
     * 标记 URL 为 fallback（无网直链）。
     *
     * <p>将 URL 规范化后添加至
     * {@link ErrorTriggeredRetryQueue}。</p>
     *
     * <p>本方法内部任何异常（URL 规范化失败、单例获取失败等）均静默捕获，
     * 不向外抛出，不影响业务主流程。</p>
     *
     * @param url 需要标记为 fallback 的 URL（原始或已规范化的都可以，内部会统一规范化）
     * @see FallbackUrlNormalizer#normalize(String) 内部调用的 URL 规范化方法
     * @see ErrorTriggeredRetryQueue#addPendingRetry(String) 同场景重试入口
     */
    private void markUrlAsFallback(String url) {
        try {
            String normalizedUrl = FallbackUrlNormalizer.normalize(url);
            // Nothing is queued when normalization yields null or empty.
            if (normalizedUrl == null || normalizedUrl.isEmpty()) {
                return;
            }
            ErrorTriggeredRetryQueue.getInstance().addPendingRetry(normalizedUrl);
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "markUrlAsFallback: registered, raw=" + url
                        + ", normalized=" + normalizedUrl);
            }
        } catch (Exception e) {
            OfflineResourceLog.w(TAG, "markUrlAsFallback: failed silently, raw="
                    + url + ", err=" + e.getMessage());
        }
    }

    /**
     * 根据 jsonUrl 查找 offlineUrlMap 中所有映射到该 jsonUrl 的页面 URL。
     *
     * <p>当 jsonUrl 拉取失败时，需要将其关联的所有页面 URL 标记为 fallback。</p>
     *
     * <p>本方法内部任何异常均静默捕获，
     * 返回空列表，不影响主流程。</p>
     */
    private List<String> findPageUrlsForJsonUrl(String jsonUrl) {
        try {
            // jsonUrl must be non-null here; a null would throw and be caught, returning an empty
            // list.
            if (jsonUrl.isEmpty() || mOfflineUrlMap.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> pageUrls = new ArrayList<>();
            // Linear scan over the whole map, since it is keyed by page URL rather than jsonUrl.
            for (Map.Entry<String, String> entry : mOfflineUrlMap.entrySet()) {
                if (jsonUrl.equals(entry.getValue())) {
                    pageUrls.add(entry.getKey());
                }
            }
            return pageUrls;
        } catch (Exception e) {
            OfflineResourceLog.w(TAG, "findPageUrlsForJsonUrl: failed silently, jsonUrl=" + jsonUrl
                    + ", err=" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 项目 JSON 配置文件拉取成功后的回调接口。
     */
    public interface OnProjectFetchedListener {
        /**
         * 项目 JSON 配置文件拉取成功后回调。
         *
         * @param jsonUrl 项目 JSON 配置文件 URL
         * @param data    拉取成功的离线资源数据
         */
        void onProjectFetched(String jsonUrl, OfflineResourceData data);
    }
}
