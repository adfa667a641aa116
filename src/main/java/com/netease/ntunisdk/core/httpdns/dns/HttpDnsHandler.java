/*
 * Queries the HTTP DNS service for one domain. It sends a GET with auth headers and the domain as
 * a parameter to the anycast IP's /v2 path, then parses the body into an HttpDnsResponse. The
 * response is returned with its addresses shuffled. Any exception or unusable answer yields null,
 * which HttpDns.fetch treats as a miss.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import android.text.TextUtils;

import com.netease.ntunisdk.core.httpdns.Consts;
import com.netease.ntunisdk.core.httpdns.widget.Logging;
import com.netease.ntunisdk.core.network.FetchUrl;
import com.netease.ntunisdk.core.network.KeyValuePair;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlRequest;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class HttpDnsHandler {

    public HttpDnsResponse fetchHostAddress(String anycastIp, String domain, String jfGameId) {
        Map<String, String> Header = new HashMap<>();
        Header.put("AUTH-PROJECT", "YOUR_AUTH_PROJECT" );
        Header.put("AUTH-TOKEN", "YOUR_AUTH_TOKEN" );
        // The project header is sent only when a game id has been set.
        if(!TextUtils.isEmpty(jfGameId)) {
            Header.put("X-NTES-PROJECT", jfGameId);
        }

        List<KeyValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("domain", domain));
        HttpDnsResponse httpDnsResponse = null;
        try {
            // The request goes over HTTPS straight to the IP; the ResolveDnsResult pairs that IP
            // with Consts.DNS_SERVICE_HOST, and both timeouts are 3000.
            UrlRequest request = new UrlRequest(UrlMethod.GET,
                    "https://" + anycastIp + "/v2",
                    Header, params, null, 3000, 3000)
                    .setResolveDnsResult(new ResolveDnsResult(true, null, Consts.DNS_SERVICE_HOST, anycastIp));

            UrlResponse rsp = FetchUrl.fetchUrl(request);

            httpDnsResponse = new HttpDnsResponse(new String(rsp.content));

            // Rejects a reply with no addresses or one naming a different domain; a reply whose
            // domain is empty is accepted.
            if (httpDnsResponse.addrs == null || httpDnsResponse.addrs.size() <= 0 ||
                    (!TextUtils.isEmpty(httpDnsResponse.domain) &&
                            !TextUtils.equals(domain, httpDnsResponse.domain))
            ) {
                return null;
            }
            Logging.detail("======>>> HttpDnsResponse : " + httpDnsResponse.addrs);
            // Shuffling means callers taking the first IP do not all land on the same address.
            Collections.shuffle(httpDnsResponse.addrs);
        } catch (JSONException e) {
            Logging.logStacktrace(e);
            return null;
        } catch (Exception e) {
            Logging.logStacktrace(e);
            return null;
        }
        return httpDnsResponse;
    }
}
