/*
 * Lazily created singleton that sends the common report. It builds the report from SrcData, writes
 * it to a "_common_android.txt" file in the upload directory, zips it with RumZipProxy and uploads
 * the zip. An HTTP 200 result starts ConfigProxy; any other result sleeps ten seconds and rebuilds
 * and re-uploads, up to a shared retry cap. start clears old common zips, parses once and then
 * registers a timer callback that repeats the zip-and-upload cycle.
 */
package com.netease.rum.plugin.common;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.check.CheckResult;
import com.netease.rum.clock.ClockProxy;
import com.netease.rum.clock.TimeCallbackImpl;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.SingleFileUploadCallBackImpl;
import com.netease.rum.upload.UploadBase;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.RumZipProxy;

import java.io.File;

public class CommonDataProxy {
	private static final String TAG = "CommonDataProxy";

	private static CommonDataProxy sCommonDataProxy;

	private CommonData mCommonData = null;

	private UploadBase mUploadBase = null;
	
	/**
	 * Failed-upload retry counter for the singleton's whole life; it only increases here, so the
	 * cap of 10 covers all uploads, not each one.
	 */
	private int mReTryCount;

	private CommonDataProxy() {
		mCommonData = new CommonData();
		mUploadBase = new UploadBase();
	}

	/**
	 * Creates the instance on the first call; later calls return the same object and its single
	 * CommonData.
	 */
	public static CommonDataProxy getInstance() {
		if (sCommonDataProxy == null) {
			sCommonDataProxy = new CommonDataProxy();
		}
		return sCommonDataProxy;
	}

	public void start() {
		//在启动的时候打开定时器，定时器传入回调函数，调用zipAndUpload
		//upload之前注意先解析数据
		LogUtil.i("RUM", "CommonDataProxy [start] TimerTask start");
		deleteLastCommonZip();
		parseCommonData();
		// Every firing of this callback rebuilds, rewrites, zips and uploads the report through
		// zipAndUpload.
		ClockProxy.getInstance().addTimeCallbackImpl(1, new TimeCallbackImpl() {
			@Override
			public void onTimeCallback(long cur) {
				LogUtil.i("RUM", "CommonDataProxy [start] call [upload]");
				zipAndUpload();				
			}
		}, false);
	}
	
	//启动时清理上次的common
	private void deleteLastCommonZip() {
		LogUtil.i("RUM", "CommonDataProxy [deleteLastCommonZip] clear history");
		File dir = new File(Rum.sUploadDirAbsolutePath);
		File[] files = dir.listFiles();
		if (files != null) {
			try{
	            for(File file : files){
	                if(file == null){
	                    continue;
	                }
	                // This is a substring match, so a name such as "x_common_android.zip.bak" is
	                // deleted too.
	                if(file.getName().contains("_common_android.zip")){
	                	LogUtil.i("RUM", "CommonDataProxy [deleteLastCommonZip] delete history");
	                    file.delete();
	                }
	            }
			} catch (Throwable e) {
				e.printStackTrace();				
			}
		}
	}

	/**
	 * Always reads the current SrcData map, so each call reflects the latest collected values.
	 */
	public void parseCommonData() {
		LogUtil.i("RUM", "CommonDataProxy [parseCommonData] start");
		if (mCommonData != null) {
			// 1.setSrcData
			mCommonData.setSrcData(SrcData.getInstance().getSrcDataJson());

			// 2.handleCommonDataJson
			mCommonData.handleCommonDataJson();
		}
	}

	/**
	 * Parses again before writing so the uploaded text matches the newest source data.
	 */
	public void zipAndUpload() {
		LogUtil.i("RUM", "CommonDataProxy [zipAndUpload] start");
		if (mCommonData == null) {
			LogUtil.w("RUM", "CommonDataProxy [zipAndUpload] mCommonData is null");
			return;
		}
		//1.parseCommonData
		parseCommonData();
		
		//写入文件
		String commonInfo = mCommonData.toString();
		LogUtil.i("RUM", "CommonDataProxy [upload] commom上传数据 commonInfo=" + commonInfo);
		String commonFileName = Util.createRandom(6) + "_common_android.txt";
		Util.str2File(commonInfo, Rum.sUploadDirAbsolutePath, commonFileName, true);
		// The zip name comes back from RumZipProxy; upload joins it to the upload directory path.
		String zipFileName = RumZipProxy.getInstance().zipCommonFiles();
		
		upload(zipFileName);
		
	}

	private void upload(String fileName) {
		String absFileName = Rum.sUploadDirAbsolutePath + "/" + fileName;
		// Cap compared with the shared mReTryCount: the counter runs 0 through 9 on failures,
		// allowing at most 10 retries in total.
		int reTryCount = 10;
		mUploadBase.uploadSingleFile(absFileName, Const.URL.UPLOAD_URL, fileName, new SingleFileUploadCallBackImpl() {
			@Override
			public void onFileUploadResult(int result, String fileName) {
				LogUtil.i("RUM", "CommonDataProxy [upload] [onFileUploadResult] start");
				LogUtil.i("RUM", "CommonDataProxy [upload] [onFileUploadResult] 上传结果 code=" + result + ", fileName=" + fileName);
				// Only 200 counts as success; every other code is recorded as a failure and may be
				// retried.
				if (result == 200) {
					CheckResult.getInstance().addUploadModuleSucCount();
					ConfigProxy.getInstance().start();
				} else {
					CheckResult.getInstance().addUploadModuleFailCount();
					if (mReTryCount < reTryCount) {
						try {
							// Blocks the thread delivering this callback for ten seconds before
							// retrying.
							Thread.sleep(10 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						zipAndUpload();
						mReTryCount++;
					}
				}
				// Runs after both success and failure, after any retry has been started.
				Rum.sharedInstance().getRumRuntimeState2File(0);
			}
		});
	}

	/**
	 * 获得数据
	 */
	public CommonData getCommonData() {
		// Shared report object; EpiData reads resource_version through it.
		return mCommonData;
	}

}
