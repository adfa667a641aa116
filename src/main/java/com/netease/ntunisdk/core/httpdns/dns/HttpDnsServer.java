/*
 * Fetches the list of anycast server IPs from an entry URL and returns one of them at random. The
 * body is Base64 text whose decoded JSON must hold an "oversea" array. Any exception gives null,
 * and so does an empty array; HttpDns.updateAnycastIp then keeps its current IP.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.network.FetchUrl;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlRequest;
import com.netease.ntunisdk.core.network.UrlResponse;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDnsServer {
    public String fetchAnycastIp(String url) {
        String anycastIp = null;
        try {
            UrlRequest request = new UrlRequest(UrlMethod.GET, url, null, null, null, 3000, 3000);
            UrlResponse rsp = FetchUrl.fetchUrl(request);
            String anycastIpsStr = new String(rsp.content);
            JSONObject jo = new JSONObject(new String(Base64.decode(anycastIpsStr, 0)));
            JSONArray anycastIps = jo.getJSONArray("oversea");
            List<String> ips = new ArrayList<>(anycastIps.length());
            for(int i = 0; i < anycastIps.length(); i++) {
                ips.add(anycastIps.getString(i));
            }
            if(ips.size() > 0) {
                // With three IPs, for example, nextInt(3) picks index 0, 1 or 2 with equal chance.
                anycastIp = ips.get(new Random().nextInt(ips.size()));
            }
        } catch (JSONException e) {
            Logging.logStacktrace(e);
            return null;
        } catch (Exception e) {
            Logging.logStacktrace(e);
            return null;
        }
        return anycastIp;
    }
}
