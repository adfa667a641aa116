/*
 * Provides static helpers for the HTTP DNS code: local file and asset reading and writing, system
 * DNS lookup and DNS server listing, MD5 hashing, query-string encoding, IP formatting and reading
 * two JSON config assets. Many helpers report failure by logging and returning an empty, null or
 * default value instead of throwing. getDNSServer, by contrast, lets errors reach its caller.
 * getCfgFileContent and getEBFromNtunisdkConfig both read their assets through
 * getAssetFileContent, and getDNSServer takes its Context from the HttpDNSProxy singleton.
 */
package com.netease.ntunisdk.httpdns.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.pharos.Pharos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * 判断文件是否存在
     * @param filePath 文件路径(绝对路径)
     * @return true-存在 false-不存在
     */
    public static boolean isFileExists(String filePath) {
        LogUtil.i("Utils [isFileExists]");
        if(TextUtils.isEmpty(filePath)) {
            LogUtil.i("Utils [isFileExists] param error");
        }

        File file = new File(filePath);
        // File.exists is true for directories as well as regular files, so this does not confirm
        // the path is a file.
        return file.exists();
    }

    /**
     * 写配置信息到文件
     * @param info 配置信息
     * @param filePath 文件路径(绝对路径)
     * @param deleteIfExist true-若文件存在，则删除当前文件
     * @return true-成功 false-失败
     */
    public static boolean info2File(String info, String filePath, boolean deleteIfExist) {
        // Returns false when info or path is empty. Returns true only once the text has been
        // handed to the writer. The file is opened in append mode, so deleteIfExist=false adds
        // info after any existing content, while true replaces it.
        LogUtil.i("Utils [info2File]");
        if(TextUtils.isEmpty(info) || TextUtils.isEmpty(filePath)) {
            LogUtil.i("Utils [info2File] param error");
            return false;
        }

        File file = new File(filePath);
        if(file.exists() && deleteIfExist) {
            LogUtil.i("Utils [info2File] 文件存在，删除文件");
            file.delete();
        }
        if(!file.getParentFile().exists()) {
            LogUtil.i("Utils [info2File] 父目录不存在，创建父目录");
            // Parent directories are created first because createNewFile fails when the parent is
            // missing.
            file.getParentFile().mkdirs();
        }
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtil.w("Utils [info2File] createNewFile =" + e);
            }
        }

        if(file.exists()) {
            BufferedWriter bufferedWriter = null;
            try {
                // The second FileOutputStream argument selects append mode. Text is encoded with
                // the platform default charset.
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                LogUtil.i("Utils [info2File] config=" + info);
                bufferedWriter.write(info);
                // The true result is decided before finally closes the writer. Closing flushes the
                // buffered text, and a failure there is only logged, with true still returned.
                return true;
            } catch (FileNotFoundException e) {
                LogUtil.w("Utils [info2File] FileNotFoundException=" + e);
            } catch (IOException e) {
                LogUtil.w("Utils [info2File] IOException1=" + e);
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        LogUtil.w("Utils [info2File] IOException2=" + e);
                    }
                }
            }
        }

        return false;
    }

    /**
     * 从文件中读配置信息
     * @param filePath 文件路径(绝对路径)
     * @return String 配置信息
     */
    public static String file2Info(String filePath) {
        // Returns null only when the file is missing. A read error is logged and returns whatever
        // was read so far, possibly an empty string.
        LogUtil.i("Utils [file2Info]");
        if(TextUtils.isEmpty(filePath)) {
            LogUtil.i("Utils [file2Info] param error");
        }
        File file = new File(filePath);
        if(!file.exists()) {
            LogUtil.i("Utils [file2Info] 文件不存在");
            return null;
        }
        StringBuilder result = new StringBuilder("");

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buf)) > 0) {
                // Each chunk of up to 1024 bytes is decoded with the platform default charset and
                // appended.
                result.append(new String(buf, 0, len));
            }
            fileInputStream.close();
        } catch (Throwable e) {
            LogUtil.w("Utils [info2File] Exception=" + e);
        }
        String str = result.toString();
        LogUtil.i("Utils [file2Info] result =" + str);
        return str;
    }

    /**
     * 转换int类型的ip为String
     * @param paramInt int类型的
     */
    public static String intToIp(int paramInt) {
        return (paramInt >> 24 & 0xFF) + "." +
                (paramInt >> 16 & 0xFF) + "." +
                (paramInt >> 8 & 0xFF) + "." +
                (paramInt & 0xFF);
    }

    /**
     * 计算字符串的md5值
     * @param string 待计算的字符串
     * @return 32位十六进制md5值，失败时为"null"
     */
    public static String str2MD5(String string) {
        String resultStr = "null";

        try {
            // A null input throws NullPointerException at getBytes, which is not caught here. The
            // result is the string "null" only when MD5 is unavailable.
            MessageDigest local = MessageDigest.getInstance("MD5");
            local.reset();
            local.update(string.getBytes());
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a yields 31
            // hex characters. The loop pads it back to 32.
            resultStr = new BigInteger(1, local.digest()).toString(16);
            while (resultStr.length() < 32) {
                resultStr = "0" + resultStr;
            }
        } catch (NoSuchAlgorithmException localException) {
        }
        return resultStr;
    }

    /**
     * 解析域名对应的ip地址
     * @param domain 域名
     * @return ip地址列表，解析失败时为空列表
     */
    public static ArrayList<String> dns(String domain) {
        // Returns the text form of every address the system resolver gives for the domain, with
        // IPv4 and IPv6 mixed in resolver order. Any lookup failure returns an empty list, never
        // null.
        LogUtil.i("Utils [dns]");
        ArrayList<String> hostAddress = new ArrayList<>();
        LogUtil.i("Utils [dns] domain=" + domain);
        try {
            InetAddress[] inetAddress = InetAddress.getAllByName(domain);
            if(inetAddress != null && inetAddress.length > 0) {
                for (int i = 0; i < inetAddress.length; i++) {
                    hostAddress.add(inetAddress[i].getHostAddress());
                }
            }
            else {
                LogUtil.i("Utils [dns] inetAddress is null");
            }
        } catch (UnknownHostException e) {
            LogUtil.i("Utils [dns] error code =1002");
            LogUtil.i("Utils [dns] UnknownHostException=" + e);
        } catch (Exception e) {
            LogUtil.i("Utils [dns] error code =1002");
            LogUtil.i("Utils [dns] UnknownHostException=" + e);
        }

        return hostAddress;
    }

    /**
     * 从Assets资源下读取文本文件内容
     * @param context 上下文
     * @param fileName 文本文件名
     * @return 文件内容
     */
    public static String getAssetFileContent(Context context, String fileName) {
        if(context == null || TextUtils.isEmpty(fileName)) {
            LogUtil.i("Utils [getAssetFileContent] param is error");
            return null;
        }

        String result = null;
        InputStream inputStream = null;
        try{
            inputStream = context.getAssets().open(fileName);
            // Sizes the buffer from available() and fills it with a single read, so the result
            // holds what that one read returned.
            byte [] buff = new byte[inputStream.available()];
            inputStream.read(buff);
            result = new String(buff);
        } catch (IOException ioe) {
            LogUtil.i("Utils [getAssetFileContent] IOException1=" + ioe.toString());
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.i("Utils [getAssetFileContent] IOException2=" + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * 从httpdns_config.txt文件中读信息
     * @param context 上下文
     * @return httpdns_config.txt文件中json格式的信息
     */
    public static JSONObject getCfgFileContent(Context context) {
        // Never returns null. A null context, a missing or empty asset, or text that fails to
        // parse all yield an empty JSONObject.
        JSONObject result = new JSONObject();
        String assetFileContent = null;
        if(context == null) {
            LogUtil.i("Utils [getCfgFileContent] param is error");
            return result;
        }

        assetFileContent = getAssetFileContent(context, "httpdns_config.txt");
        if(!TextUtils.isEmpty(assetFileContent)) {
            try {
                result = new JSONObject(assetFileContent);
            }
            catch (Exception e){
                LogUtil.i("Utils [getCfgFileContent] soUuidsMd5 =" + assetFileContent);
                e.printStackTrace();
            }
        }
        LogUtil.i("Utils [getCfgFileContent] soUuidsMd5 =" + result.toString());

        return result;
    }

    /**
     * Collects the DNS servers of every network whose type matches the active network's, for
     * example all Wi-Fi networks while Wi-Fi is active. Returns an empty list before HttpDNSProxy
     * has a context. An exception during the walk, such as when no network is active, reaches the
     * caller.
     */
    public static ArrayList<String> getDNSServer() throws Exception {
        final ArrayList<String> servers = new ArrayList<String>();
        final Context context = HttpDNSProxy.getInstance().getmContext();
        if(context == null) {
            return servers;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Network[] networks = connectivityManager.getAllNetworks();
        for(Network network : networks)
        {
            if(connectivityManager.getNetworkInfo(network).getType() == activeNetworkInfo.getType()) {
                LinkProperties prop = connectivityManager.getLinkProperties(network);
                List<InetAddress> dns = prop.getDnsServers();
                for(InetAddress ia : dns) {
                    servers.add(ia.getHostAddress());
                }
            }
        }

        return servers;
    }

    /**
     * 从ntunisdk_config中读EB信息
     * @param context 上下文
     * @return ntunisdk_config文件中的EB值，默认为"0"
     */
    public static String getEBFromNtunisdkConfig(Context context) {
        // Stays "0" unless the asset exists, parses as JSON and has an "EB" key. The value is read
        // as a string, so a numeric EB comes back as its text.
        String result = "0";
        String soUuidsMd5 = null;
        if(context == null) {
            LogUtil.i("Utils [getEBFromNtunisdkConfig] param is error");
            return result;
        }

        soUuidsMd5 = getAssetFileContent(context, "ntunisdk_config");
        if(!TextUtils.isEmpty(soUuidsMd5)) {
            try {
                JSONObject tmpJsonObject = new JSONObject(soUuidsMd5);
                if(tmpJsonObject.has("EB")) {
                    result = tmpJsonObject.optString("EB", "0");
                }
            }
            catch (Exception e){
                LogUtil.w("Utils [getEBFromNtunisdkConfig] Exception =" + e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断Assets资源下是否有该文件
     * @param context 上下文
     * @param fileName 文件名
     * @return 是否存在标示(存在-true;不存在-false)
     */
    public static boolean isAssetFileExists(Context context, String fileName) {
        // The asset is opened and closed immediately. Any IOException, including a missing file,
        // counts as absent.
        try {
            InputStream inputStream = null;
            inputStream = context.getAssets().open(fileName);
            if (null != inputStream) {
                inputStream.close();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * 拼接qs所需数据
     * @param params 参数字段
     * @return 字符串
     */
    public static String encodeQs(HashMap<String, String> params) {

        // A null or empty map gives "". An encoding failure gives null.
        if (null != params && !params.isEmpty()) {
            try {
                return encodeQs(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            return "";
        }
    }

    /**
     * 拼接qs所需数据
     * @param params 参数字段
     * @param charset 字符集
     * @return 字符串
     */
    private static String encodeQs(HashMap<String, String> params, String charset) throws UnsupportedEncodingException {
        // Pair order follows HashMap iteration, not insertion order. Pairs with null or empty
        // values are skipped, so {a:"1", b:""} gives "a=1". URLEncoder turns spaces into "+".
        StringBuilder encoder = new StringBuilder();
        Iterator keyIterator = params.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            String val = (String) params.get(key);
            if (!TextUtils.isEmpty(val)) {
                if (encoder.length() > 0) {
                    encoder.append("&");
                }
                encoder.append(URLEncoder.encode(key, charset));
                encoder.append("=");
                encoder.append(URLEncoder.encode(val, charset));
            }
        }
        return encoder.toString();
    }

    /**
     * 拆分ip:port信息
     *
     * @param serverWithPort ip:port
     * @return IP地址
     */
    public static String stripIpWithPort(String serverWithPort) {
        if (!TextUtils.isEmpty(serverWithPort)) {
            String[] parts = serverWithPort.split(":");
            return parts[0];
        }
        return null;
    }

    /**
     * 是否支持diagnose相关功能
     *
     * @return 是否支持
     */
    public static boolean isSupportDiagnose(){
        // Class.forName confirms both diagnose classes are present before the instance is touched.
        // Catching Throwable covers NoClassDefFoundError when the library is absent. Support also
        // requires a version code of at least 3200.
        boolean res = false;
        try {
            Class.forName("com.netease.pharos.Pharos");
            Class.forName("com.netease.pharos.diagnose.PharosDiagnose");
            res = Pharos.getInstance().getVersionCode() >= 3200;
            LogUtil.d("is support diagnose:" + res);
        } catch (Throwable e) {
            LogUtil.d("is not support diagnose");
        }
        return res;
    }
}
