/*
 * Static helpers for the RUM code: writing strings to files (overwriting, or appending
 * CRLF-terminated lines), reading a file back as one string, reading an integer or an asset file,
 * drawing a bounded random number, copying a file or directory tree with a head-and-tail size cap,
 * and filling the InitData singleton with device identifiers fetched through ModulesManager. The
 * helpers share no state beyond log output, and each opens and closes its own streams. They report
 * failure through a return value (false, empty string, null or a default) instead of throwing.
 * Callers pass the directory path and the file name separately to the writers and readers, and the
 * writers create missing directories before opening the file.
 */
package com.netease.rum.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.InitData;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONObject;

/**
 * 文件读写、随机数、设备信息等工具类
 */
public class Util {
    private static Util sUtil = null;
    private static final String TAG = "Util";
    
    /**
     * 单例模式
     */
    public static Util getInstance() {
        // Created on the first call and reused on every later call.
        if (sUtil == null) {
            sUtil = new Util();
        }
        return sUtil;
    }
    
    /**
     * Private so that instances come only from getInstance.
     */
    private Util() {
        
    }
    
    /**
     * 把字符串转成放到文件里指定目录的文件中
     * 
     * @param string
     * @param fileDirPath
     * @param fileName
     * @return true
     * @return false
     */
    public static boolean str2File(String string, String fileDirPath, String fileName) {
        // Replaces the whole file with the UTF-8 bytes of string, creating the directory tree and
        // the file when needed; returns false for an empty argument, an encoding failure or any
        // I/O exception.
        LogUtil.i("RUM", "CUtil [str2File] start");
        // TextUtils.isEmpty treats null and "" alike, so neither can be written and an empty file
        // cannot be produced this way.
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath)) {
            LogUtil.i("RUM", "CUtil [str2File] param error");
            return false;
        }
        LogUtil.i("RUM", "CUtil [str2File] start fileDirPath=" + fileDirPath + ", fileName=" + fileName);
        byte[] record = null;
        try {
            record = string.getBytes("UTF-8");
        } catch (Exception e) {
            LogUtil.i("RUM", "CUtil [str2File] Exception=" + e);
            return false;
        }
        BufferedOutputStream bos = null;
        try {
            try {
                File dirFile = new File(fileDirPath);
                if (!dirFile.exists()) {
                    // mkdirs creates every missing parent; its return value is not checked, and
                    // the exists test below decides instead.
                    dirFile.mkdirs();
                }
                if (dirFile.exists()) {
                    File mFile = new File(dirFile.getAbsolutePath(), fileName);
                    if (!mFile.exists()) {
                        mFile.delete();
                        mFile.createNewFile();
                    }
                    if (mFile.exists()) {
                        // Without the append flag the stream truncates an existing file, so
                        // earlier content is replaced.
                        FileOutputStream fos = new FileOutputStream(mFile);
                        bos = new BufferedOutputStream(fos);
                        bos.write(record);
                    } else {
                        // A directory or file that could not be created is only logged, and the
                        // method still reaches return true.
                        LogUtil.i("RUM", "CUtil [str2File] file does not exist");
                    }
                } else {
                    LogUtil.i("RUM", "CUtil [str2File] directory does not exist");
                }
            } finally {
                // Closing the buffered stream flushes its bytes to disk; an exception from close
                // is caught by the outer handler and makes the result false.
                if (bos != null) {
                    bos.close();
                }
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "CUtil [str2File] Exception=" + e);
            return false;
        }
        return true;
    }
    
    /**
     * Write data to file
     * 
     * @param string
     * @param fileDirPath
     * @param fileName
     * @param isNew Whether to overwrite the previous data
     * @return true
     * @return false
     */
    public static boolean str2File(String string, String fileDirPath, String fileName, boolean isNew) {
        // Writes string followed by a CRLF terminator; with isNew the old file is removed first,
        // otherwise the line is appended, so calls with "a" then "b" and isNew false leave
        // "a\r\nb\r\n".
        LogUtil.i("RUM", "Util [str2File] start");
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath)) {
            LogUtil.i("RUM", "Util [str2File] param error");
            return false;
        }
        LogUtil.i("RUM", "Util [str2File] start fileDirPath=" + fileDirPath + ", fileName=" + fileName + ", isNew="
                + isNew);
        BufferedWriter writer = null;
        try {
            
            File dir = new File(fileDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.exists()) {
                File file = new File(dir.getAbsolutePath(), fileName);
                if (file.exists() && isNew) {
                    file.delete();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                if (file.exists()) {
                    // Opened in append mode, which after the delete above writes to a fresh file;
                    // the writer encodes with the platform default charset, not the fixed UTF-8 of
                    // the three-argument overload.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,
                            true)));
                    writer.write(string + "\r\n");
                } else {
                    LogUtil.i("RUM", "Util [str2File] file does not exist");
                }
            } else {
                LogUtil.i("RUM", "Util [str2File] directory does not exist");
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "Util [str2File] Exception=" + e);
            return false;
        } finally {
            // flush and close run even after an exception; a failure here is only logged and does
            // not change the returned value.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    LogUtil.w("RUM", "Util [str2File] config=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 读取一个文档
     * 
     * @param fileDirPath
     * @param fileName
     */
    public static String file2Str(String fileDirPath, String fileName) {
        
        // Returns an empty string for missing arguments or a missing file, the content read so far
        // if reading fails, and null only when closing the streams throws.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath)) {
            LogUtil.i("RUM", "Util [file2Str] param error");
            return "";
        }
        
        File file = new File(fileDirPath, fileName);
        if (!file.exists()) {
            LogUtil.i("RUM", "Util [file2Str] file is not exists");
            return "";
        }

        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(new File(fileDirPath, fileName));
            // InputStreamReader without a charset decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // readLine strips each line terminator and nothing is put back, so a file written as
            // "a\r\nb\r\n" by the appending str2File reads back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            // 读取失败时返回已读到的内容
            e.printStackTrace();
            LogUtil.w("RUM", "Util [file2Str] Exception =" + e.toString());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogUtil.i("RUM", "Util [file2Str] Exception=" + e);
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Get random number
     */
    public static int createRandom(int n) {
        // Returns a value in [0, 10^n): n = 3 gives a bound of 1000 and a result from 0 to 999.
        LogUtil.i("RUM", "Util [createRandom] start");
        LogUtil.i("RUM", "Util [createRandom] n=" + n);
        int result = 0;
        try {
            Random ran = new Random();
            // n = 0 gives bound 1 and always 0; a negative n gives a fraction that intValue turns
            // into 0, which nextInt rejects, so the catch returns 0; for n above 9 the double
            // exceeds int range and intValue clamps it to Integer.MAX_VALUE.
            result = ran.nextInt(Double.valueOf(Math.pow(10, n)).intValue());//生成10的n次方内的随机数
        } catch (Exception e) {
            LogUtil.i("RUM", "Util [createRandom] Exception=" + e.toString());
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 读取文件
     */
    public static int readFile(String path, int defaultValue) {
        // Parses only the first line of the file at path as a base-10 integer; a missing file, an
        // empty file (readLine gives null) or text such as " 5" or "5.0" makes the parse throw,
        // and defaultValue is returned.
        LogUtil.i("RUM", "Util [readFile] start");
        int i = defaultValue;
        try {
            BufferedReader bufferedreader = new BufferedReader(new FileReader(path));
            String s1 = bufferedreader.readLine();
            i = Integer.parseInt(s1, 10);
            bufferedreader.close();
            LogUtil.i("RUM", "Util [readFile] i" + i);
            return i;
        } catch (Exception e) {
            LogUtil.w("RUM", "Util [readFile] Exception" + e.toString());
            e.printStackTrace();
        }
        return i;
    }
    
    /**
     * 从Asset读取文件
     * 
     * @param name
     */
    public static String getAssetFileContent(Context context, String name) {
        // Reads the asset named name into a string using the platform default charset; returns
        // null for a null context, an empty name or any exception.
        LogUtil.i("RUM", "Util [getAssetFile] start");
        String filecontent = null;
        if (context == null || TextUtils.isEmpty(name)) {
            LogUtil.w("RUM", "Util [getAssetFile] params error");
            return null;
        }
        try {
            InputStream in = context.getAssets().open(name);
            // The buffer is sized from available() and filled by one read call, so the result
            // holds what that single read returned.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            filecontent = new String(buffer);
        } catch (Exception e) {
            LogUtil.w("RUM", "Util [getAssetFile] Exception=" + e.toString());
            e.printStackTrace();
        }
        return filecontent;
    }
    
    /**
     * 获取基础数据（IMEI/IMSI/UDID/TransId）
     */
    public static void getUniqueData(Context context) {
        // Initialises ModulesManager with the context, asks its rum/deviceInfo extension for
        // device base info, and copies each key present in the JSON reply into the InitData
        // singleton.
        LogUtil.i(TAG, "Util [getUniqueData] start");
        if (context == null) {
            LogUtil.w(TAG, "Util [getUniqueData] context error");
            return;
        }
        
        ModulesManager.getInst().init(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "getDeviceBaseInfo");
            jsonObject.put("isNoAndroidId", false);

            String resultString = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
            LogUtil.i("TAG", "Util [getUniqueData] resultString=" + resultString);
            // A reply that is not a JSON object throws here and is only logged, so nothing is
            // stored.
            JSONObject result = new JSONObject(resultString);
            
            // Each field is set only when its key exists, so absent keys keep whatever InitData
            // held before, and a later exception leaves the fields already set in place.
            if (result.has("imei")) {
                InitData.getInstances().setmImei(result.optString("imei"));
            }

            if (result.has("imsi")) {
                InitData.getInstances().setmImsi(result.optString("imsi"));
            }

            if (result.has("udid")) {
                InitData.getInstances().setmUdid(result.optString("udid"));
            }

            if (result.has("transId")) {
                InitData.getInstances().setmTransid(result.optString("transId"));
            }

            if (result.has("unisdkDeviceId")) {
                InitData.getInstances().setmUnisdkDeviceId(result.optString("unisdkDeviceId"));
            }

            if (result.has("macAddress")) {
                InitData.getInstances().setmMacAddr(result.optString("macAddress"));
            }

            if (result.has("localIpAddress")) {
                InitData.getInstances().setmLocalIp(result.optString("localIpAddress"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("TAG", "Util [getUniqueData] Exception=" + e.toString());
        }
    }
    
    /**
     * 复制文件单个文件或某个目录
     * 
     * @param copyPath 拷贝后的文件位置
     * @param srcPath 当前文件源路径
     * @param bdeletefile copy后是否删除文件
     * @return true
     * @return false
     */
    public static boolean copy(String srcPath, String copyPath, boolean bdeletefile) {
        // A limit of 0 selects the default 6 MiB cap in the four-argument copy.
        return copy(srcPath, copyPath, 0, bdeletefile);
    }
    
    /**
     * 复制文件单个文件或某个目录
     * 
     * @param copyPath 拷贝后的文件位置
     * @param srcPath 当前文件源路径
     * @param limit_size 大小限制(源文件超过多大时，只复制一部分)默认为0时，为6M
     * @param bdeletefile copy后是否删除文件
     * @return true
     * @return false
     */
    public static boolean copy(String srcPath, String copyPath, long limit_size, boolean bdeletefile) {
        // A directory is copied recursively child by child. A file is copied whole, or cut down to
        // its head and tail when it is at least the size limit. With bdeletefile, each source file
        // is deleted after it copies successfully.
        boolean result = false;
        try {
            File file = new File(srcPath);
            LogUtil.i("RUM", "Util [copy] src file path = " + file.getAbsolutePath() + ", copyPath=" + copyPath);
            if (file.exists()) {
                if (file.isDirectory()) { // 文件目录
                    File[] files = file.listFiles();
                    // An empty directory leaves result false; otherwise result is that of the last
                    // child copied, so failures on earlier children are not reported.
                    for (int i = 0; i < files.length; i++) {
                        String src_dir = srcPath + File.separator + files[i].getName();
                        String copy_dir = copyPath + File.separator + files[i].getName();
                        File newFile = new File(copyPath);
                        if (!newFile.exists()) {
                            // mkdir creates only the last path level, so the parent of copyPath
                            // must already exist.
                            newFile.mkdir();
                        }
                        // 结果取最后一个文件的复制结果
                        result = copy(src_dir, copy_dir, limit_size, bdeletefile);
                    }
                } else if (file.isFile()) { // 单个文件
                    int size = 0;
                    byte[] buffer = new byte[1024];
                    File newFile = new File(copyPath);
                    if (!newFile.exists()) {
                        LogUtil.i("RUM", "Util [createNewFile] start, " + newFile.exists());
                        newFile.createNewFile();// 创建文件
                        LogUtil.i("RUM", "Util [createNewFile] finish, " + newFile.exists() + ", newFile=" + newFile.getAbsolutePath());
                    }
                    // copy文件
                    InputStream is = null;
                    RandomAccessFile mRandomFile = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        // 限定文件大小(多少M以上只取一部分)
                        long file_all_size = file.length(); // 文件大小
                        // The default cap is 6291456 bytes; a non-zero limit_size replaces it.
                        long file_limit_size = 1024 * 1024 * 6; // 文件限制的大小
                        if (limit_size != 0) {
                            file_limit_size = limit_size;
                        }
                        // With the default cap the head part is 1048576 bytes and the tail part
                        // 5242880 bytes, so the copy is about the cap in size.
                        long start_limit_size = file_limit_size / 6; // 从头部复制的大小
                        long end_limit_size = file_limit_size - start_limit_size; // 从尾部复制的大小

                        LogUtil.i("RUM", "Util [copy] file_all_size=" + file_all_size + ", file_limit_size=" + file_limit_size);
                        // A file exactly the cap in size takes the partial path: tail_position
                        // then equals start_limit_size, and head plus tail reassemble the whole
                        // file.
                        if (file_all_size < file_limit_size) {
                            LogUtil.i("RUM", "Util [copy] need to copy all file");
                            is = new FileInputStream(new File(srcPath));
                            fileOutputStream = new FileOutputStream(new File(copyPath));
                            while ((size = is.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, size);
                            }
                        } else {
                            LogUtil.i("RUM", "Util [copy] need to copy partial file");
                            // For a 10485760-byte file and the default cap, tail_position is
                            // 10485760 - 5242880 = 5242880, so bytes 1048576 to 5242879 are
                            // dropped.
                            long tail_position = file_all_size - end_limit_size; // 尾部开始读取的位置
                            LogUtil.i("RUM", "1111 start_limit_size=" + start_limit_size + ", end_limit_size=" + end_limit_size + ", file_limit_size=" +
                                                file_limit_size + ", file_all_size=" + file_all_size + ", tail_position=" + tail_position);
                            long current_size = 0; // 累计已读取数据大小

                            // Mode "rwd" opens the source for reading and writing, so the source
                            // must be writable even though it is only read.
                            mRandomFile = new RandomAccessFile(srcPath, "rwd");
                            mRandomFile.seek(0); // 第1位开始读取
                            fileOutputStream = new FileOutputStream(new File(copyPath));
                            // The read runs before the size test, so whole 1024-byte chunks are
                            // written until at least start_limit_size bytes are out. The chunk
                            // read when the test fails is not written, and the seek below moves
                            // past it.
                            while ((size = mRandomFile.read(buffer)) > 0 && current_size < start_limit_size) {
                                current_size += size;
                                fileOutputStream.write(buffer, 0, size);
                            }

                            // 重新设置读取数据位置
                            mRandomFile.seek(tail_position); // 跳到尾部
                            File Readfile = new File(copyPath);
                            // 继续读取
                            while ((size = mRandomFile.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, size);
                            }
                            LogUtil.i("RUM", "Util [copy] current file size2 =" + Readfile.length());
                        }
                        result = true;
                    } catch (Exception e) {
                        LogUtil.i("RUM", "Util [copy] Exception1 =" + e);
                        result = false;
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (mRandomFile != null) {
                            mRandomFile.close();
                        }
                    }
                    // 删除老的文件
                    if (result && file.exists() && bdeletefile == true) { // 文件存在且复制成功时
                        file.delete(); // 删除文件
                    }
                    LogUtil.i("RUM", "Util [createNewFile] newFile exist = " + newFile.exists() + ", size=" + newFile.length());
                } else { // 不能识别的文件名
                    result = false;
                    LogUtil.i("RUM", "Util [copy] error fileName");
                }
            } else {
                result = false;
                LogUtil.i("RUM", "Util [copy] src file is not exist");
            }
        } catch (Exception e) {
            // Exceptions outside the inner try, such as from createNewFile or from a close in the
            // finally, land here, and the result is returned as last set.
            LogUtil.i("RUM", "Util [copy] , copyPath=" + copyPath + ", Exception2 =" + e);
            e.printStackTrace();
        }
        return result;
    }
}
