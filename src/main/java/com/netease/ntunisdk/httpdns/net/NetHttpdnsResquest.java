/*
 * Reads a 200 response body line by line as UTF-8 and passes the text, with code 200, to the
 * handler of the request that the response carries. A read failure reports 6, other statuses pass
 * their own code with null, and a null response reports 8 through this request's own handler. An
 * empty body ends without any callback. Every callback is skipped when the handler is null.
 */
package com.netease.ntunisdk.httpdns.net;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * HttpDNS 请求，响应内容按字符串交给回调.
 */
public class NetHttpdnsResquest extends NetRequest {
	private static final String TAG = "NetHttpdnsResquest";


	public NetHttpdnsResquest(String url, String mHost, String method, HashMap<String, Object> mHeaderMap, String mBody) {
		super(url, mHost, method, mHeaderMap, mBody);
	}

	@Override
	public void handle(NetResponse response) {
		super.handle(response);
		LogUtil.i("NetStringRequest [handle] start");
		if (response != null) {
			int code = response.getmStatusCode();
			LogUtil.i("NetStringRequest [handle] code=" + code);
			NetRequest requestCallback = response.getmRequest();
			if (HttpURLConnection.HTTP_OK == code) {
				InputStream inputStream = response.getmInputStream();
				InputStreamReader isr = null;
				BufferedReader reader = null;
				try {
					isr = new InputStreamReader(inputStream, "utf-8");
					reader = new BufferedReader(isr);
					StringBuilder sbuf = new StringBuilder();
					String line = "";
					// readLine strips line terminators, so a body of "a\nb" becomes "ab".
					while ((line = reader.readLine()) != null) {
						sbuf.append(line);
					}
					String result = sbuf.toString();

					// On an empty body this returns without notifying anyone, and the finally
					// block still closes the stream.
					if(TextUtils.isEmpty(result)){
						return;
					}

					LogUtil.i("NetHttpdnsResquest [handle] response content=" + result);
					if (requestCallback.getmNetResponseHandler() != null) {
						requestCallback.getmNetResponseHandler().onHandle(code, result);
						return;
					} else {
						LogUtil.i("NetHttpdnsResquest [handle] NetResponseHandler is null");
					}
				} catch (UnsupportedEncodingException e) {
					LogUtil.i("NetHttpdnsResquest [handle] UnsupportedEncodingException="+e.toString());
					e.printStackTrace();
					if (requestCallback.getmNetResponseHandler() != null) {
						requestCallback.getmNetResponseHandler().onHandle(6, null);
					}
				} catch (IOException e) {
					LogUtil.i("NetHttpdnsResquest [handle] IOException="+e.toString());
					e.printStackTrace();
					if (requestCallback.getmNetResponseHandler() != null) {
						requestCallback.getmNetResponseHandler().onHandle(6, null);
					}
				} finally {
					// Closing the BufferedReader also closes the reader and stream it wraps, so
					// the stream is closed directly only when the reader was never built.
					try {
						if (reader != null) {
							reader.close();
						} else if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {
				if (requestCallback.getmNetResponseHandler() != null) {
					requestCallback.getmNetResponseHandler().onHandle(code, null);
				}
			}

		} else {
			LogUtil.i("NetStringRequest [handle] response is null");
			if (getmNetResponseHandler() != null) {
				getmNetResponseHandler().onHandle(8, null);
			}
		}
	}
}
