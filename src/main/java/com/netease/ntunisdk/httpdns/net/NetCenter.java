/*
 * Runs a NetRequest synchronously over HttpURLConnection and wraps the status code and input
 * stream in a NetResponse. excute picks the HTTPS or plain path by the URL prefix. Both paths join
 * params into key=value pairs, which go into the URL for GET or into a UTF-8 body for POST. When
 * the proxy's region flag is "1", both paths rewrite the domain in the URL and in the Host header,
 * add optional Range and Host headers, and connect. The HTTPS path also installs an SNI socket
 * factory and a hostname verifier that checks the certificate against the Host header when the URL
 * targets the request IP.
 */
package com.netease.ntunisdk.httpdns.net;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NetCenter {
	private static final String TAG = "Net";

	/**
	 * 将 URL 中查询串之前的 netease.com 替换为 easebar.com
	 */
	static String applyEasebarRewrite(String urlOrHost) {
		// Null and empty input come back unchanged.
		if (TextUtils.isEmpty(urlOrHost)) {
			return urlOrHost;
		}
		int idx = urlOrHost.indexOf('?');
		if (idx < 0) {
			return urlOrHost.replaceAll("netease.com", "easebar.com");
		}
		return urlOrHost.substring(0, idx).replaceAll("netease.com", "easebar.com") + urlOrHost.substring(idx);
	}


	/**
	 * Returns null for a null request, for an empty URL, or for a URL that starts with neither
	 * prefix.
	 */
	public static NetResponse excute(NetRequest request) {
		LogUtil.i("NetCenter [excute]");
		if (request == null) {
			LogUtil.i("NetCenter [excute] request error");
			return null;
		}
		NetResponse result = null;
		String oriUrl = request.getmUrl();
		LogUtil.i("NetCenter [excute] oriUrl=" + oriUrl);

		// 请求不到ori
		if (TextUtils.isEmpty(oriUrl)) {
			LogUtil.i("NetCenter [excute] oriUrl error");
			return null;
		}

		// https is tested first because every https URL also starts with http.
		if (oriUrl.startsWith("https")) {
			LogUtil.i("NetCenter [excute] excuteHttps");
			result = excuteHttps(request);
		} else if (oriUrl.startsWith("http")) {
			LogUtil.i("NetCenter [excute] excuteHttp");
			result = excuteHttp(request);
		}

		return result;
	}

	/**
	 * Returns a response only when the status and input stream were both obtained; every exception
	 * is logged and yields null.
	 */
	public static NetResponse excuteHttp(NetRequest request) {
		LogUtil.i("NetCenter [excuteHttp]");
		if (request == null) {
			LogUtil.i("NetCenter [excuteHttp] request error");
			return null;
		}
		String oriUrl = request.getmUrl();

		String mHost = request.getmHost();
		String method = request.getmMethod();
		int connectTimeOut = request.getmConnectTimeOut();
		int readTimeOut = request.getmReadTimeOut();
		String easeBarArea = HttpDNSProxy.getInstance().getmEB();
		Map<String, Object> mParams = request.getmParams();

		LogUtil.i("NetCenter [excuteHttp] oriUrl=" + oriUrl + ", host=" + mHost + ", method=" + method + ", connectTimeOut=" + connectTimeOut + ", readTimeOut=" + readTimeOut);

		// 请求不到ori
		if (TextUtils.isEmpty(oriUrl)) {
			// These checks only log, and execution carries on.
			LogUtil.i("NetCenter [excuteHttp] oriUrl error");
		}

		// method
		if (TextUtils.isEmpty(method)) {
			LogUtil.i("NetCenter [excuteHttp] method error");
		}
		StringBuilder mParamData = new StringBuilder();
		// Pairs are joined in the map's iteration order without URL encoding, so {a=1, b=2} gives
		// a=1&b=2.
		if (mParams != null && mParams.size() > 0) {
			LogUtil.i("NetCenter [excuteHttp] mParam=" + mParams.toString());
			for (Iterator paramIt = mParams.entrySet().iterator(); paramIt.hasNext(); ) {
				Map.Entry param = (Map.Entry) paramIt.next();
				if (mParamData.length() > 0) {
					mParamData.append("&");
				}
				mParamData.append(param.getKey());
				mParamData.append("=");
				mParamData.append(param.getValue());
			}
			if ("GET".equalsIgnoreCase(method) && mParamData.length() > 0) {
				if (oriUrl.endsWith("?")) {
					oriUrl += mParamData.toString();
				} else {
					if (oriUrl.contains("?")) {
						oriUrl += ("&" + mParamData.toString());
					} else {
						oriUrl += ("?" + mParamData.toString());
					}
				}
			}
		}

		// 区域重写
		if (!TextUtils.isEmpty(easeBarArea) && "1".equals(easeBarArea)) {
			// This runs after the params are appended, and the helper leaves the query part alone.
			oriUrl = applyEasebarRewrite(oriUrl);
			LogUtil.i("NetCenter [excute] oriUrl easebar oriUrl=" + oriUrl);
		}

		OutputStream os = null;
		NetResponse nr = null;
		try {
			// Any failure from here on lands in the catches below and leaves nr null.
			URL url = new URL(oriUrl);
			// 创建远程连接对象
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 不自动跟随重定向
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(connectTimeOut);// 设置连接主机超时时间
			conn.setReadTimeout(readTimeOut);// 设置从主机读取数据超时时间
			// Output is enabled only for POST, which is the only method that writes a body.
			conn.setDoOutput("POST".equalsIgnoreCase(method));
			// Accept-Encoding is set to an empty value before the caller headers, which can
			// replace it.
			conn.setRequestProperty("Accept-Encoding", "");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestMethod(method);
			// 设置请求头
			HashMap<String, Object> mHeaderMap = request.getmHeaderMap();
			if (mHeaderMap != null && mHeaderMap.size() > 0) {
				for (Iterator headerIt = mHeaderMap.entrySet().iterator(); headerIt.hasNext(); ) {
					Map.Entry header = (Map.Entry) headerIt.next();
					LogUtil.i("NetCenter [excuteHttp] entry.getKey()=" + header.getKey() + ", entry.getValue()=" + header.getValue());
					// Caller headers are set after the defaults, so they override them. Keys and
					// values are cast to String.
					conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
				}
			}
			// Any method other than POST is sent as GET, whatever was set above.
			if ("POST".equalsIgnoreCase(method)) {
				LogUtil.i("NetCenter [excuteHttp] post");
			} else {
				conn.setRequestMethod("GET");
			}

			// 断点续传和分段下载
			String xStart = request.getmStart();
			String xEnd = request.getmEnd();
			// Range is added only when start is neither empty nor the "-1" default. Start 100 with
			// end -1 gives bytes=100-, and start 0 with end 499 gives bytes=0-499.
			if (!TextUtils.isEmpty(xStart) && !"-1".equals(xStart)) {
				LogUtil.i("NetCenter [excuteHttp] set start&end");
				StringBuilder range = new StringBuilder();
				range.append("bytes=");
				range.append(xStart);
				range.append("-");
				if (!TextUtils.isEmpty(xEnd) && !"-1".equals(xEnd)) {
					range.append(xEnd);
				}
				conn.setRequestProperty("Range", range.toString());
			}

			// 设置host
			if (!TextUtils.isEmpty(mHost)) {

				// 区域重写
				if (!TextUtils.isEmpty(easeBarArea) && "1".equals(easeBarArea)) {
					// The whole Host value is rewritten, not just a prefix as with the URL helper.
					mHost = mHost.replaceAll("netease.com", "easebar.com");
					LogUtil.i("NetCenter [excute] host easebar host=" + mHost);
				}

				// This is set after the caller headers, so mHost wins over a Host entry in the
				// header map.
				conn.setRequestProperty("Host", mHost);
			}

			// 连接
			LogUtil.i("NetCenter [excuteHttp] connect");
			if ("POST".equalsIgnoreCase(method)) {
				// Opening the output stream sends the request, so the body is written only after
				// all headers, including Range and Host, are set.
				os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(mParamData.toString());
				writer.flush();
				writer.close();
				os.close();
			}
			// If the output stream already opened the connection, this connect call has no effect.
			conn.connect();
			LogUtil.i("NetCenter [excuteHttp] connect finished");

			int code = conn.getResponseCode();
			// getInputStream throws for error statuses such as 404, so those requests end in a
			// catch and return null instead of a response with that code.
			nr = new NetResponse(code, request, conn.getInputStream());
		} catch (MalformedURLException e) {
			LogUtil.i("NetCenter [excuteHttp] MalformedURLException=" + e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.i("NetCenter [excuteHttp] IOException=" + e);
			e.printStackTrace();
		} catch (Exception e) {
			LogUtil.i("NetCenter [excuteHttp] Exception=" + e);
			e.printStackTrace();
		}

		return nr;
	}

	/**
	 * Unlike the plain HTTP path, no Connection header is set here.
	 */
	public static NetResponse excuteHttps(NetRequest request) {
		LogUtil.i("NetCenter [excuteHttps]");
		if (request == null) {
			LogUtil.i("NetCenter [excuteHttps] request error");
			return null;
		}
		String oriUrl = request.getmUrl();
		String mHost = request.getmHost();
		String method = request.getmMethod();
		// This is final so the verifier below can read it. It is compared with the host the
		// connection is checked for.
		final String ip = request.getIp();
		int connectTimeOut = request.getmConnectTimeOut();
		int readTimeOut = request.getmReadTimeOut();
		String easeBarArea = HttpDNSProxy.getInstance().getmEB();
		Map<String, Object> mParams = request.getmParams();

		LogUtil.i("NetCenter [excuteHttps] oriUrl=" + oriUrl + ", host=" + mHost + ", method=" + method + ", connectTimeOut=" + connectTimeOut + ", readTimeOut=" + readTimeOut);

		// 请求不到ori
		if (TextUtils.isEmpty(oriUrl)) {
			LogUtil.i("NetCenter [excuteHttps] oriUrl error");
		}

		// method
		if (TextUtils.isEmpty(method)) {
			LogUtil.i("NetCenter [excuteHttps] method error");
		}
		StringBuilder mParamData = new StringBuilder();
		if (mParams != null && mParams.size() > 0) {
			LogUtil.i("NetCenter [excuteHttps] mParam=" + mParams.toString());
			for (Iterator paramIt = mParams.entrySet().iterator(); paramIt.hasNext(); ) {
				Map.Entry param = (Map.Entry) paramIt.next();
				if (mParamData.length() > 0) {
					mParamData.append("&");
				}
				mParamData.append(param.getKey());
				mParamData.append("=");
				mParamData.append(param.getValue());
			}
			if ("GET".equalsIgnoreCase(method) && mParamData.length() > 0) {
				if (oriUrl.endsWith("?")) {
					oriUrl += mParamData.toString();
				} else {
					if (oriUrl.contains("?")) {
						oriUrl += ("&" + mParamData.toString());
					} else {
						oriUrl += ("?" + mParamData.toString());
					}
				}
			}
		}

		// 区域重写
		if (!TextUtils.isEmpty(easeBarArea) && "1".equals(easeBarArea)) {
			oriUrl = applyEasebarRewrite(oriUrl);
			LogUtil.i("NetCenter [excute] oriUrl easebar oriUrl=" + oriUrl);
		}


		OutputStream os = null;
		NetResponse nr = null;

		try {
			// The cast to HttpsURLConnection relies on excute sending only https URLs here. An
			// http URL would throw ClassCastException, which the Throwable catch turns into null.
			URL url = new URL(oriUrl);
			// 创建远程连接对象
			final HttpsURLConnection tconn = (HttpsURLConnection) url.openConnection();
			// 不自动跟随重定向
			tconn.setInstanceFollowRedirects(false);
			tconn.setConnectTimeout(connectTimeOut);// 设置连接主机超时时间
			tconn.setReadTimeout(readTimeOut);// 设置从主机读取数据超时时间
			tconn.setDoOutput("POST".equalsIgnoreCase(method));

			tconn.setRequestProperty("Accept-Encoding", "");

			tconn.setRequestMethod(method);
			// 设置请求头
			HashMap<String, Object> mHeaderMap = request.getmHeaderMap();
			if (mHeaderMap != null && mHeaderMap.size() > 0) {
				for (Iterator headerIt = mHeaderMap.entrySet().iterator(); headerIt.hasNext(); ) {
					Map.Entry header = (Map.Entry) headerIt.next();
					LogUtil.i("NetCenter [excuteHttps] entry.getKey()=" + header.getKey() + ", entry.getValue()=" + header.getValue());
					tconn.setRequestProperty((String) header.getKey(), (String) header.getValue());
				}
			}
			if ("POST".equalsIgnoreCase(method)) {
				LogUtil.i("NetCenter [excuteHttps] post");
			} else {
				tconn.setRequestMethod("GET");
			}

			// 断点续传和分段下载
			String xStart = request.getmStart();
			String xEnd = request.getmEnd();
			if (!TextUtils.isEmpty(xStart) && !"-1".equals(xStart)) {
				LogUtil.i("NetCenter [excuteHttps] set start&end");
				StringBuilder range = new StringBuilder();
				range.append("bytes=");
				range.append(xStart);
				range.append("-");
				if (!TextUtils.isEmpty(xEnd) && !"-1".equals(xEnd)) {
					range.append(xEnd);
				}
				tconn.setRequestProperty("Range", range.toString());
			}

			// 设置host
			if (!TextUtils.isEmpty(mHost)) {

				// 区域重写
				if (!TextUtils.isEmpty(easeBarArea) && "1".equals(easeBarArea)) {
					mHost = mHost.replaceAll("netease.com", "easebar.com");
					LogUtil.i("NetCenter [excute] host easebar host=" + mHost);
				}

				tconn.setRequestProperty("Host", mHost);
			}

			// 设置支持 SNI 的 SSLSocketFactory
			tconn.setSSLSocketFactory(new TlsSniSocketFactory(tconn));
			// 用 IP 访问时按原始 Host 校验证书
			tconn.setHostnameVerifier(new HostnameVerifier() {
                @Override
				public boolean verify(String hostname, SSLSession session) {
					// 默认的证书校验的域名
					HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
					if (defaultVerifier == null) {
						return false;
					}

					String stripedIp = Utils.stripIpWithPort(ip);
					// url host 是 ip 时，将 ip 还原成原来的 host 去证书里匹配
					if (TextUtils.equals(hostname, stripedIp)) {
						String originHost = tconn.getRequestProperty("Host");

						if (TextUtils.isEmpty(originHost)) {
							return false;
						}

						return defaultVerifier.verify(originHost, session);
					}

					return defaultVerifier.verify(hostname, session);
				}
			});

			// 连接
			if ("POST".equalsIgnoreCase(method)) {
				// The body is the joined params, written only after the headers, the socket
				// factory and the verifier are all set.
				os = tconn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(mParamData.toString());
				writer.flush();
				writer.close();
				os.close();
			}
			tconn.connect();
			LogUtil.i("NetCenter [excuteHttps] connect");

			// 诊断日志
			LogUtil.i("NetCenter [excuteHttps] diagnostic: url=" + oriUrl +
					", method=" + method +
					", host=" + mHost +
					", ip=" + ip +
					", area=" + easeBarArea +
					", HostHeader=" + tconn.getRequestProperty("Host") +
					", AcceptEncoding=" + tconn.getRequestProperty("Accept-Encoding") +
					", Connection=" + tconn.getRequestProperty("Connection"));

			int code = tconn.getResponseCode();
			// The response is returned inside the try. Every failure falls through to the final
			// return null.
			nr = new NetResponse(code, request, tconn.getInputStream());
			return nr;
		} catch (MalformedURLException e) {
			LogUtil.i("NetCenter [excuteHttps] MalformedURLException=" + e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.i("NetCenter [excuteHttps] IOException=" + e);
			e.printStackTrace();
		} catch (Throwable e) {
			// Catching Throwable means errors as well as exceptions end in null here.
			LogUtil.i("NetCenter [excuteHttps] Exception=" + e);
			e.printStackTrace();
		}

		return null;
	}
}
