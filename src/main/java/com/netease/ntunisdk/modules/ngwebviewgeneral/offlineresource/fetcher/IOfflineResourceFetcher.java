package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.fetcher;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.ProjectFetchRequest;

/**
 * 离线资源信息获取接口
 *
 * 设计要点：
 * 1. 同步/异步双支持：fetchSync 阻塞当前线程，fetchAsync 通过回调返回结果
 * 2. 只负责根据 offlineResourceJsonUrl 拉取 JSON 并解析
 * 3. 单一职责：只负责网络拉取与解析
 * 4. 异常收口：网络/解析异常都在内部捕获并返回 null
 */
public interface IOfflineResourceFetcher {

    /**
     * 同步拉取线上离线资源描述
     *
     * 行为：阻塞当前线程，拉取并解析 JSON
     *
     * @param offlineResourceJsonUrl 离线资源 JSON 的地址（由 ProjectFetchRequest 提供）
     * @return 解析成功返回 {@link OfflineResourceData}，网络失败/解析失败/URL 为空返回 null
     */
    OfflineResourceData fetchSync(String offlineResourceJsonUrl);

    /**
     * 异步拉取线上离线资源描述
     *
     * 行为：不阻塞调用线程，通过回调返回结果
     *
     * @param request 项目拉取请求，携带了 offlineResourceJsonUrl
     * @param callback 结果回调，成功/失败均回调
     */
    void fetchAsync(ProjectFetchRequest request, FetchCallback callback);

    /**
     * 异步拉取结果回调
     */
    interface FetchCallback {
        /**
         * 拉取成功并解析成功
         *
         * @param request 原始请求
         * @param data 解析后的数据
         */
        void onSuccess(ProjectFetchRequest request, OfflineResourceData data);

        /**
         * 拉取失败或解析失败
         *
         * @param request 原始请求
         * @param message 失败描述
         */
        void onFailure(ProjectFetchRequest request, String message);
    }
}
