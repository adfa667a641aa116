/*
 * Contract between serving cached pages and the offline downloader. URL lookups tell whether a
 * copy exists and open it with its MIME type, while the save and cleanup calls maintain a
 * project's files.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Where the offline copies of a project's resources are kept, one file per resource URL.
 */
public interface IOfflineResourceStorage {
    boolean exists(String url);

    /**
     * May return null when the copy can't be opened.
     */
    InputStream getInputStream(String url);

    String getMimeType(String url);

    /** Saves the stream to target if it is at most maxSize bytes and its MD5 is md5 (when given). */
    boolean saveFromStream(InputStream in, File target, String md5, long maxSize);

    /** Deletes the project's unfinished downloads; returns how many. */
    int cleanupTempFiles(String projectId);

    /** Deletes the project's files that are not in keepPaths; returns how many. */
    int diffAndDeleteObsoleteFiles(String projectId, List<String> keepPaths);
}
