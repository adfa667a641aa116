package com.netease.download.listener;

import org.json.JSONObject;

/**
 * Receives the download manager's reports. Both are called on a download thread.
 */
public interface DownloadListener {
    /**
     * Progress of one file: downloadid, projectid, targeturl, filepath, downloaded and total
     * bytes (total is -1 while unknown).
     */
    void onProgress(JSONObject progressData);

    /**
     * End of one file: the progress keys plus code (0 on success) and msg; a file asked for
     * without a filepath is kept in memory and handed over as the byte[] under "filebytes".
     */
    void onFinish(JSONObject fileData);
}
