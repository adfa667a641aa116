/*
 * Runs on its own thread to pick the fastest reachable host from config.items and store it. With
 * no candidates, the default host is used. A single candidate is taken untested if it contains an
 * http or https scheme. With several candidates, each one that has a scheme is timed against an
 * echo URL. A chosen host is saved as a LoginRecord with an expiry and cursor, and it becomes the
 * settings host. If no host is chosen, the record is cleared and the settings host falls back to
 * the default.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 测速，从候选host中选出响应最快的一个并保存
 * */
public class HostSpeedTester extends Thread {

    private Context context;
    private final PagedList config;
    private final String gameId;

    /**
     * Used both as the connect and read timeout and as the cost charged for a failed attempt.
     */
    private final long timeoutMs = 5000;

    public HostSpeedTester(Context context, String gameId, PagedList config) {
        this.context = context;
        this.gameId = gameId;
        this.config = config;
    }

    void selectBestHost() {
        Logger2.log("========TestSpeed=========");
        String theHost = null;
        // Starts equal to the timeout, so a host whose attempts all fail (average 5000) still
        // passes the <= check.
        long fastestTime = 5000;
        if (config.items.isEmpty()) {
            theHost = SdkContext.getSettings().defaultHost;
        } else if (config.items.size() == 1) {
            String host = (String) config.items.get(0);
            if (host.contains("https://") || host.contains("http://")) {
                theHost = host;
            } else {
                theHost = SdkContext.getSettings().defaultHost;
            }
        } else {
            for (Object obj : config.items) {
                String url = (String) obj;
                if (!url.contains("https://") && !url.contains("http://")) {
                    continue;
                }
                long time = measureSpeed(url, 3);
                // Ties go to the later URL: if two hosts both average 120, the second one is
                // chosen.
                if (time <= fastestTime) {
                    theHost = url;
                    //请求都超时，沿用当前的fallbackHost
                    if (time == 5000) {
                        theHost = SdkContext.getSettings().host;
                    }
                    fastestTime = time;
                }
            }
        }

        // theHost stays null when several candidates are listed but none has a scheme.
        if (!TextUtils.isEmpty(theHost)) {
            LoginRecord record = new LoginRecord();
            // Expiry is now plus config.total seconds; for example total 600 sets the expiry
            // 600000 ms ahead.
            record.expireTime = System.currentTimeMillis() + (long) config.total * 1000;
            record.cursor = config.cursor;
            record.host = theHost;
            record.defaultHost = SdkContext.getSettings().defaultHost;
            AccountInfoRequest request = new AccountInfoRequest(context, gameId);
            RemoteAccountStore remoteAccountStore = request.getLoginRecordStore();
            remoteAccountStore.saveRecord(record);
            SdkContext.getSettings().host = theHost;
        } else {
            AccountInfoRequest request = new AccountInfoRequest(context, gameId);
            RemoteAccountStore remoteAccountStore = request.getLoginRecordStore();
            remoteAccountStore.clearRecord();
            SdkContext.getSettings().host = SdkContext.getSettings().defaultHost;
        }
        Logger2.log("TestSpeed:" + "\nbest Host:" + SdkContext.getSettings().host);
    }


    @Override
    public void run() {
        selectBestHost();
        // Drops the context once the work is done, so the finished thread no longer refers to it.
        context = null;
    }

    private long measureSpeed(String host, int count) {
        if (count < 2) {
            count = 2;
        }
        String echoUrl = host + "/test/echo/" + gameId + "/speed";

        long allSpeed = 0;
        for (int i = 0; i < count; i++) {
            // Appending the current time makes each attempt's URL distinct.
            String url = echoUrl + System.currentTimeMillis();
            long startTime = System.currentTimeMillis();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-loginType", "application/json");
            try {
                HttpRequestHelper.request(0, url, headers, null, null, (int) timeoutMs, (int) timeoutMs);
            } catch (HttpRequestHelper.RequestException e) {
                // A failed attempt costs the full timeout. For example, with 3 attempts of 200 ms,
                // failed, and 400 ms, the average is (200+5000+400)/3 = 1866.
                allSpeed += timeoutMs;
                continue;
            }
            allSpeed += System.currentTimeMillis() - startTime;
        }
        return allSpeed / count;
    }
}
