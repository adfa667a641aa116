/*
 * Writes zip archives from files on disk and removes the sources afterward. zipFilesFromFilter and
 * zipFromDir both scan a directory with fileFilter, which also deletes files older than the
 * configured expire days. They then hand the surviving paths to zipFromFilePath, which writes each
 * file (or, through compress, each subdirectory) into one archive and deletes the sources only on
 * success. zipFromDir then also tries to remove the scanned directory. Outcomes are returned as
 * SUCCESS, FAIL or UNKNOWN and counted in CheckResult.
 */
package com.netease.rum.zip;

import android.text.TextUtils;

import com.netease.rum.check.CheckResult;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 这是压缩处理类
 *
 */
public class ZipBase {

    /**
     * Copy buffer size for zipFromFilePath; compress uses its own 2048-byte buffer.
     */
    private static final int BUFF_SIZE = 1024;

    /**
     * UNKNOWN means bad arguments or nothing to zip, FAIL means an exception stopped writing, and
     * SUCCESS means every path was handled; INIT is only passed to CheckResult.
     */
    public static final int UNKNOWN = -2;
    public static final int INIT = 1;
    public static final int FAIL = -1;
    public static final int SUCCESS = 0;

    /**
     * Returns absolute paths of entries in dirPath that should be zipped and deletes expired
     * candidates along the way; an empty dirPath, or a path that list() cannot read, yields an
     * empty list.
     */
    public ArrayList<String> fileFilter(final String dirPath, final boolean zipAllDirFiles, final String fileNameContainTag, final String fileStyle) {
        LogUtil.i("RUM", "ZipBase [fileFilter] start");
        LogUtil.i("RUM", "ZipBase [fileFilter] dirPath=" + dirPath + ", fileNameContainTag=" + fileNameContainTag);
        final ArrayList<String> fileList = new ArrayList<String>();
        if (TextUtils.isEmpty(dirPath)) {
            LogUtil.i("RUM", "ZipBase [fileFilter] param error");
            return fileList;
        }
        File srcDir = new File(dirPath);
        // The array list() returns is discarded; accepted paths are gathered into fileList as a
        // side effect, so accept's return value matters only to list() itself.
        srcDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                LogUtil.i("RUM", "ZipBase [fileFilter] fileName = " + filename);
                try {
                    File file = new File(dir.getAbsolutePath() + File.separator + filename);
                    LogUtil.i("RUM", "ZipBase [fileFilter] file = " + file.getAbsolutePath() + ", fileStyle=" + fileStyle + ", fileNameContainTag=" + fileNameContainTag);
                    // In whole-directory mode every entry, subdirectories included, is a
                    // candidate; otherwise the name must end in fileStyle and contain
                    // fileNameContainTag.
                    if (zipAllDirFiles) {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                        long modifiedTime = file.lastModified();
                        long currTime = System.currentTimeMillis();
                        // Integer division gives whole elapsed days: a file changed 3.5 days ago
                        // (302,400,000 ms) yields 3, and with an expire of 3 it is kept, because
                        // only a strictly larger count deletes it.
                        long time1 = (currTime - modifiedTime) / 1000 / 60 / 60 / 24;
                        LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = " + modifiedTime + ", currentTimeMillis=" + currTime + ", day=" + time1);
                        if (time1 > ConfigProxy.getInstance().getConfigData().getExpire()) {
                            LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
                            // Expired candidates are removed here, during the scan, so they never
                            // reach the archive.
                            file.delete();
                        } else {
                            fileList.add(file.getAbsolutePath());
                            return true;
                        }
                    } else if (filename.endsWith(fileStyle) && filename.contains(fileNameContainTag)) {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                        long modifiedTime = file.lastModified();
                        long currTime = System.currentTimeMillis();
                        long time1 = (currTime - modifiedTime) / 1000 / 60 / 60 / 24;
                        LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = " + modifiedTime + ", currentTimeMillis=" + currTime + ", day=" + time1);
                        if (time1 > ConfigProxy.getInstance().getConfigData().getExpire()) {
                            LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
                            file.delete();
                        } else {
                            fileList.add(file.getAbsolutePath());
                            return true;
                        }
                    } else {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 不需要上压缩");

                    }
                } catch (Exception e) {
                    // An error on one name skips only that entry; the scan goes on with the rest.
                    LogUtil.i("RUM", "ZipBase [fileFilter] Exception =" + e.toString());
                    e.printStackTrace();
                }
                return false;
            }
        });

        LogUtil.i("RUM", "ZipBase [filter] 需要压缩 , fileList=" + fileList.toString());
        return fileList;
    }

    /**
     *
     * 作用：根据文件名筛选需要压缩的文件.文件名包含fileNameContainTag且以fileStyle结尾的文件需要压缩
     *
     * 参数：dirPath表示需要压缩的文件的所在目录路径.
     * 参数：fileNameContainTag表示如果文件名包含该字符串，则该文件需要压缩.
     * 返回值：压缩结果返回0代表成功，返回-1代表失败、返回-2代表未知
     */
    public int zipFilesFromFilter(final String dirPath, String fileNameContainTag, String zipName, String fileStyle) {
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] start");
        CheckResult.getInstance().setZipModuleCheckCore(ZipBase.INIT);
        // Tag and zip name must be non-empty; fileStyle is not checked here.
        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileNameContainTag) || TextUtils.isEmpty(zipName)) {
            LogUtil.w("RUM", "ZipBase [zipFilesFromFilter] param error");
            return UNKNOWN;
        }

        int result = UNKNOWN;
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] dirPath=" + dirPath + ", fileNameContainTag=" + fileNameContainTag + ", zipName=" + zipName + ", fileStyle=" + fileStyle);

        ArrayList<String> fileList = fileFilter(dirPath, false, fileNameContainTag, fileStyle);
        // When no file matched, no archive is created and UNKNOWN is returned.
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] fileList=" + fileList.toString());
            result = zipFromFilePath(fileList, zipName);
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result11=" + result);
        }

        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result=" + result + ", zipName=" + zipName);
        return result;
    }

    /**
     *批量压缩文件
     *
     * @param fileList 要压缩的文件名称集合，可带路径。如/sdcard/crash/crash1.txt
     * @param zipName 生成的压缩包名称。如log.zip
     */
    public int zipFromFilePath(final ArrayList<String> fileList, String zipName) {
        // Every path in fileList goes into the single archive at zipName, and the listed sources
        // are deleted only if the whole write succeeds.
        LogUtil.i("RUM", "ZipBase [zipFromFilePath] start");
        if (fileList == null || fileList.size() < 0 || TextUtils.isEmpty(zipName)) {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] param error");
            return UNKNOWN;
        }
        ZipOutputStream zos = null;
        BufferedInputStream bis = null;
        int result = FAIL;
        try {
            byte[] buf = new byte[BUFF_SIZE];
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipName);
            File zipFile = new File(zipName);
            // The parent directory is created first so the output stream can open a file inside
            // it.
            if (!zipFile.getParentFile().exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] 创建父目录=" + zipName);
                zipFile.getParentFile().mkdirs();
            }
            if (!zipFile.exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipName);
                zipFile.createNewFile();
            }
            // Opening the stream truncates any existing file at zipName, so the archive holds only
            // this call's entries.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            for (int i = 0; i < fileList.size(); i++) {
                // Missing paths are skipped without failing the archive; directories go through
                // compress under their base name.
                File file = new File(fileList.get(i));
                if (!file.exists()) {
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + fileList.get(i) + " is not exist");
                    continue;
                }
                if (!file.isFile()) {
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + file.getAbsolutePath() + " is a directory");
                    String fileName = fileList.get(i).substring(fileList.get(i).lastIndexOf(File.separator) + 1);
                    // 压缩目录 zos, 目录下的文件
                    ZipBase.compress(file, zos, fileName, true);
                    continue;
                }
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + file.getAbsolutePath() + "  size:" + file.length() + ", file contents=" + Util.file2Str(file.getParentFile().getAbsolutePath(), file.getName()));
                // bis is closed after each file is written; finally closes it only if an
                // exception interrupted the copy.
                bis = new BufferedInputStream(new FileInputStream(new File(fileList.get(i))), BUFF_SIZE);

                // Entries are named by base name only, so two paths ending in the same name make
                // putNextEntry throw a duplicate-entry ZipException and the result stays FAIL.
                ZipEntry entry = new ZipEntry(fileList.get(i).substring(fileList.get(i).lastIndexOf(File.separator) + 1));
                // putNextEntry also closes the previous entry, so no closeEntry is needed between
                // files.
                zos.putNextEntry(entry);
                int count;
                while ((count = bis.read(buf, 0, BUFF_SIZE)) != -1) {
                    zos.write(buf, 0, count);
                }
                bis.close();
                bis = null;
            }
            // This line is reached only after every path was handled; any exception skips it and
            // leaves FAIL.
            result = SUCCESS;
        } catch (Exception e) {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] Exception=" + e);
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (zos != null) {
                    // Closing zos finishes the archive, including its central directory, so the
                    // file is a complete zip only after this runs.
                    zos.close();
                }
            } catch (IOException ex) {
                LogUtil.w("RUM", "ZipBase [zipFromFilePath] IOException=" + ex);
                ex.printStackTrace();
            }
        }

        // Sources are deleted only after success; a failed run leaves every one of them in place.
        if (result == SUCCESS) {
            CheckResult.getInstance().addZipModuleSucCount();
            // Each listed path that still exists is deleted; File.delete removes a directory only
            // if it is empty.
            for (int i = 0; i < fileList.size(); i++) {
                File file = new File(fileList.get(i));
                if (!file.exists()) {
                    continue;
                }
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] file =" + file.getAbsolutePath() + ", 压缩成功，删除该文件");
                file.delete();
            }
        } else {
            CheckResult.getInstance().addZipModuleFailCount();
        }

        LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipName =" + zipName + ", result = " + result);
        return result;
    }

    /**
     * Zips every unexpired entry of dirPath into zipName and, on success, tries to delete dirPath
     * itself; it returns UNKNOWN for empty arguments or when nothing is left to zip.
     */
    public int zipFromDir(String dirPath, String zipName) {
        LogUtil.i("RUM", "ZipBase [zipFromDir] start");
        CheckResult.getInstance().setZipModuleCheckCore(ZipBase.INIT);

        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(zipName)) {
            LogUtil.w("RUM", "ZipBase [zipFromDir] param error");
            return UNKNOWN;
        }

        int result = UNKNOWN;
        LogUtil.i("RUM", "ZipBase [zipFromDir] dirPath=" + dirPath + ", zipName=" + zipName);
        // This is whole-directory mode, where the null tag and style are never read.
        ArrayList<String> fileList = fileFilter(dirPath, true, null, null);
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFromDir] fileList=" + fileList.toString());
            result = zipFromFilePath(fileList, zipName);
            LogUtil.i("RUM", "ZipBase [zipFromDir] result11=" + result);
        }

        // The directory delete follows the zip; File.delete succeeds only once the directory's
        // contents are gone, and its outcome is merely logged.
        if (result == SUCCESS) {
            File dir = new File(dirPath);
            if (dir.exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromDir] 文件夹内文件压缩成功，删除文件夹=" + dir.delete());
            }
        }

        LogUtil.i("RUM", "ZipBase [zipFromDir] result=" + result + ", zipName=" + zipName);
        return result;
    }

    /**
     * A file becomes one entry named compresspath, while a directory is walked child by child.
     * With recursion, names extend compresspath: ctx holding a.txt and an empty sub gives
     * ctx/a.txt and ctx/sub/, since the separator is / on Android. Without recursion, children get
     * bare names and empty directories add nothing.
     */
    private static void compress(File f, ZipOutputStream zos, String compresspath, boolean recursion) throws Exception {
        LogUtil.i("RUM", "ZipBase [compress] start");
        byte[] buffer = new byte[1024 * 2];

        if (f.isFile()) {
            zos.putNextEntry(new ZipEntry(compresspath));
            FileInputStream fis = new FileInputStream(f);
            int count;
            while ((count = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, count);
            }
            zos.closeEntry();
            fis.close();
        } else {
            // listFiles returns null when the directory cannot be read, and that is treated like
            // an empty directory.
            File fList[] = f.listFiles();
            if (fList == null || fList.length == 0) {
                if (recursion) {
                    zos.putNextEntry(new ZipEntry(compresspath + File.separator));
                    zos.closeEntry();
                }

            } else {
                for (int i = 0, len = fList.length; i < len; i++) {
                    if (recursion) {
                        ZipBase.compress(fList[i], zos, compresspath + File.separator + fList[i].getName(), recursion);
                    } else {
                        ZipBase.compress(fList[i], zos, fList[i].getName(), recursion);
                    }
                }
            }
        }
    }

}
