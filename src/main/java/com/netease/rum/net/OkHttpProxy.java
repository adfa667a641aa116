/*
 * Wraps one shared OkHttp client and runs requests synchronously on the calling thread. The client
 * is built lazily on the first execute_syn and reused until clean drops it, after which the next
 * call builds a new one. Every failure, including a null request or a client that failed to build,
 * comes back as a null Response rather than an exception.
 */
package com.netease.rum.net;

import com.netease.ntunisdk.okhttp3.ConnectionPool;
import com.netease.ntunisdk.okhttp3.OkHttpClient;
import com.netease.ntunisdk.okhttp3.Request;
import com.netease.ntunisdk.okhttp3.Response;
import com.netease.rum.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class OkHttpProxy {
	private static final String TAG = "OkHttpProxy";
	private static OkHttpProxy sOkHttpProxy = null;// 单例
	//okHttpClient
	private OkHttpClient sOkHttpClient = null ;

	private OkHttpProxy(){

	}
	//////////////////////////////////同步//////////////////////////////////////////////////////////
	/**
	 * 单例入口
	 */
	public static OkHttpProxy getInstance() {
		if( sOkHttpProxy == null ){
			LogUtil.i(TAG,"OkHttpProxy [getInstance] sOkHttpProxy create");
			sOkHttpProxy =  new OkHttpProxy();
		}

		return sOkHttpProxy;
	}

	/**
	 * 同步请求
	 */
	public Response execute_syn(Request request){
		LogUtil.i(TAG,"OkHttpProxy [execute_syn] start");

		// Built lazily on first use. If the builder throws, the client stays null, this call
		// returns null, and the next call tries to build it again.
		if( sOkHttpClient == null ){
			LogUtil.i(TAG,"OkHttpProxy [execute_syn] sOkHttpClient create");

			try {
				OkHttpClient.Builder builder= new OkHttpClient.Builder();

				builder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
				builder.readTimeout(5000L, TimeUnit.MILLISECONDS);
				builder.writeTimeout(5000L, TimeUnit.MILLISECONDS);

				// Keeps at most 5 idle connections, each for 30 seconds, and sends pings every 30
				// seconds on connections that support them.
				builder.connectionPool(new ConnectionPool(5, 30L, TimeUnit.SECONDS));
				builder.pingInterval(30L, TimeUnit.SECONDS);
				LogUtil.i(TAG,"OkHttpProxy [execute_syn] CONNECT_TIMEOUT_TIME=5000");
				LogUtil.i(TAG,"OkHttpProxy [execute_syn] READ_TIMEOUT_TIME=5000");
				LogUtil.i(TAG,"OkHttpProxy [execute_syn] WRITE_TIMEOUT_TIME=5000");

				LogUtil.i(TAG,"OkHttpProxy [execute_syn] KEEPALIVE_TIMEOUT=30");
				LogUtil.i(TAG,"OkHttpProxy [execute_syn] PINGINTERVAL=30");

				// Failed connections are not retried by the client, so a failure comes straight
				// back as a null response.
				builder.retryOnConnectionFailure(false);
				sOkHttpClient = builder.build();
				//限制每个host最大请求数
				sOkHttpClient.dispatcher().setMaxRequestsPerHost(30);
			}catch (Exception e){
				LogUtil.i(TAG,"OkHttpProxy [execute_syn] Exception = " + e.toString());
				e.printStackTrace();
			}
		}

		Response response = null ;
		try {
			LogUtil.i(TAG,"OkHttpProxy [execute_syn] request = " + request.toString());

			// The caller owns the returned response and is responsible for closing it or reading
			// its body.
			response = sOkHttpClient.newCall(request).execute();
		} catch (Exception e) {
			LogUtil.i(TAG,"OkHttpProxy [execute_syn] Exception = " + e.toString());
			e.printStackTrace();
		}
		
		return response;
	}
	
	
	/**
	 * Only drops the reference. The next execute_syn builds a fresh client with the same settings.
	 */
	public void clean(){
		LogUtil.i(TAG,"OkHttpProxy [clean] start");
		sOkHttpClient = null ;
	}
}
