/*
 * Checks whether the host of a page URL is allowed by a domain whitelist for one channel and
 * method ID, and reports the outcome through a success or failure callback. The whitelist JSON is
 * fetched asynchronously with OkHttp and turned into a list of domain strings by
 * parseWhiteListOfDomain. That list is kept in static fields keyed by channel and method ID, so a
 * repeat call with the same pair is answered synchronously from memory. isDomainMatched does the
 * host comparison on both the cached path and the fetched path.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util.whitelistverify;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.MethodIDWhiteListVerifyCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelWhitelistVerify {

    private static final String TAG = "ChannelWhitelistVerify";

    // 保存缓存数据
    private static List<String> domainList = new ArrayList<>();
    // 缓存数据对应的 channel 与 methodID
    private static String cacheKey = null;

    /**
     * Reports through the callback: on the cache path synchronously on the caller's thread, and on
     * the network path later on OkHttp's callback thread. A null callback is accepted; the check
     * then produces no outcome at all.
     */
    public static void verifyChannelWhitelist(String requestUrl, final String channel, final String methodID, final String curUrl, final MethodIDWhiteListVerifyCallback methodIDWhiteListVerifyCallback) {
        NgWebviewLog.d(TAG, "verifyChannelWhitelist() requestUrl: " + requestUrl);
        NgWebviewLog.d(TAG, "verifyChannelWhitelist() channel: " + channel);
        NgWebviewLog.d(TAG, "verifyChannelWhitelist() methodID: " + methodID);
        NgWebviewLog.d(TAG, "verifyChannelWhitelist() curUrl: " + curUrl);
        // 创建一个Request
        final Request request = new Request.Builder().url(requestUrl).build();

        // The cache is used only when the list is non-empty and the key matches, e.g. channel "a"
        // and methodID "b" give key "a/b". requestUrl is not part of the key, so a different
        // whitelist URL with the same pair still reuses the cache. An empty parse result forces a
        // refetch on the next call.
        if(domainList != null && domainList.size() > 0 && TextUtils.equals(cacheKey, channel + "/" + methodID)){
            NgWebviewLog.d(TAG, "use cache...");
            boolean isContain = false;
            for (String domain : domainList){
                if(isDomainMatched(curUrl, domain)){
                    if(methodIDWhiteListVerifyCallback != null){
                        methodIDWhiteListVerifyCallback.onVerifySuccess();
                        // isContain is set only when a callback exists, so with a null callback
                        // the failure branch below also does nothing.
                        isContain = true;
                    }
                    break;
                }
            }
            if(!isContain){
                if(methodIDWhiteListVerifyCallback != null){
                    methodIDWhiteListVerifyCallback.onVerifyFailed();
                }
            }
        }else{
            NgWebviewLog.d(TAG, "netWork request...");
            // 创建一个 OkHttpClient 并发起请求
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {

                // Network failures count as a verification failure and leave the cached list and
                // key untouched.
                public void onFailure(Call call, IOException e) {
                    if(methodIDWhiteListVerifyCallback != null){
                        methodIDWhiteListVerifyCallback.onVerifyFailed();
                    }
                }

                public void onResponse(Call call, Response response) {
                    if(methodIDWhiteListVerifyCallback != null){
                        try {
                            if(response != null && response.body()!= null){
                                String json = response.body().string();
                                NgWebviewLog.d(TAG, "response json: " + json);
                                // Both static fields are overwritten from the OkHttp thread. The
                                // list is replaced even when parsing yields nothing, and the key
                                // is set only after the list.
                                domainList = parseWhiteListOfDomain(json, channel, methodID);
                                cacheKey = channel + "/" + methodID;
                                boolean isContain = false;
                                for (String domain : domainList){
                                    if(isDomainMatched(curUrl, domain)){
                                        methodIDWhiteListVerifyCallback.onVerifySuccess();
                                        isContain = true;
                                        break;
                                    }
                                }
                                if(!isContain){
                                    methodIDWhiteListVerifyCallback.onVerifyFailed();
                                }
                            }else{
                                methodIDWhiteListVerifyCallback.onVerifyFailed();
                            }   
                        }catch (IOException e){
                            NgWebviewLog.e(TAG, "verifyChannelWhitelist IOException() Exception: " + e.getMessage());
                            methodIDWhiteListVerifyCallback.onVerifyFailed();
                        }catch (Exception e){
                            NgWebviewLog.e(TAG, "verifyChannelWhitelist onResponse() Exception: ");
                            e.printStackTrace();
                            methodIDWhiteListVerifyCallback.onVerifyFailed();
                        }
                    }else{
                        // With no callback the body is never read, so the cache is not updated by
                        // this response.
                        NgWebviewLog.e(TAG, "response methodIDWhiteListVerifyCallback is null...");
                    }
                }

            });
        }
    }

    public static boolean isDomainMatched(String url, String domain) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(domain)) {
            return false;
        }
        // A URL without a scheme, such as "example.com/path", parses with a null host and
        // therefore never matches.
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        // A leading dot matches subdomains only. ".example.com" matches "a.example.com" but not
        // "example.com" itself.
        if (d.startsWith(".")) {
            return host.endsWith(d);
        }
        // The dot prefix keeps "example.com" from matching "badexample.com", while it still
        // matches "example.com" and "a.example.com".
        return host.equals(d) || host.endsWith("." + d);
    }

    /**
     * 将domain字段抽离不符合格式的处理
     * @return 处理后的域名列表
     */
    public static ArrayList<String> parseWhiteListOfDomain (String json, String channel, String methodID){
        NgWebviewLog.d(TAG, "parseWhiteList...");
        ArrayList<String> arrList = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(json);
            // Expects the shape {channel: {methodID: [{"domain": ...}, ...]}}. If either key is
            // missing, getJSONObject or getJSONArray throws, and an empty list is returned.
            JSONArray jsonArr=result.getJSONObject(channel).getJSONArray(methodID);
            for (int i=0;i<jsonArr.length();i++){
                JSONObject object=jsonArr.getJSONObject(i);
                // An entry without "domain" makes getString throw, which ends the loop; domains
                // added before that entry are still returned.
                String domain = object.getString("domain");
                if(!TextUtils.isEmpty(domain)){
                    //去掉通配符 *，保留其后的 .domain
                    if(domain.startsWith("*.")){ // 如果是 *.
                        // "*.example.com" gives index 0 and substring(1), which is ".example.com",
                        // a subdomain-only pattern for isDomainMatched. With "*.*.example.com"
                        // lastIndexOf gives 2, so the result is still ".example.com".
                        int index = domain.lastIndexOf("*.");
                        if(index != -1 && index < (domain.length() - 1)){
                            String substring = domain.substring(index + 1);
                            NgWebviewLog.d(TAG, "parseWhiteList() substring: " + substring);
                            arrList.add(substring);
                        }
                    }else{
                        // Any other value is kept verbatim, including values with a "*" that is
                        // not at the start.
                        arrList.add(domain);
                    }
                }
            }
        }catch (Exception e){
            NgWebviewLog.d(TAG, "parseWhiteListOfDomain Exception: " + e.getMessage());
        }
        return arrList;
    }
}
