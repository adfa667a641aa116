/*
 * Carries one HTTPDns resolution (whether the request is HTTPS, the rewritten URL, the original
 * host and its resolved IP) and applies it to an HttpURLConnection. It sets the host request
 * header to the original host; for HTTPS it installs an SNI socket factory and a hostname verifier
 * that map the resolved IP back to the original host.
 */
package com.netease.ntunisdk.core.network;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.net.TlsSniSocketFactory;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * @category ResolveDnsResult  HTTPDns解析请求结果
 */
public class ResolveDnsResult {
    /** 是否https请求 */
    public boolean isHttps;
    /** 模拟替换后请求到URL */
    public String url;
    /** 原始host */
    public String host;
    /** host对应IP */
    public String ip;

    /**
     * 请求结果包装构造方法
     */
    public ResolveDnsResult(boolean isHttps, String url, String host, String ip) {
      this.isHttps = isHttps;
      this.url = url;
      this.host = host;
      this.ip = ip;
    }

    /**
     * 在客户端请求中植入HTTPDns结果
     */
    public void wrap(HttpURLConnection connection) {
      // The connection's target may be the resolved address, so the header keeps the original host
      // name on the request.
      connection.setRequestProperty("host", host);
      if (isHttps && connection instanceof HttpsURLConnection) {
        HttpsURLConnection cs = (HttpsURLConnection) connection;
        // Sockets come from TlsSniSocketFactory, which is built around this same connection.
        cs.setSSLSocketFactory(new TlsSniSocketFactory(cs));
        cs.setHostnameVerifier(new HostnameVerifier() {
          @Override
          public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(TextUtils.equals(hostname, TextUtils.isEmpty(ip) ? null : ip.split(":")[0]) ? host : hostname, session);
          }
        });
      }
    }

}
