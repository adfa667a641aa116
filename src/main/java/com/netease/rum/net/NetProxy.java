/*
 * Serialises network requests through one background thread. Callers add BaseRequest objects to a
 * bounded FIFO queue, and start launches a worker that takes each request in turn and calls its
 * exce. Requests added before start wait in the queue until the worker runs.
 */
package com.netease.rum.net;

import com.netease.rum.util.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NetProxy {
	private static final String TAG = "NetProxy";
	private static NetProxy sNetProxy = null;//单例
	
	//阻塞队列
	private BlockingQueue<BaseRequest> mQueue = new ArrayBlockingQueue<BaseRequest>(100);
	//线程处理标记位
	private boolean mIsStart = false ;

	private NetProxy(){

	}

	/**
	 * 单例入口
	 */
	public static NetProxy getInstance() {
        if( sNetProxy == null  ) {
            sNetProxy = new NetProxy();
        }

        return sNetProxy;
    }
	//================================== 初始化end  =======================================//

	/**
	 * 载入请求数据
	 */
	public void add(BaseRequest request){
		LogUtil.i("RUM","NetProxy [add] start");
		// The queue holds at most 100 pending requests. When it is full, add throws
		// IllegalStateException, so the 101st pending request goes to the catch block instead of
		// waiting.
		try {
			//添加到队列
			if( mQueue != null ) {
				mQueue.add(request);
			}
		} catch (Exception e) {//队列满 会抛出异常
			// Reports the rejection through the request's own callback with -1 and a message
			// asking the caller to retry later.
			NetCallbackImpl callback = request.getmNetCallbackImpl();
			if (callback != null) {
				callback.onNetCallback(-1,"网络模块，队列满，无法发起该请求，再稍微重新发起");
			}
			LogUtil.w("RUM","NetProxy [start] Exception = " + e.toString());
			e.printStackTrace();
		}
		
	}
	//启动后台线程，阻塞等待并依次执行队列中的请求
		 public synchronized void start(){
			 LogUtil.i("RUM","NetProxy [start] start");
			 LogUtil.i("RUM","NetProxy [start] mIsStart=" + mIsStart);

		 	 // The flag and the synchronized modifier let repeated calls create the worker only
		 	 // once.
		 	 if( mIsStart == false ){
				 mIsStart = true ;
			 	 // A single thread named "NetProxy" runs every request, one after another in queue
			 	 // order.
			 	 new Thread( new Runnable() {
					 @Override
					 public void run() {
						try {
							 BaseRequest request = null;

							 // take() blocks while the queue is empty and never returns null. The
							 // loop ends only when an exception escapes from take(), and that
							 // stops the worker for good.
							 while( (request = mQueue.take())!=null ){
			                     //发起请求
			                     try {
			                         // Failures inside one request are logged and the loop
			                         // continues, so a bad request does not stop the worker.
			                         request.exce();
			                     } catch (Exception e) {
			                         LogUtil.w("RUM","NetProxy [exce] Exception = " + e.toString());
			                         e.printStackTrace();
			                     }
							 }
						} catch (Exception e) {
							LogUtil.w("RUM","NetProxy [start] Exception = " + e.toString());
							e.printStackTrace();
						}
					  }
				 },TAG).start();
			 }
	}
}
