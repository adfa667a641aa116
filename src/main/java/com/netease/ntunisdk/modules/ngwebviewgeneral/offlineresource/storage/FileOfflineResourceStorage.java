/*
 * Keeps each offline resource as a plain file whose location OfflineResourcePathUtil derives from
 * the URL, under one root folder resolved once at construction. The read calls map a URL to that
 * file. saveFromStream writes a download beside its target with a temp suffix, checks its size and
 * MD5, and only then renames it into place, so the target name never holds a partial file. The two
 * cleanup calls walk a project's folder recursively through files, delete leftover temp files or
 * anything not on a keep list, and count what they removed.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage;

import android.content.Context;
import android.os.Handler;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ITaskExecutor;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.util.OfflineResourcePathUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Offline resources as files under the process's offline-resource folder, at the URL's path
 * without its protocol. A download is written to "name.temp" and renamed once it is whole.
 */
public class FileOfflineResourceStorage implements IOfflineResourceStorage {
    private static final String TAG = "FileOfflineResourceStorage";
    private static final String TEMP_SUFFIX = ".temp";

    private final File mRootDir;

    public FileOfflineResourceStorage(Context context, ITaskExecutor workerExecutor, Handler mainHandler) {
        mRootDir = OfflineResourcePathUtil.getOfflineResourceRootDir(context);
    }

    private File fileOf(String url) {
        return OfflineResourcePathUtil.urlToLocalFile(mRootDir, url);
    }

    @Override
    public boolean exists(String url) {
        // Uses isFile, so a directory at that path counts as missing.
        return fileOf(url).isFile();
    }

    @Override
    public InputStream getInputStream(String url) {
        // A missing or unreadable file yields null rather than an exception; the caller owns the
        // returned stream and must close it.
        try {
            return new FileInputStream(fileOf(url));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getMimeType(String url) {
        return OfflineResourcePathUtil.getMimeType(url);
    }

    @Override
    public boolean saveFromStream(InputStream in, File target, String md5, long maxSize) {
        // The temp file sits beside the target, so the final renameTo stays within one folder.
        File temp = new File(target.getPath() + TEMP_SUFFIX);
        try {
            File dir = target.getParentFile();
            // Creates missing parent folders and fails only when they can't be made.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            long size = 0;
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int n;
                // The limit is checked before each write, so an oversize download stops at the
                // first chunk that crosses it. With maxSize 10000 and 8192-byte reads, size
                // reaches 16384 on the second read, and the method throws before writing that
                // chunk.
                while ((n = in.read(buf)) > 0) {
                    size += n;
                    if (size > maxSize) {
                        throw new Exception("larger than " + maxSize);
                    }
                    out.write(buf, 0, n);
                }
            }
            // A null or empty md5 skips the check; the comparison ignores case, so upper- and
            // lower-case hex both match.
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(OfflineResourcePathUtil.calculateMd5(temp))) {
                throw new Exception("md5 mismatch");
            }
            return temp.renameTo(target);
        } catch (Exception e) {
            OfflineResourceLog.e(TAG, "saveFromStream " + target + ": " + e.getMessage());
            // Any failure, including an oversize stream or a wrong MD5, removes the temp file so
            // nothing partial is left behind.
            temp.delete();
            return false;
        }
    }

    @Override
    public int cleanupTempFiles(String projectId) {
        int count = 0;
        // Walks every file below the project's folder, not just its top level, and counts only
        // deletions that succeeded.
        for (File f : files(OfflineResourcePathUtil.cdnPrefixToLocalDir(mRootDir, projectId))) {
            if (f.getName().endsWith(TEMP_SUFFIX) && f.delete()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int diffAndDeleteObsoleteFiles(String projectId, List<String> keepPaths) {
        Set<String> keep = new HashSet<>(keepPaths);
        int count = 0;
        for (File f : files(OfflineResourcePathUtil.cdnPrefixToLocalDir(mRootDir, projectId))) {
            // Entries are compared with each file's absolute path, so keepPaths must hold absolute
            // paths; temp files not listed are deleted too.
            if (!keep.contains(f.getAbsolutePath()) && f.delete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects files depth-first and never returns the folders themselves, so cleanup leaves the
     * folder tree in place. A null or unlistable folder gives an empty list.
     */
    private static List<File> files(File dir) {
        List<File> out = new java.util.ArrayList<>();
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    out.addAll(files(child));
                } else {
                    out.add(child);
                }
            }
        }
        return out;
    }
}
